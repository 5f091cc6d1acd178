/*
 * Pairs a share target type from ShareListConfig with the label and icon value shown for it; the
 * constructor sets all three fields and checks none of them.
 */
package com.obteria.macyandlarry.entity;

import com.obteria.macyandlarry.config.ShareListConfig;

/**
 * An entry of the share panel: where to share, its label and icon.
 */
public class UxinShareItem {
    public ShareListConfig.ShareType type;
    public String name;
    public int icon;

    public UxinShareItem(ShareListConfig.ShareType type, String name, int icon) {
        this.type = type;
        this.name = name;
        this.icon = icon;
    }
}
