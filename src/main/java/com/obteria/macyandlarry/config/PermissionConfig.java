/*
 * Groups Android permission names into arrays, one array for each feature that needs them.
 */
package com.obteria.macyandlarry.config;

import android.Manifest;

public class PermissionConfig {
    public static final String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The camera group also includes both storage permissions, read and write.
     */
    public static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] READ_STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final String[] WRITE_STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] CALL_PHONE_PERMISSIONS = {
            Manifest.permission.CALL_PHONE};
}
