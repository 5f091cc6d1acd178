/*
 * Lists the classes in the secondary dex files that MultiDex extracted and writes the ones already
 * loaded to a text file on external storage. getSourcePaths builds the path list: the APK first,
 * then one extracted zip per secondary dex, counted from the MultiDex preferences.
 * getExternalDexClasses opens every path after the first as a DexFile and collects its class
 * names. getLoadedExternalDexClasses keeps only the classes the app's class loader has already
 * loaded, in slash-and-.class form. writeList joins that list with newlines and writes it to a
 * file.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import dalvik.system.DexFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class MultiDexKeepUtils {

    /**
     * Prefix for the extracted secondary dex files.
     */
    private static final String EXTRACTED_NAME_EXT = ".classes";

    /**
     * Extracted file suffix.
     */
    private static final String EXTRACTED_SUFFIX = ".zip";

    /**
     * Secondary folder for code cache.
     */
    private static final String SECONDARY_FOLDER_NAME = "code_cache" +
            File.separator + "secondary-dexes";

    /**
     * Preferences file of MultiDex.
     */
    private static final String PREFS_FILE = "multidex.version";
    /**
     * "dex.number" of Preferences file.
     */
    private static final String KEY_DEX_NUMBER = "dex.number";

    /**
     * Reads the MultiDex preferences file, so the dex.number value used below is the count
     * MultiDex itself stored. On API 11 and later the mode also carries flag 0x4.
     */
    private SharedPreferences getMultiDexPreferences(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | 0x0000004);
    }

    /**
     * Puts "\n" between items and adds none at the end, so ["a","b"] gives "a\nb". A null list
     * gives null and an empty list gives "".
     */
    public static String listToString(final List<String> list) {
        if (list == null) {
            return null;
        }

        final StringBuilder result = new StringBuilder();
        boolean first = true;
        for (final String item : list) {
            if (first)
                first = false;
            else
                result.append("\n");

            result.append(item);
        }

        return result.toString();
    }

    public List<String> getExternalDexClasses(Context context) throws PackageManager.NameNotFoundException, IOException {

        final List<String> paths = getSourcePaths(context);
        // A single path means only the APK, with no secondary dex, so the result is null rather
        // than an empty list.
        if (paths.size() <= 1) {
            return null;
        }
        final List<String> classes = new ArrayList<String>();

		/*
         * The first path in the list usually points to the 'apk' file and those
		 * classes are already well loaded by the classloader.
		 */
        paths.remove(0);

        for (final String path : paths) {

            DexFile dex = null;
            try {
                // Extracted .zip files go through DexFile.loadDex, with the optimized output
                // written next to them as path + ".tmp". Any other path is opened directly. Any
                // load failure aborts the whole listing with the path in the message.
                if (path.endsWith(EXTRACTED_SUFFIX)) {
                    dex = DexFile.loadDex(path, path + ".tmp", 0);
                } else {
                    dex = new DexFile(path);
                }
            } catch (IOException ioe) {
                throw new IOException("Error at loading dex file '" + path
                        + "'");
            }
            // DexFile entries are dotted class names such as "com.a.B", all appended in dex order.
            final Enumeration<String> entries = dex.entries();
            while (entries.hasMoreElements()) {
                final String className = entries.nextElement();
                classes.add(className);
            }
        }

        return classes;
    }

    /**
     * Returns null when there are no secondary classes or when anything fails, including the
     * IOException from a missing extracted file. The stack trace is printed.
     */
    public List<String> getLoadedExternalDexClasses(Context context) {
        try {
            final List<String> classes = getExternalDexClasses(context);
            if (classes == null || classes.isEmpty()) {
                return null;
            }
            final List<String> loadedClasses = new ArrayList<String>();
            // findLoadedClass is protected in ClassLoader, so it is reached through reflection
            // with setAccessible. It only reports classes this loader already holds and never
            // loads new ones, so the check does not change what is loaded.
            Method method = ClassLoader.class.getDeclaredMethod(
                    "findLoadedClass", new Class[]{String.class});
            method.setAccessible(true);

            final ClassLoader loader = context.getClassLoader();
            for (final String clazz : classes) {
                if (method.invoke(loader, clazz) != null) {
                    // The regex "$" matches only the end of the string, so "com.a.B$C" becomes
                    // "com/a/B$C.class": dots turn into slashes and ".class" is appended.
                    loadedClasses.add(clazz.replaceAll("\\.", "/").replaceAll("$", ".class"));
                }
            }
            return loadedClasses;
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Index 0 is always applicationInfo.sourceDir, and the secondary paths follow in number order
     * starting at 2.
     */
    public List<String> getSourcePaths(Context context)
            throws PackageManager.NameNotFoundException, IOException {
        ApplicationInfo applicationInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 0);

        File sourceApk = new File(applicationInfo.sourceDir);
        File dexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);

        List<String> sourcePaths = new ArrayList<>();
        sourcePaths.add(applicationInfo.sourceDir);
        String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;
        // The default of 1 skips the loop. For example, with sourceDir ".../base.apk" and
        // dex.number 3, the list adds base.apk.classes2.zip and base.apk.classes3.zip from
        // dataDir/code_cache/secondary-dexes.
        int totalDexNumber = getMultiDexPreferences(context).getInt(KEY_DEX_NUMBER, 1);
        for (int secondaryNumber = 2; secondaryNumber <= totalDexNumber; secondaryNumber++) {
            String fileName = extractedFilePrefix + secondaryNumber + EXTRACTED_SUFFIX;
            File extractedFile = new File(dexDir, fileName);
            // A single missing extracted file fails the whole call instead of returning a partial
            // list.
            if (!extractedFile.isFile()) {
                throw new IOException("Missing extracted secondary dex file '" +
                        extractedFile.getPath() + "'");
            }
            sourcePaths.add(extractedFile.getAbsolutePath());
        }
        return sourcePaths;
    }


    public void writeList(Context context){
        // Works through a fresh instance rather than this one; the class has no instance state, so
        // the result is the same.
        MultiDexKeepUtils loadedClasses = new MultiDexKeepUtils();
        List<String> classes = loadedClasses.getLoadedExternalDexClasses(context);

        File file = Environment.getExternalStorageDirectory();
        String path = file.getAbsolutePath();

        // The name is "aaaa" followed by the current time in milliseconds and ".txt", e.g.
        // aaaa1700000000000.txt, in the external storage root.
        File write_file = new File(path, "aaaa"+System.currentTimeMillis()  + ".txt");

        try {
            FileOutputStream stream = new FileOutputStream(write_file);
            stream.write(listToString(classes).getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
