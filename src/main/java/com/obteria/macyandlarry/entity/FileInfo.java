/*
 * Serializable list entry that describes either a local file (path, name, directory flag) or a
 * cloud resource (rcode plus name and path). It also carries size, format and the list's checked
 * and upload marks. Only getLastModified touches the file system, and the extension test works on
 * the name alone. All fields start at Java defaults apart from what the constructors set.
 */
package com.obteria.macyandlarry.entity;

import java.io.File;
import java.io.Serializable;

/**
 * A file of a file list: on this device (path, name, directory), or a cloud resource (rcode,
 * fileName, filePath once its address is known). checked and upload are list states.
 */
public class FileInfo implements IFile, Serializable {
    /**
     * Resource code of a cloud item. It has only a getter, so it comes from deserialised replies.
     */
    private String rcode;
    private String fileName;
    private String filePath;
    private String fileFormat;
    private long filesize;
    /** A file the teacher uploaded rather than a course resource. */
    private boolean uploadType;
    private boolean directory;
    private boolean checked;
    private boolean upload;

    /**
     * Sets only the directory flag; name and path stay null until set.
     */
    public FileInfo(boolean directory) {
        this.directory = directory;
    }

    /**
     * Delegates to the one-argument constructor before storing path and name.
     */
    public FileInfo(String filePath, String fileName, boolean directory) {
        this(directory);
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getRcode() {
        return rcode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    /** Time the local file was last changed; 0 when it is not on this device. */
    public Long getLastModified() {
        // File.lastModified returns 0 for a missing file, so a stale path also gives 0. A null
        // path returns 0 without touching the file system. The value is boxed as Long.
        return filePath == null ? 0L : new File(filePath).lastModified();
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isPPTFile() {
        // A null name becomes "", so the check returns false rather than throwing.
        String name = fileName == null ? "" : fileName.toLowerCase();
        // The name is lower-cased first, so "Lesson.PPTX" counts, but "notes.ppt.bak" does not.
        return name.endsWith(".ppt") || name.endsWith(".pptx");
    }

    public boolean isUploadType() {
        return uploadType;
    }

    /**
     * List-only marks that default to false and are not tied to any file state.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }
}
