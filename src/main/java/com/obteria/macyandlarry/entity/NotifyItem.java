/*
 * Plain holder that a notification reads from. title, content and largeIcon are what it shows.
 * targetClazz or localIntent says what it opens, and checkedId says which tab to select. All
 * fields are public and filled by the caller.
 */
package com.obteria.macyandlarry.entity;

import android.content.Intent;
import android.graphics.Bitmap;

/**
 * What a status-bar notification of a message shows and opens.
 */
public class NotifyItem {
    public Bitmap largeIcon;
    public String title;
    public String content;
    /** Groups the notifications of one conversation or type. */
    public String sessionId;
    /** Main tab to select when opened. */
    public int checkedId;
    public Class targetClazz;
    public Intent localIntent;
}
