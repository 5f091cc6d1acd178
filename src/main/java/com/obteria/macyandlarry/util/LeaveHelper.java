/*
 * Maps a leave status code to a small holder that carries its Chinese label.
 */
package com.obteria.macyandlarry.util;

/**
 * Wording of the leave statuses: 1 approved, 2 rejected, 3 ended.
 */
public class LeaveHelper {

    public static class LeaveInfo {
        public final String des;

        LeaveInfo(String des) {
            this.des = des;
        }
    }

    public static LeaveInfo getLeaveInfo(int status) {
        switch (status) {
            case 1:
                return new LeaveInfo("批准");
            case 2:
                return new LeaveInfo("驳回");
            case 3:
                return new LeaveInfo("销假");
            // Any other code, including 0 or a negative one, gets the submitted label. A new
            // object is made on every call.
            default:
                return new LeaveInfo("提交");
        }
    }
}
