/*
 * Keeps the address book in step with the server's change flag through two separate steps.
 * checkUpdate asks the server whether contacts changed, marks the stored user's flag_of_updating,
 * and announces the result on EventBus. resetContacts empties the Node entries of the application
 * cache and the FriendsRepository cache, then clears the server flag asynchronously.
 */
package com.obteria.macyandlarry.business;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.business.event.ContactsChangedEvent;
import com.obteria.macyandlarry.business.event.ContactsSyncStateEvent;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Keeps the local address book in step with the server's "address book changed" flag.
 */
public class ContactsSyncManager {
    /**
     * Set when the user's classes changed; the settings screen then syncs the contacts. Both names
     * are the same flag.
     */
    public static final String KEY_SELECTED = "contacts_sync_pending";
    public static final String SYNC_PENDING_KEY = KEY_SELECTED;

    /**
     * After ContactApi.loadGroups succeeded: drops the cached trees and clears the update flag,
     * locally and on the server.
     */
    public void resetContacts(Context context) {
        // The application context must be a UxinApplication; any other Application makes this cast
        // throw ClassCastException.
        Map<String, Object> cache = ((UxinApplication) context.getApplicationContext()).getCache();
        // Entries are removed through the iterator, because removing through the map while
        // iterating is not allowed for the standard maps. Only Node values are dropped, and other
        // cached entries stay.
        Iterator<Map.Entry<String, Object>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() instanceof Node) {
                iterator.remove();
            }
        }
        FriendsRepository.getInstance().clearCache();
        // The server flag is cleared after the local caches are gone. The outcome is only logged,
        // so a failure leaves the server still reporting a change on the next check.
        ContactApi.updateAddressBookFlag(context, new Response.Listener<CodeMessage>() {
            @Override
            public void onResponse(CodeMessage response) {
                LogUtil.i("通讯录更新标志已清除");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.e("通讯录更新标志清除失败");
            }
        });
    }

    /**
     * Asks the server whether the address book changed; a change sets the user's
     * flag_of_updating and is posted as events.
     */
    public void checkUpdate(final Activity activity) {
        ContactApi.checkAddressBookUpdate(activity, new Response.Listener<String>() {
            @Override
            public void onResponse(String content) {
                boolean hasUpdate = false;
                try {
                    // Only a result field that reads as the string 1 counts as an update, and
                    // optString turns a numeric 1 into 1 as well. A missing field, any other value
                    // or unparseable content means no update.
                    hasUpdate = "1".equals(new JSONObject(content).optString("result"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                User user = ProcessUtil.getUser(activity);
                // The flag is written only when it is not already true, which avoids a redundant
                // user update; this method never sets it back to false.
                if (hasUpdate && user != null && !"true".equals(user.getFlag_of_updating())) {
                    user.setFlag_of_updating("true");
                    ProcessUtil.updateUser(activity, user);
                }
                // The state event goes out on every successful response, including one with no
                // update, whereas ContactsChangedEvent goes out only when something changed.
                ContactsSyncStateEvent event = new ContactsSyncStateEvent();
                event.hasUpdate = hasUpdate;
                EventBus.getDefault().post(event);
                if (hasUpdate) {
                    EventBus.getDefault().post(new ContactsChangedEvent(true));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed check posts no event, so subscribers keep their previous state.
                LogUtil.e("检查通讯录更新失败:" + (TextUtils.isEmpty(error.getMessage()) ? "" : error.getMessage()));
            }
        });
    }
}
