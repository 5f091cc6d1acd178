/*
 * Checks through ProcessUtil how stored users behave: the last user added is current, re-adding a
 * known user with empty fields keeps what was stored, and after sign-out there is no current user.
 * updateP2PTime writes the sync time of whoever is current when it is called, so the order of
 * addUser and updateP2PTime calls decides whose time is set.
 */
package com.obteria.macyandlarry.database;

import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obteria.macyandlarry.database.Db.ctx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The user store (provider com.zzvcom.db) as the app reaches it through ProcessUtil. */
@RunWith(RobolectricTestRunner.class)
public class UnxinContentProviderTest {

    private static User user(String id, String password, Domain domain) {
        User user = new User();
        user.setUserId(id);
        user.setRealName("name" + id);
        user.setType("1");
        user.setPassword(password);
        user.setDomain(domain);
        return user;
    }

    @Test
    public void theLastAddedUserIsCurrentAndEmptyFieldsKeepWhatIsStored() {
        Domain domain = new Domain();
        domain.setApi_url("http://127.0.0.1:1/api/");
        ProcessUtil.addUser(ctx(), user("1001", "pw1", domain));
        ProcessUtil.updateP2PTime(ctx(), "2016-01-01");
        ProcessUtil.addUser(ctx(), user("1002", "pw2", null));
        ProcessUtil.updateP2PTime(ctx(), "2016-02-02");
        // 1002 was added last, so it is current although 1001 went in first.
        assertEquals("name1002", ProcessUtil.getUser(ctx()).getRealName());

        // Re-adding 1001 with an empty password and no domain makes it current again while keeping
        // pw1, its sync time and its domain.
        ProcessUtil.addUser(ctx(), user("1001", "", null));
        // Cleared so the assertion below shows getUser sets Init.SERVICEIP from the current user's
        // domain api url.
        Init.SERVICEIP = "";
        User back = ProcessUtil.getUser(ctx());
        assertEquals("1001", back.getUserId());
        assertEquals("pw1", back.getPassword());
        assertEquals("2016-01-01", back.getP2p_message_sync_at());
        assertEquals("http://127.0.0.1:1/api/", back.getDomain().getApi_url());
        assertEquals("http://127.0.0.1:1/api/", Init.SERVICEIP);
    }

    @Test
    public void afterSignOutThereIsNoCurrentUser() {
        ProcessUtil.addUser(ctx(), user("1001", "pw1", null));
        ProcessUtil.deleteCurUserId(ctx());
        assertNull(ProcessUtil.getUser(ctx()));
        // With no current user this update stores nothing, so re-added 1001 still has no sync
        // time.
        ProcessUtil.updateP2PTime(ctx(), "2016-01-01");
        ProcessUtil.addUser(ctx(), user("1001", "", null));
        assertNull(ProcessUtil.getUser(ctx()).getP2p_message_sync_at());
    }
}
