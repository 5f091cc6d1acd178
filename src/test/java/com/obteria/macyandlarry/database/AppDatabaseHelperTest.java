/*
 * Checks how AppDatabase creates and upgrades the per-user SQLite file by comparing table and
 * column sets from Db.schema. Each test starts with user 1001 signed in; the upgrade tests first
 * capture the schema a fresh database gets, then swap in a hand-built file stamped with an older
 * version and reopen it through Db.db(), so the helper's upgrade runs. The outcome depends on the
 * old version: from 28 contacts are kept and the old message tables move into message, from 38
 * only later columns are added, and below 28 everything is rebuilt empty.
 */
package com.obteria.macyandlarry.database;

import android.database.sqlite.SQLiteDatabase;

import com.obteria.macyandlarry.entity.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static com.obteria.macyandlarry.database.Db.ctx;
import static com.obteria.macyandlarry.database.Db.one;
import static com.obteria.macyandlarry.database.Db.schema;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {
    /**
     * The file name AppDatabase uses for user 1001, the user setUp signs in; replaceWithOld writes
     * to this path, so a different name would leave the swapped file unseen.
     */
    private static final String FILE = "1001_macyandlarry.sqlite";

    @Before
    public void setUp() {
        Db.signIn("1001", "1");
    }

    @After
    public void tearDown() {
        Db.release();
    }

    /** Puts the file an earlier app version left in place of the user's database. */
    private static void replaceWithOld(int version, String... sql) {
        // The open instance is released before deleting, so the next Db.db() reopens the replaced
        // file and runs its upgrade.
        Db.release();
        ctx().deleteDatabase(FILE);
        // Opened directly with SQLiteDatabase, not through the helper, so no create or upgrade
        // step runs while the old tables are laid down.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx().getDatabasePath(FILE), null);
        for (String s : sql) {
            old.execSQL(s);
        }
        // The stored version is what selects the upgrade path on the next open.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void aFreshDatabaseHasEveryTable() {
        // Table names come from schema lower-cased, which is why t_groupFriend is listed as
        // t_groupfriend.
        assertEquals(new TreeSet<>(Arrays.asList("adertisingitem", "appitemstate", "appnewstate", "bjq_topic",
                "bjq_topic_comment", "bjq_topic_like", "favorites_list", "homework_signed_list", "hw_content", "message",
                "message_theme", "snschool", "snsendmessagelog", "t_friend", "t_group", "t_groupfriend",
                "t_recommand_type", "template_content", "template_group", "theme_comment", "theme_like")),
                schema(Db.db()).keySet());
    }

    @Test
    public void from28ContactsAreKeptAndOldMessagesMoveIntoMessage() {
        // Read before the swap; after the upgrade the file must match this fresh schema exactly,
        // plus the two renamed backups added below.
        Map<String, Set<String>> current = schema(Db.db());
        // The version 28 file has t_group without teacher_in_charge and yjt_group_id, the old
        // t_msg, t_xitongtuijian and t_xitongtuijian_log tables, and a row in most tables to
        // follow through the upgrade.
        replaceWithOld(28,
                "create table t_friend(f_id text not null primary key, f_name, real_name, sex, header_image_url,"
                        + " mobile, sign, sort, user_type, school_id)",
                "insert into t_friend values('u1','lisi','李四','1','','','','l','1','s1')",
                "create table t_groupFriend(g_id, f_id, f_name, real_name, user_type, sort, header_image_url)",
                "insert into t_groupFriend values('7','u1','lisi','李四','1','l','')",
                GroupDao.CREATE_TABLE_SQL.replace("teacher_in_charge text,", "").replace("yjt_group_id text,", ""),
                "insert into t_group(g_id, g_name, group_type) values('7','一班','GG')",
                "create table t_recommand_type(id integer primary key autoincrement, message_type, message_id, created_at,"
                        + " title, image_url, content_url, batch_id, item_id, item_type)",
                "create table t_msg(msg_txt, msg_create_time, sender_id, receiver_id, group_id, msg_type, msg_id, msg_audio,"
                        + " msg_source_image, msg_process_image, msg_iscoming, msg_read_state, msg_send_state, msg_audio_lenght)",
                "insert into t_msg values('hi','2016-01-01','u1','1001',null,1,'m1',null,null,null,1,0,0,'3')",
                "create table t_xitongtuijian(sender_id, message_type, content, is_new, reciver_id, message_id,"
                        + " message_source, is_read, created_at)",
                "insert into t_xitongtuijian values('u1',6,'notice',1,'1001','m2','s',0,'2016-01-02')",
                "create table t_xitongtuijian_log(subjecttype, content, created_at, message_id, message_source,"
                        + " select_info, is_all_read, isread)",
                "insert into t_xitongtuijian_log values(5,'tip','2016-01-03','m3','s',null,0,1)",
                "create table t_latest_msg(id)",
                "create table favorites_list(id integer primary key autoincrement, appType integer, title, icon, content,"
                        + " createTime, originalTime, resForm, resId, resTitle)",
                "insert into favorites_list(title) values('fav')",
                "create table adertisingitem(id primary key, imageUrl)");

        // the old contact tables stay beside the new ones, renamed
        current.put("t_friend_back_up", new TreeSet<>(Arrays.asList("f_id", "f_name", "real_name", "sex",
                "header_image_url", "mobile", "sign", "sort", "user_type", "school_id")));
        current.put("t_groupfriend_back_up", new TreeSet<>(Arrays.asList("g_id", "f_id", "f_name", "real_name",
                "user_type", "sort", "header_image_url")));
        assertEquals(current, schema(Db.db()));
        // The contact row survives, its f_name read back as the register name.
        assertEquals("lisi", new FriendDao().getFriendByUserId(ctx(), "u1").getRegisterName());
        // The group membership row is kept too and is found under group 7.
        assertEquals("李四", new FriendDao().getGroupMembers(ctx(), 7).get(0).getRealName());
        assertEquals("一班", new GroupDao().findGroup(ctx(), "7").getGroupName());
        assertEquals("fav", one("select title from favorites_list"));
        MessageDao messages = new MessageDao();
        // The t_msg row becomes a type 1 message, msg_txt as content and msg_audio_lenght as
        // audio_length.
        Message chat = messages.findByMessageIdAndType("m1", 1);
        assertEquals("hi", chat.content);
        assertEquals("3", chat.audio_length);
        Message notice = messages.findByMessageIdAndType("m2", 6);
        // The t_xitongtuijian row arrives as type 6 with is_read_static and is_come both 1, though
        // its is_read column held 0.
        assertEquals(1, (int) notice.is_read_static);
        assertEquals(1, (int) notice.is_come);
        // The t_xitongtuijian_log row, type 5, keeps its isread value 1 as is_read.
        assertEquals(1, (int) messages.findByMessageIdAndType("m3", 5).is_read);
    }

    @Test
    public void from38TheLaterColumnsAreAddedAndRowsKept() {
        Map<String, Set<String>> current = schema(Db.db());
        // Turns the current database back by hand into a version 38 layout: two tables dropped and
        // the later columns removed, with rows that must survive the columns being added back.
        Db.exec("insert into hw_content(message_id, text) values('h1','作业')",
                "insert into message(message_id, message_type, is_come) values('n1',6,0)",
                "insert into message(message_id, message_type, is_come) values('c1',1,0)",
                "drop table appitemstate", "drop table appnewstate",
                "alter table hw_content drop column batch_id", "alter table hw_content drop column is_cuijiao",
                "alter table hw_content drop column class_info", "alter table hw_content drop column extension_field",
                "alter table message_theme drop column extension_field",
                "alter table message_theme drop column submitter_id",
                "alter table favorites_list drop column message_json");
        // Stamping 38 and releasing makes the next Db.db() reopen the file and upgrade it from 38.
        Db.db().setVersion(38);
        Db.release();

        assertEquals(current, schema(Db.db()));
        assertEquals("作业", new HwContentDao().findByMessageId("h1").text);
        // Both rows were inserted with is_come 0; after the upgrade the type 6 row reads 1 while
        // the type 1 row stays 0.
        assertEquals(1, (int) new MessageDao().findByMessageIdAndType("n1", 6).is_come);
        assertEquals(0, (int) new MessageDao().findByMessageIdAndType("c1", 1).is_come);
    }

    @Test
    public void below28EverythingIsRebuiltEmpty() {
        Map<String, Set<String>> current = schema(Db.db());
        // Version 27 is below the oldest one upgraded in place, so the file is rebuilt to the
        // fresh schema and its rows are gone.
        replaceWithOld(27,
                "create table t_friend(f_id text not null primary key, f_name, real_name)",
                "insert into t_friend values('u1','lisi','李四')",
                "create table favorites_list(id integer primary key autoincrement, title)",
                "insert into favorites_list(title) values('fav')");

        assertEquals(current, schema(Db.db()));
        assertEquals("0", one("select count(*) from t_friend"));
        assertEquals("0", one("select count(*) from favorites_list"));
    }
}
