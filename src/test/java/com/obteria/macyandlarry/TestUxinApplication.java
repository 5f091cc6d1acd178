package com.obteria.macyandlarry;

/**
 * The app under Robolectric, which picks this class by its name in place of UxinApplication: Fresco's SoLoader
 * needs the native library directory that a device sets and Robolectric leaves empty.
 */
public class TestUxinApplication extends UxinApplication {

    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getPath();
        super.onCreate();
    }
}
