/*
 * Robolectric tests for the DAO classes: each test writes rows through entity inserts or raw SQL,
 * calls one or more DAO methods, then checks the returned rows, counts, booleans or the table
 * contents read back by SQL. The classGroup helper builds a shared fixture of one group with three
 * members for the group queries. Message, homework and theme tests check which rows a condition
 * picks, while the delete test chains calls so that each one removes what the previous one left.
 */
package com.obteria.macyandlarry.database;

import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.HWContentStatus;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.obteria.macyandlarry.database.Db.ctx;
import static com.obteria.macyandlarry.database.Db.one;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DAO queries checked against the rows they must find, count or change. */
@RunWith(RobolectricTestRunner.class)
public class DaoQueriesTest {

    @Before
    public void setUp() {
        Db.signIn("1001", "1");
    }

    @After
    public void tearDown() {
        Db.release();
    }

    /**
     * is_read starts at 0 so the read-marking test can see exactly which rows changed.
     */
    private static Message message(String id, String sender, int type) {
        Message m = new Message();
        m.message_id = id;
        m.sender_id = sender;
        m.message_type = type;
        m.is_read = 0;
        return m;
    }

    /**
     * Inserts the row as well as returning it, so callers often ignore the result.
     */
    private static HWContent homework(String id, int type, int statu, int submitted, int corrected) {
        HWContent h = new HWContent();
        h.message_id = id;
        h.message_type = type;
        h.statu = statu;
        h.is_submit = submitted;
        h.is_correct = corrected;
        AppDatabase.getInstance(ctx()).insert(HWContent.class, h);
        return h;
    }

    @Test
    public void senderConditionsHoldForBothHomeworkTypes() {
        MessageDao dao = new MessageDao();
        dao.insertMessages(Arrays.asList(message("a7", "A", 7), message("a18", "A", 18), message("a1", "A", 1),
                message("b7", "B", 7), message("b18", "B", 18)));

        HashSet<String> recent = new HashSet<>();
        // Sender A with type 7 must return both a7 and a18; a1 and sender B's rows stay out.
        for (Message m : dao.queryRecentByType(ctx(), 7, "A", 0, 10)) {
            recent.add(m.message_id);
        }
        assertEquals(new HashSet<>(Arrays.asList("a7", "a18")), recent);
        dao.markSenderNotificationsRead("A");
        // Only A's type 7 and 18 rows become read; sorting by text puts "a18" before "a7" because
        // '1' is less than '7'.
        assertEquals("a18,a7", one("select group_concat(message_id) from"
                + " (select message_id from message where is_read=1 order by message_id)"));
    }

    @Test
    public void draftsAreLeftOutOfSubmittedAndPendingHomework() {
        // d1 has statu 3 and is the draft; p1 is the only row neither submitted nor corrected.
        homework("d1", 9, 3, 1, 0);
        homework("p1", 9, 2, 0, 0);
        homework("c1", 9, 2, 1, 1);
        homework("o1", 7, 2, 1, 0);
        HwContentDao dao = new HwContentDao();
        // Three of the four rows are counted and only p1 is pending, with d1 left out of both.
        assertEquals(3, dao.countSubmitted());
        assertEquals("p1", dao.getPendingMessageIds());
    }

    @Test
    public void syncStatusAppliesTheServerState() {
        HWContent h = new HWContent();
        h.message_id = "h1";
        h.message_type = 9;
        // total_num 2 against the two submitter ids gives submit_num 2 and is_all_post 1.
        h.total_num = 2;
        AppDatabase.getInstance(ctx()).insert(HWContent.class, h);
        HWContentStatus.HwMsgsEntity status = new HWContentStatus.HwMsgsEntity();
        status.message_id = "h1";
        status.submitter_ids = "20001,20002";
        status.avg_time = "30";
        status.is_marking = "1";
        status.is_submit = 1;

        HwContentDao dao = new HwContentDao();
        dao.syncStatus(Collections.singletonList(status));
        HWContent back = dao.findByMessageId("h1");
        assertEquals(2, back.submit_num);
        assertEquals(1, back.is_all_post);
        // avg_time "30" becomes cost_time 30 and is_marking "1" becomes is_correct 1, while
        // is_all_correct stays 0.
        assertEquals(30, back.cost_time);
        assertEquals(1, back.is_correct);
        assertEquals(0, back.is_all_correct);
    }

    @Test
    public void aThemeMarkedWithANoteMarksItsHomeworkCorrected() {
        homework("h5", 9, 2, 1, 0);
        MessageTheme theme = new MessageTheme();
        theme.id = "t5";
        theme.message_type = 10;
        theme.message_id = "h5";
        AppDatabase.getInstance(ctx()).insert(MessageTheme.class, theme);
        // Marking the theme must also mark its homework row, found through the theme's message_id
        // "h5".
        new MessageThemeDao().markMarkedWithNote("t5", "字迹工整");
        assertEquals(1, new MessageThemeDao().loadById("t5").is_marking);
        assertEquals(1, new HwContentDao().findByMessageId("h5").is_correct);
    }

