/*
 * Drives GroupApi against a TestServer restarted around each test, signing in as the creator to
 * create and change a group and then as a member to see what that member may and may not do. Every
 * call hands one Result as both success and error listener; get() is read where the call must
 * succeed and error() where it must fail. Group ids are taken from the create response, so every
 * later step depends on the create having succeeded.
 */
package com.obteria.macyandlarry.api;

import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.TestServer.Result;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.group.GroupApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obteria.macyandlarry.TestServer.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class GroupApiTest {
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
    public void aGroupCreatedByOneUserIsSeenByItsMembers() {
        server.signIn("zhangming", "123456");
        Result<FriendGroup> created = new Result<>();
        GroupApi.createGroup(context(), "", "20003,30003", created, created, null);
        String groupId = created.get().getGroupId();
        // Three friends come back for the two ids passed.
        assertEquals(3, created.get().getFriends().size());

        server.signIn("chenxiaogang_jz", "654321");
        Result<Void> groups = new Result<>();
        ContactApi.loadGroups(context(), groups, groups);
        groups.get();
        // The member's own group load must already hold the group the other account created.
        assertNotNull(new GroupDao().findGroup(context(), groupId));
        Result<FriendGroup> seen = new Result<>();
        GroupApi.getGroup(context(), groupId, seen, seen, null);
        // Read by a member, the group still names its creator.
        assertEquals("10001", seen.get().getCreatorId());
    }

    @Test
    public void membersJoinLeaveAndTheCreatorDissolves() {
        server.signIn("zhangming", "123456");
        Result<FriendGroup> created = new Result<>();
        GroupApi.createGroup(context(), "", "20001", created, created, null);
        String id = created.get().getGroupId();
        Result<CodeMessage> joined = new Result<>();
        // Two more members join the group created with one.
        GroupApi.joinGroup(context(), id, "20002,30001", joined, joined);
        assertEquals("1", joined.get().getCode());
        Result<CodeMessage> removed = new Result<>();
        GroupApi.deleteMember(context(), id, "30001", removed, removed);
        removed.get();

        server.signIn("zhaoxiaohong_jz", "654321");
        Result<CodeMessage> saved = new Result<>();
        GroupApi.saveToAddressBook(context(), id, saved, saved);
        saved.get();
        Result<FriendGroup> seen = new Result<>();
        GroupApi.getGroup(context(), id, seen, seen, null);
        assertEquals("1", seen.get().getSave());
        // Traced count: created with one member (2 with the creator), two join (4), one removed
        // (3).
        assertEquals("3", seen.get().getMembersCount());
        Result<CodeMessage> notCreator = new Result<>();
        GroupApi.deleteGroup(context(), id, notCreator, notCreator);
        // A member who did not create the group cannot dissolve it, so this call must fail.
        notCreator.error();
        Result<CodeMessage> quit = new Result<>();
        // Quitting is still allowed to that same member.
        GroupApi.quitGroup(context(), id, quit, quit);
        quit.get();

        server.signIn("zhangming", "123456");
        Result<CodeMessage> dissolved = new Result<>();
        GroupApi.deleteGroup(context(), id, dissolved, dissolved);
        dissolved.get();
        Result<FriendGroup> gone = new Result<>();
        GroupApi.getGroup(context(), id, gone, gone, null);
        // Once its creator dissolves it, the group can no longer be fetched.
        gone.error();
    }
}
