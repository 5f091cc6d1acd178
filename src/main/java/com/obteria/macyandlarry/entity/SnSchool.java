/*
 * ORMLite row for a followed school account in the snSchool table. Every field has a getter and a
 * setter. Rows are keyed by schoolId, so each school appears once. It is Serializable, so
 * serializing it writes all five fields.
 */
package com.obteria.macyandlarry.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A school account (校园号) the user follows.
 */
@DatabaseTable(tableName = "snSchool")
public class SnSchool implements Serializable {
    /**
     * Primary key given by the caller, not generated. A second row with the same id collides with
     * the first instead of adding a row.
     */
    @DatabaseField(id = true)
    private String schoolId;
    @DatabaseField
    private String schoolName;
    @DatabaseField
    private String schoolDes;
    @DatabaseField
    private String schoolLogo;
    /**
     * An int flag, not a boolean. This class does not interpret its values.
     */
    @DatabaseField
    private int isAttention;

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getSchoolDes() {
        return schoolDes;
    }

    public void setSchoolDes(String schoolDes) {
        this.schoolDes = schoolDes;
    }

    public String getSchoolLogo() {
        return schoolLogo;
    }

    public void setSchoolLogo(String schoolLogo) {
        this.schoolLogo = schoolLogo;
    }

    public int getIsAttention() {
        return isAttention;
    }

    public void setIsAttention(int isAttention) {
        this.isAttention = isAttention;
    }
}
