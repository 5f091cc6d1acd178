/*
 * Parses a group's member listing. parseAsGroup reads the normal_friends array through
 * FriendParser and wraps the resulting friend group as the single entry of an outer Group, which
 * parse returns as the entity.
 */
package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.ApplicationEntity;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupFriendsParser extends BaseParser {

    private Group<FriendGroup> parseFriendGroups(JSONObject jsonObject) {
        Group<FriendGroup> friendGroups = null;
        try {

            friendGroups = new Group<FriendGroup>();
            FriendGroupDetailParser parser = new FriendGroupDetailParser();
            JSONArray jsonArray = jsonObject.getJSONArray("groups");
            for (int i = 0; i < jsonArray.length(); i++) {
                friendGroups.add(parser.parseFriendGroupDetail(jsonArray.getJSONObject(i)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return friendGroups;
    }

    /**
     * 解析正常的好友列表
     */
    private Group<Friend> parseNormalFriends(JSONObject jsonObject) {
        // Created before the array is read, so a missing normal_friends key or a bad element still
        // yields a group rather than null. That group is empty, or it holds the entries read
        // before the failure.
        Group<Friend> friends = null;
        try {

            friends = new Group<Friend>();
            FriendParser parser = new FriendParser();
            JSONArray jsonArray = jsonObject.getJSONArray("normal_friends");
            for (int i = 0; i < jsonArray.length(); i++) {
                friends.add(parser.parseFriend(jsonArray.getJSONObject(i)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return friends;
    }
    @Override
    public ApplicationEntity parse(JSONObject jsonObject) {
        // The result is a group whose only element is itself the friend group, so the friends sit
        // one level down, at entry zero.
        Group<ApplicationEntity> groups = parseAsGroup(jsonObject);
        return groups;
    }


    public Group<ApplicationEntity> parseAsGroup(JSONObject jsonObject) {
        try {
            Group<ApplicationEntity> groups = new Group<>();

            // parseNormalFriends catches its own errors and hands back a group even when the array
            // is missing, so the outer group gets exactly one entry.
            Group<Friend> friendIds = parseNormalFriends(jsonObject);
            /*群的好友列表*/
            groups.add(friendIds);

            return groups;
        } catch (Exception e) {
            // Reached only if building the outer group throws, in which case the method returns
            // null.
            e.printStackTrace();
        }

        return null;
    }

}
