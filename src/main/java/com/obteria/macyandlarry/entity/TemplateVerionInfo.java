/*
 * Holds the number returned by the template version check, beside whatever BaseEntity carries.
 */
package com.obteria.macyandlarry.entity;

/**
 * Reply of the template version check: success means the sent version is current, otherwise
 * version_no is the new one.
 */
public class TemplateVerionInfo extends BaseEntity {
    public int version_no;
}
