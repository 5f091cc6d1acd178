package com.obteria.macyandlarry.pojo;

import java.io.Serializable;

/**
 * A class chosen as receiver: id, name and grade. Equal by class id, so a class chosen through
 * two groups counts once.
 */
public class ClassInfo implements Serializable {
    private String classId;
    private String className;
    private String gradeCode;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getGradeCode() {
        return gradeCode;
    }

    public void setGradeCode(String gradeCode) {
        this.gradeCode = gradeCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassInfo && classId != null && classId.equals(((ClassInfo) o).classId);
    }

    @Override
    public int hashCode() {
        return classId == null ? 0 : classId.hashCode();
    }
}
