/*
 * Each method passes straight through to CloudApi with fixed query arguments, blocks, and may
 * throw VolleyError; the presenter calls them on an io thread.
 */
package com.obteria.macyandlarry.business.cloudfolder.online;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.cloud.CloudApi;
import com.obteria.macyandlarry.entity.CloudResourceResult;
import com.obteria.macyandlarry.entity.CourseDirectoryEntity;
import com.obteria.macyandlarry.entity.CourseVersionEntity;
import com.obteria.macyandlarry.entity.CourseVersionResult;
import com.obteria.macyandlarry.entity.FileInfo;

import java.util.List;

/**
 * The cloud's course versions, directories and resource files (blocking calls).
 */
public class CloudFileModel {
    private static final int DIRECTORY_LIST_TYPE = 1;
    private static final int PLACE = 0;
    private static final int PAGE_SIZE = 100;
    private static final int NO_FOLDER = 1;

    public CourseVersionResult loadVersions() throws VolleyError {
        return CloudApi.queryCourseVersions();
    }

    public List<CourseDirectoryEntity> loadDirectories(CourseVersionEntity version) throws VolleyError {
        // The directory list type is fixed, so every version is queried the same way.
        return CloudApi.queryCourseDirectory(version, DIRECTORY_LIST_TYPE);
    }

    public CloudResourceResult loadResources(String directoryCode) throws VolleyError {
        // The other arguments are fixed, so only directoryCode varies between calls.
        return CloudApi.queryFileList(directoryCode, PLACE, PAGE_SIZE, 1, NO_FOLDER);
    }

    /** The URL of a course resource's file. */
    public String getResourceUrl(String rcode) throws VolleyError {
        FileInfo file = CloudApi.getMultiplePlayFile(rcode);
        // A null FileInfo becomes a null URL, which the presenter reports as no file address
        // found.
        return file == null ? null : file.getFilePath();
    }

    /** The URL of a file the teacher uploaded. */
    public String getUploadedUrl(String rcode) throws VolleyError {
        FileInfo file = CloudApi.getNPlayFile(rcode);
        // Same as getResourceUrl, but through getNPlayFile.
        return file == null ? null : file.getFilePath();
    }
}
