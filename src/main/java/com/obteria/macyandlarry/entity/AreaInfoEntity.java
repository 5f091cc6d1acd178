/*
 * Two public string fields holding an area id and its parent's.
 */
package com.obteria.macyandlarry.entity;

/**
 * The area of the signed-in user in the SSO reply: its id and its parent's (fid).
 */
public class AreaInfoEntity {
    public String areaId;
    public String fid;
}
