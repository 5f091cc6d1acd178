/*
 * ORMLite row with a generated id. No tableName is given, so ORMLite derives the table name from
 * the class. Apart from result, the fields are public strings with no accessors.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The child of a parent account (or the student himself), as the query host returns it. Only one
 * row is kept (StudentInfoManager).
 */
@DatabaseTable
public class StudentInfo implements ApplicationEntity {
    @DatabaseField(generatedId = true)
    private int id;
    /** Number of students found; 1 or more means found. */
    @DatabaseField
    private int result;
    @DatabaseField
    public String studentAccount;
    @DatabaseField
    public String studentNumber;
    @DatabaseField
    public String realName;
    @DatabaseField
    public String gradeCode;
    @DatabaseField
    public String studyStageCode;
    @DatabaseField
    public String patCard;
    @DatabaseField
    public String cardType;
    @DatabaseField
    public String concatNumber;

    public int getResult() {
        return result;
    }
}
