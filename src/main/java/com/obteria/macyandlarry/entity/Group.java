/*
 * A list that also carries the metadata of one stored group. The ArrayList part holds the members
 * or results, and the upper-case fields mirror the group's columns. Because it extends ArrayList,
 * equals and hashCode come from the list contents only. Two groups with the same members therefore
 * compare equal whatever their ids or names. ArrayList is Serializable, so these fields are
 * serialized along with the elements.
 */
package com.obteria.macyandlarry.entity;

import java.util.ArrayList;

/**
 * 既是结果列表（Group&lt;Friend&gt; 等），也是 t_group 表中的一个分组
 */
public class Group<T> extends ArrayList<T> implements ApplicationEntity {

    private String CREATEID;
    /**
     * CREATETIME has a setter but no getter, so this class stores the creation time but never
     * reads it back.
     */
    private String CREATETIME;
    private String GROUPID;
    private String GROUPNAME;
    private String GROUPTYPE;
    private String HEADIMAGEURL;
    private String SCHOOLID;
    private String GRADEID;
    private String CLASSID;
    private String save;
    /**
     * Defaults to false, so only groups explicitly marked by their builder are virtual.
     */
    private boolean virtualGroup;
    /** 由班级分组生成的虚拟教师组 */
    private boolean createTeacherGroupForClass;
    /**
     * Public with no accessors, unlike the other fields.
     */
    public String yjt_group_id;

    public String getCREATEID() {
        return CREATEID;
    }

    public void setCREATEID(String CREATEID) {
        this.CREATEID = CREATEID;
    }

    public void setCREATETIME(String CREATETIME) {
        this.CREATETIME = CREATETIME;
    }

    public String getGROUPID() {
        return GROUPID;
    }

    public void setGROUPID(String GROUPID) {
        this.GROUPID = GROUPID;
    }

    public String getGROUPNAME() {
        return GROUPNAME;
    }

    public void setGROUPNAME(String GROUPNAME) {
        this.GROUPNAME = GROUPNAME;
    }

    public String getGROUPTYPE() {
        return GROUPTYPE;
    }

    public void setGROUPTYPE(String GROUPTYPE) {
        this.GROUPTYPE = GROUPTYPE;
    }

    public String getHEADIMAGEURL() {
        return HEADIMAGEURL;
    }

    public void setHEADIMAGEURL(String HEADIMAGEURL) {
        this.HEADIMAGEURL = HEADIMAGEURL;
    }

    public String getSCHOOLID() {
        return SCHOOLID;
    }

    public void setSCHOOLID(String SCHOOLID) {
        this.SCHOOLID = SCHOOLID;
    }

    public String getGRADEID() {
        return GRADEID;
    }

    public void setGRADEID(String GRADEID) {
        this.GRADEID = GRADEID;
    }

    public String getCLASSID() {
        return CLASSID;
    }

    public void setCLASSID(String CLASSID) {
        this.CLASSID = CLASSID;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public boolean isVirtualGroup() {
        return virtualGroup;
    }

    public void setVirtualGroup(boolean virtualGroup) {
        this.virtualGroup = virtualGroup;
    }

    /**
     * Only a setter exists, and this class never reads the flag.
     */
    public void setCreateTeacherGroupForClass(boolean createTeacherGroupForClass) {
        this.createTeacherGroupForClass = createTeacherGroupForClass;
    }
}
