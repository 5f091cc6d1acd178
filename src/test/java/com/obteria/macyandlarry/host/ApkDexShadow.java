/*
 * Lists class names for every shadowed DexFile from the test class path, not from dex bytes, and
 * ignores which file the DexFile was opened on. Each root that holds the routes package is read in
 * one of two ways: as a folder through File.list, or as a jar by walking all its entries. Roots
 * with any other protocol add nothing.
 */
package com.obteria.macyandlarry.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import dalvik.system.DexFile;

/**
 * The APK's dex in the Robolectric host, where there is none: ARouter's ClassUtils opens the APK as a DexFile and
 * registers the route classes (com.alibaba.android.arouter.routes, made by arouter-compiler and by arouter-api)
 * that it lists. Here they are listed from the class path.
 */
@Implements(DexFile.class)
public class ApkDexShadow extends ShadowDexFile {
    static final String ROUTES = "com/alibaba/android/arouter/routes";

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        List<String> names = new ArrayList<>();
        Enumeration<URL> dirs = ApkDexShadow.class.getClassLoader().getResources(ROUTES);
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            if ("file".equals(url.getProtocol())) {
                String[] files = new File(url.toURI()).list();
                // File.list gives null when the URL is not a readable folder, and that root then
                // adds nothing.
                for (String f : files == null ? new String[0] : files) {
                    // Cutting six characters drops ".class", so "Foo.class" becomes
                    // "com.alibaba.android.arouter.routes.Foo".
                    if (f.endsWith(".class")) names.add(ROUTES.replace('/', '.') + "." + f.substring(0, f.length() - 6));
                }
            } else if ("jar".equals(url.getProtocol())) {
                for (JarEntry e : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    String n = e.getName();
                    // Only direct children pass: in routes/sub/X.class a slash follows the package
                    // prefix, so that entry is skipped.
                    if (n.startsWith(ROUTES + "/") && n.endsWith(".class") && n.indexOf('/', ROUTES.length() + 1) < 0) {
                        names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        return Collections.enumeration(names);
    }
}
