/*
 * Exercises ContactApi against a TestServer started fresh before each test and stopped after,
 * signing in as a parent or a teacher and then checking what the calls left in the local database
 * through GroupDao and FriendDao. Each call gets one Result as both its success and its error
 * listener, and the test reads the outcome through get() before asserting, so database checks only
 * run once the load has finished. The last test switches accounts mid-test to see one account's
 * group rename reach another account as an address-book update flag.
 */
package com.obteria.macyandlarry.api;

import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.TestServer.Result;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.group.GroupApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obteria.macyandlarry.TestServer.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ContactApiTest {
    /**
     * Created anew in setUp, so no server state carries over between tests.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aParentLoadsTheClassGroupAndChatGroups() {
        server.signIn("lixiaoming_jz", "654321");
        Result<Void> groups = new Result<>();
        ContactApi.loadGroups(context(), groups, groups);
        // Waiting here matters: the GroupDao and FriendDao checks below read what loadGroups
        // stored and would run too early without it.
        groups.get();
        assertNotNull(new GroupDao().findGroup(context(), "60001"));
        // the class group holds the class's two teachers
        assertEquals(2, new FriendDao().getGroupFriends(context(), "50101", "GG", "1").size());

        Result<Friend> teacher = new Result<>();
        ContactApi.loadFriendProfile(context(), "zhangming", teacher, teacher, null);
        assertEquals("张明", teacher.get().getRealName());
    }

    @Test
    public void aTeacherLoadsGroupsAndTheSchoolsTeachers() {
        server.signIn("wangfang", "123456");
        Result<Void> groups = new Result<>();
        ContactApi.loadGroups(context(), groups, groups);
        groups.get();
        assertNotNull(new GroupDao().findGroup(context(), "50101"));
        // the "all teachers" group (-2): the school's other teacher
        assertEquals(1, new FriendDao().getGroupFriends(context(), "-2", "", "").size());

        Result<User> profile = new Result<>();
        ContactApi.loadUserProfile(context(), profile, profile, null);
        // The profile's subject comes back as one comma-separated string and is compared whole.
        assertEquals("2,3", profile.get().getSubject());
    }

    @Test
    public void anotherUsersChangeRaisesTheAddressBookFlag() throws Exception {
        server.signIn("zhangming", "123456");
        Result<CodeMessage> renamed = new Result<>();
        GroupApi.renameGroup(context(), "60001", "家委会", renamed, renamed);
        assertEquals("1", renamed.get().getCode());

        // Signing in as a second account makes the calls below act as that user, so the flag
        // checked next is the one the other account's rename raised.
        server.signIn("zhaoxiaohong_jz", "654321");
        Result<String> check = new Result<>();
        ContactApi.checkAddressBookUpdate(context(), check, check);
        assertEquals("1", new JSONObject(check.get()).getString("result"));
        Result<CodeMessage> cleared = new Result<>();
        ContactApi.updateAddressBookFlag(context(), cleared, cleared);
        // Clearing must finish before the second check, which then expects result 0.
        cleared.get();
        Result<String> again = new Result<>();
        ContactApi.checkAddressBookUpdate(context(), again, again);
        assertEquals("0", new JSONObject(again.get()).getString("result"));
    }
}
