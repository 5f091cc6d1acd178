/*
 * A process-wide singleton that fetches the profile of one group or one user from the server
 * through a single ApiClient. The client is built against Init.SERVICEIP and identified by the
 * package name. Both lookups return their result directly, so the caller waits for ApiClient.
 */
package com.obteria.macyandlarry.api2;

import android.content.Context;

import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.util.Init;

/**
 * 同步查询单个联系人、群的资料（本地没有时用）
 */
public class ContactService {
    private static ContactService instance;
    private final ApiClient apiClient;

    private ContactService(Context context) {
        apiClient = new ApiClient(Init.SERVICEIP, context.getPackageName());
    }

    /**
     * It is synchronized so two threads cannot both see null and build two instances. The
     * application context is kept rather than the caller's, so the static field does not hold an
     * activity. The first context passed wins and later ones are ignored.
     */
    public static synchronized ContactService getInstance(Context context) {
        if (instance == null) {
            instance = new ContactService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Credentials and the device identifier are passed straight through on every call, and nothing
     * is cached here.
     */
    public FriendGroup getGroupInfo(String userName, String password, String deviceIdentifier, String groupId, String schoolId) {
        return apiClient.getGroupProfileForUxin(userName, password, deviceIdentifier, groupId, schoolId);
    }

    public Friend getFriendInfo(String userName, String password, String deviceIdentifier, String userId) {
        return apiClient.getUserProfile(userName, password, deviceIdentifier, userId);
    }
}
