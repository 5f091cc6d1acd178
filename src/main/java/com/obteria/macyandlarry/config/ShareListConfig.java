/*
 * Builds the two share targets, a friend and the friend circle. Each item pairs a ShareType with
 * its label and icon.
 */
package com.obteria.macyandlarry.config;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.UxinShareItem;

import java.util.ArrayList;
import java.util.List;

public class ShareListConfig {

    public enum ShareType {
        ToFriend,
        ToFriendCircle
    }

    private static ShareListConfig instance;

    /**
     * Creates the instance on the first call. Later calls return that same object.
     */
    public static ShareListConfig getInstance() {
        if (null == instance)
            instance = new ShareListConfig();
        return instance;
    }

    /**
     * Builds a fresh two-item list on each call, in the order friend, then friend circle.
     */
    public List<UxinShareItem> getShareItems() {
        List<UxinShareItem> dataSource = new ArrayList<UxinShareItem>();

        UxinShareItem toFriend = new UxinShareItem(ShareType.ToFriend, "发送给朋友", R.drawable.icon_share_tofriend);
        UxinShareItem toFriendCircle = new UxinShareItem(ShareType.ToFriendCircle, "分享到朋友圈", R.drawable.icon_share_tofriendcircle);

        dataSource.add(toFriend);
        dataSource.add(toFriendCircle);
        return dataSource;
    }

}
