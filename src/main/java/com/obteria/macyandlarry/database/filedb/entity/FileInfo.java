/*
 * ORMLite table entity that pairs a file name with its text content. The name is the primary key,
 * so each name has at most one row, and both columns are read and written through plain getters
 * and setters.
 */
package com.obteria.macyandlarry.database.filedb.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named text kept in the file database.
 */
@DatabaseTable
public class FileInfo {
    @DatabaseField(id = true)
    private String fileName;
    @DatabaseField
    private String fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }
}
