/*
 * A grade with its classes, as GradeAdapter and ClassAdapter display them.
 */
package com.valrivel.register.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 年级及其班级
 */
public class GradeInfo implements Serializable {
    public String gradeCode;
    public String gradeName;
    /**
     * Spelled shoolClasses.
     */
    public List<ClassInfo> shoolClasses;

    public static class ClassInfo implements Serializable {
        public String schoolId;
        public String gradeCode;
        public String classCode;
        public String classId;
        public String className;
        /**
         * ClassAdapter reads this flag as the row's check.
         */
        public boolean isChecked;
    }
}
