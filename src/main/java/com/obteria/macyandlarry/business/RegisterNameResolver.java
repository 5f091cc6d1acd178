/*
 * Reads the signed-in user and the saved relation list afresh on each resolve and caches nothing,
 * so a change to either is seen on the next call. The first relation marked as parent wins,
 * whatever its place in the list.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.utils.GsonUtil;

import java.util.List;

/**
 * The account a student's details are queried by: the parent account linked to the student at
 * sign-in (relation_account_info), else the student's own register name.
 */
public class RegisterNameResolver {
    private Context context;

    public RegisterNameResolver(Context context) {
        this.context = context;
    }

    /**
     * Returns the user's own name (an empty string with no user) when the preference is empty,
     * parses to null, holds no parent, or cannot be parsed; a parse error is only printed.
     */
    public String resolve() {
        User user = ProcessUtil.getUser(context);
        String own = user == null ? "" : user.getRegisterName();
        String relations = PreferencesUtils.getString(context, "relation_account_info");
        if (TextUtils.isEmpty(relations)) {
            return own;
        }
        try {
            List<Friend> friends = GsonUtil.fromJson(relations, new TypeToken<List<Friend>>() {
            });
            if (friends != null) {
                for (Friend friend : friends) {
                    if (friend.isParent()) {
                        return friend.getRegisterName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return own;
    }
}
