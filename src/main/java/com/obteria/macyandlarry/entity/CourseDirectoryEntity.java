/*
 * Chapter code and name as public fields.
 */
package com.obteria.macyandlarry.entity;

/**
 * A chapter of a textbook version.
 */
public class CourseDirectoryEntity {
    public String code;
    public String name;
}
