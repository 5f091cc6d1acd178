/*
 * refresh does nothing when no user is signed in or when auth info is still cached. Otherwise it
 * starts fetchAuthInfo on the application context, with null for both arguments.
 */
package com.obteria.macyandlarry.business;

import android.content.Context;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.ProcessUtil;

/**
 * Keeps the SSO session of the signed-in user alive: the cached auth info lapses at midnight
 * (SSOAuthInfo.isExpired), and is fetched again when the app comes to the front.
 */
public class SessionTracker {

    public static void refresh() {
        Context context = UxinApplication.getContext();
        if (ProcessUtil.getUser(context) != null && CacheManager.getAuthorInfo() == null) {
            new UserSessionManager(context).fetchAuthInfo(null, null);
        }
    }
}
