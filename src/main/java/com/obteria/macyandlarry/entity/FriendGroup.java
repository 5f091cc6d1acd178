/*
 * Carries one contact group from server parsing to the contacts screens. Every field is a plain
 * value that a setter stores and a getter returns unchanged, with no checks and no derived state.
 * Ids, counts and timestamps are all strings, so callers parse them themselves. The members travel
 * with the group in friends rather than being looked up. Serializing a FriendGroup also serializes
 * friends, so every Friend it holds must be serializable or writing fails.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * A contact group as the server describes it; userType holds the group_type (GG class, TG
 * teachers, …). A virtual group is built on the device (the teachers of a class).
 */
public class FriendGroup implements ApplicationEntity, Serializable {
    private String groupId;
    private String groupName;
    private String creatorId;
    /**
     * Member count as text. Nothing in this class keeps it in step with the size of friends.
     */
    private String membersCount;
    private String createdAt;
    private String headerImageUrl;
    private String setName;
    private String save;
    /**
     * School, grade and class ids keep the server's snake_case spelling, and their getters and
     * setters keep the underscores too.
     */
    private String school_id;
    private String grade_id;
    private String class_id;
    private String userType;
    private String userId;
    /**
     * userName has a setter but no getter, so this class never reads it back.
     */
    private String userName;
    /**
     * Defaults to false, so a parsed group counts as real unless whoever builds it sets the flag.
     */
    private boolean virtualGroup;
    /**
     * Null until setFriends is called, so check it before iterating. Group is itself a list, so
     * this holds group metadata as well as the members.
     */
    private Group<Friend> friends;
    /**
     * These two public fields have no accessors and are read and written directly.
     */
    public String teacher_in_charge;
    public String yjt_group_id;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(String membersCount) {
        this.membersCount = membersCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    public void setHeaderImageUrl(String headerImageUrl) {
        this.headerImageUrl = headerImageUrl;
    }

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public String getSchool_id() {
        return school_id;
    }

    public void setSchool_id(String school_id) {
        this.school_id = school_id;
    }

    public String getGrade_id() {
        return grade_id;
    }

    public void setGrade_id(String grade_id) {
        this.grade_id = grade_id;
    }

    public String getClass_id() {
        return class_id;
    }

    public void setClass_id(String class_id) {
        this.class_id = class_id;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isVirtualGroup() {
        return virtualGroup;
    }

    public void setVirtualGroup(boolean virtualGroup) {
        this.virtualGroup = virtualGroup;
    }

    public Group<Friend> getFriends() {
        return friends;
    }

    public void setFriends(Group<Friend> friends) {
        this.friends = friends;
    }
}
