/*
 * Shadows the ApplicationInfo constructor so that every instance, once the framework constructor
 * has run, points nativeLibraryDir at one shared folder under java.io.tmpdir.
 */
package com.obteria.macyandlarry.host;

import android.content.pm.ApplicationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

/**
 * Robolectric installs the app without a native library folder (a device's package manager sets one); Fresco's
 * SoLoader reads it in Fresco.initialize. Here every ApplicationInfo gets an empty folder: no native library loads.
 */
@Implements(ApplicationInfo.class)
public class NativeLibraryDirShadow {
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "robolectric-native-libs");

    @RealObject
    private ApplicationInfo real;

    @Implementation
    protected void __constructor__() {
        // The framework constructor runs first, so the field set below is the last write to it.
        Shadow.invokeConstructor(ApplicationInfo.class, real);
        // mkdirs does nothing when the folder already exists.
        DIR.mkdirs();
        real.nativeLibraryDir = DIR.getAbsolutePath();
    }
}
