/*
 * Holds an upload ticket and its type. createdTime is set by the caller and is the only input to
 * isExpired. A ticket stays valid until the first midnight after it was created, in the device's
 * default time zone.
 */
package com.obteria.macyandlarry.entity;

import java.util.Calendar;

/**
 * Upload ticket (ut) from the SSO host; kept until the midnight after createdTime.
 */
public class SSOUploadInfo {
    private String ut;
    private String upload_type;
    public long createdTime;

    public String getUt() {
        return ut;
    }

    public String getUpload_type() {
        return upload_type;
    }

    public void setUpload_type(String uploadType) {
        this.upload_type = uploadType;
    }

    public boolean isExpired() {
        // Example: a createdTime of 15:30 on the 3rd becomes 00:00:00 on the 4th. Milliseconds are
        // not reset, so the expiry keeps the original millisecond part.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(createdTime);
        expiry.add(Calendar.DAY_OF_MONTH, 1);
        expiry.set(Calendar.HOUR_OF_DAY, 0);
        expiry.set(Calendar.MINUTE, 0);
        expiry.set(Calendar.SECOND, 0);
        // after is strict, so at the exact expiry instant the ticket still counts as valid. A
        // createdTime of 0 gives an expiry in 1970, so the ticket reads as expired.
        return Calendar.getInstance().after(expiry);
    }
}