    @Test
    public void deletesReportWhetherRowsWentAway() {
        HwContentDao hw = new HwContentDao();
        hw.insertDraft(new HWContent());
        assertTrue(hw.deleteDrafts());
        // The second delete finds nothing, so it must report false.
        assertFalse(hw.deleteDrafts());

        for (String id : new String[]{"t1", "t2", "t3"}) {
            MessageTheme theme = new MessageTheme();
            theme.id = id;
            theme.statu = 3;
            theme.message_type = 10;
            theme.message_id = "h" + id;
            AppDatabase.getInstance(ctx()).insert(MessageTheme.class, theme);
        }
        // c1 appears once as comment_id and once as relation_id, so one delete by "c1" removes
        // both rows and leaves c2 for the delete by theme.
        Db.exec("insert into theme_comment(comment_id, theme_id, is_read) values('c1','t1',0)",
                "insert into theme_comment(relation_id, theme_id, is_read) values('c1','t1',0)",
                "insert into theme_comment(comment_id, theme_id, is_read) values('c2','t1',0)",
                "insert into theme_like(digid, theme_id) values('l1','t1')");
        assertTrue(new ThemeCommentDao().deleteByCommentOrRelation("c1"));
        assertTrue(new ThemeCommentDao().deleteByThemeId("t1"));
        assertTrue(new ThemeLikeDao().deleteByThemeId("t1"));
        MessageThemeDao themes = new MessageThemeDao();
        assertTrue(themes.deleteById("t1"));
        // t2 is removed through its message_id "ht2"; the delete by type then takes t3, and the
        // repeat finds none left.
        assertTrue(themes.deleteUnsubmitted(10, "ht2"));
        assertTrue(themes.deleteUnsubmittedByType(10));
        assertFalse(themes.deleteUnsubmittedByType(10));
        // The sum over all three tables shows no row survived the chain of deletes.
        assertEquals("0", one("select (select count(*) from theme_comment) + (select count(*) from theme_like)"
                + " + (select count(*) from message_theme)"));
    }

    /** A class group of a parent's child: two teachers and one student. */
    private static void classGroup() {
        Db.exec("insert into t_friend(f_id, f_name, user_type) values('t1','teacher1','1')",
                "insert into t_friend(f_id, f_name, user_type) values('t2','teacher2','1')",
                "insert into t_friend(f_id, f_name, user_type) values('s1','student1','3')",
                "insert into t_group(g_id, g_name, group_type) values('20160101120000','一班','GG')",
                "insert into t_groupFriend(g_id, f_id, user_type) values('20160101120000','t1','1')",
                "insert into t_groupFriend(g_id, f_id, user_type) values('20160101120000','t2','1')",
                "insert into t_groupFriend(g_id, f_id, user_type) values('20160101120000','s1','3')");
    }

    @Test
    public void aParentsTeacherCopyOfAClassCountsItsTeachers() {
        // A parent's view of the class must add a second entry for the same group, named with 教师
        // appended.
        Db.signIn("2001", "2");
        classGroup();
        GroupDao dao = new GroupDao();
        FriendGroup copy = dao.queryAllGroupsForDisplay(ctx()).get(1);
        assertEquals("一班教师", copy.getGroupName());
        // Counting by that entry's id and user type finds only the two teachers, not the student.
        assertEquals(2, dao.countMembers(ctx(), copy.getGroupId(), copy.getUserType()));
    }

    @Test
    public void aGroupIsFoundByAnyNonEmptyId() {
        classGroup();
        GroupDao dao = new GroupDao();
        assertEquals("一班", dao.findGroup(ctx(), "20160101120000").getGroupName());
        assertEquals("GG", dao.findGroupRow(ctx(), "20160101120000").get("group_type"));
        // An empty id matches no group, so the lookup returns null.
        assertNull(dao.findGroup(ctx(), ""));
    }

    @Test
    public void aFriendUpdateThatStoresNothingSaysSo() {
        Db.exec("insert into t_friend(f_id, f_name, real_name, user_type) values('u1','lisi','李四','1')");
        FriendDao dao = new FriendDao();
        Friend friend = dao.getFriendByUserId(ctx(), "u1");
        friend.setRealName("李思");
        // Changing only the real name must make the update report false.
        assertFalse(dao.updateFriend(ctx(), friend));
    }

    @Test
    public void membersAddedToAGroupKeepTheirRegisterName() throws Exception {
        Db.exec("insert into t_friend(f_id, f_name, real_name, user_type) values('u1','lisi','李四','1')");
        // The group id goes in as a String here but is read back below as the int 50101.
        new GroupFriendDao().insertFriendsToGroup(ctx(), "50101", Collections.singleton("u1"));
        // The member's register name must come back as the f_name "lisi", not the real name.
        assertEquals("lisi", new FriendDao().getGroupMembers(ctx(), 50101).get(0).getRegisterName());
    }
}
