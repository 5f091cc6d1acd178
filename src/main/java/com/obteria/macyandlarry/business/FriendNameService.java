/*
 * Looks up a friend by user id in the local FriendDao and derives display names from it, returning
 * an empty string when no friend matches or the id is empty.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.text.TextUtils;

import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;

/**
 * 按用户 id 查联系人及显示名
 */
public class FriendNameService {
    private FriendDao friendDao = new FriendDao();

    public Friend getFriend(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        return friendDao.getFriendByUserId(context, userId);
    }

    public String getRealName(Context context, String userId) {
        Friend friend = getFriend(context, userId);
        // A missing friend and a null real name both give an empty string.
        return friend == null || friend.getRealName() == null ? "" : friend.getRealName();
    }

    /** 真实姓名，没有时用账号 */
    public String getFriendName(Context context, String userId) {
        Friend friend = getFriend(context, userId);
        if (friend == null) {
            return "";
        }
        // An empty real name falls back to the register name, which is returned unchecked.
        return TextUtils.isEmpty(friend.getRealName()) ? friend.getRegisterName() : friend.getRealName();
    }
}
