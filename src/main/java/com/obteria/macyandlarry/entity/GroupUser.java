/*
 * One member of a group, copied field for field from a member row. groupId ties it to its group
 * and useId to the user. Every value is text.
 */
package com.obteria.macyandlarry.entity;

/**
 * A member row of t_groupFriend.
 */
public class GroupUser {
    private String groupId;
    private String useId;
    private String userName;
    private String realName;
    private String userType;
    private String headImageUrl;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUseId() {
        return useId;
    }

    public void setUseId(String useId) {
        this.useId = useId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    /**
     * headImageUrl has no setter, so on an object built through the setters it stays null.
     */
    public String getHeadImageUrl() {
        return headImageUrl;
    }
}
