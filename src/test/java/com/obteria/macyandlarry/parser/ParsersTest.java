/*
 * Feeds literal JSON and XML replies to each parser and checks three outcomes: the entity's
 * fields, a null result for a well-formed reply without the expected root, and DataParseError for
 * a malformed reply. The FRIEND fixture is reused bare, wrapped, inside lists and as a group
 * member, so a change to it touches several tests.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.entity.ClassItem;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Volley APIs' parsers: a reply in, an entity out, DataParseError for a reply they cannot read. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    static final String FRIEND = "{\"id\":\"20001\",\"name\":\"lisi\",\"real_name\":\"李四\",\"sex\":\"1\","
            + "\"user_type\":\"2\",\"school_id\":\"s1\",\"subject\":\"语文\"}";
    /**
     * members_count says 2 while members holds one friend, so the tests below show the count is
     * read from the field and not from the list's length.
     */
    static final String GROUP = "{\"id\":\"50101\",\"name\":\"一班\",\"group_type\":\"GG\",\"members_count\":2,"
            + "\"members\":[" + FRIEND + "]}";
    /**
     * The one bodList under bodLists becomes the single res_list item checked below.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VCOM><errorCode>0</errorCode>"
            + "<RCode>R1</RCode><rtitle>标题</rtitle><bodLists><bodList><file_id>f1</file_id><path>/a.mp4</path>"
            + "</bodList></bodLists></VCOM>";

    /**
     * Passes only when parse throws DataParseError. Any other exception escapes and fails the
     * test, and a normal return fails with the reply quoted.
     */
    private static void fails(Parser parser, String reply) {
        try {
            parser.parse(reply);
            fail("read: " + reply);
        } catch (DataParseError expected) {
        }
    }

    @Test
    public void statusEnvelope() throws Exception {
        // Code "1" counts as success. A reply with no status object gives null from parse, while
        // code "0" or non-JSON text throws.
        assertTrue(new CodeMessageParser2().parseCodeMessage("{\"status\":{\"code\":\"1\",\"message\":\"\"}}").isSuccess());
        assertNull(new CodeMessageParser2().parse("{\"data\":1}"));
        fails(new CodeMessageParser2(), "{\"status\":{\"code\":\"0\"}}");
        fails(new CodeMessageParser2(), "<html>");
    }

    @Test
    public void friendProfilesBareWrappedAndListed() throws Exception {
        // The same friend, read bare and wrapped under "profile", must give equal fields.
        for (Friend f : new Friend[]{new FriendParser().parseFriend(FRIEND),
                new FriendParser().parseFriend("{\"profile\":" + FRIEND + "}")}) {
            assertEquals("20001", f.getUserId());
            assertEquals("lisi", f.getRegisterName());
            assertEquals("1", f.getGender());
            assertEquals("2", f.getType());
            assertEquals("语文", f.subject);
        }
        // With neither id nor profile the result is null. An id alone is rejected here, though the
        // list parser below accepts such an item.
        assertNull(new FriendParser().parse("{\"other\":1}"));
        fails(new FriendParser(), "{\"id\":\"20001\"}");

        List<Friend> list = new FriendListParser2().parseFriendList("{\"users_profile\":[" + FRIEND
                + ",{\"id\":\"20002\"}]}");
        assertEquals("20001", list.get(0).getUserId());
        assertEquals("20002", list.get(1).getUserId());
        assertNull(new FriendListParser2().parse("{}"));
        // A list item that is not an object throws instead of being skipped.
        fails(new FriendListParser2(), "{\"users_profile\":[1]}");
    }

    @Test
    public void groupsWithMembers() throws Exception {
        FriendGroup group = new FriendGroupParser().parseFriendGroup(GROUP);
        assertEquals("一班", group.getGroupName());
        assertEquals("2", group.getMembersCount());
        assertEquals("lisi", group.getFriends().get(0).getRegisterName());
        FriendGroup detail = new FriendGroupDetailParser().parseFriendGroupDetail(GROUP);
        // The detail parser maps group_type to getUserType and gives "" rather than null for the
        // absent school_id.
        assertEquals("GG", detail.getUserType());
        assertEquals("", detail.getSchool_id());
        List<FriendGroup> groups = new FriendGroupListParser().parseFriendGroupList("{\"groups\":[" + GROUP + "]}");
        assertEquals("50101", groups.get(0).getGroupId());
        assertEquals(1, groups.get(0).getFriends().size());
        assertNull(new FriendGroupListParser().parse("{}"));

        fails(new FriendGroupParser(), "{\"name\":\"一班\"}");
        fails(new FriendGroupDetailParser(), "{\"members\":3}");
        fails(new FriendGroupListParser(), "{\"groups\":3}");
    }

    @Test
    public void resourceDescriptionXml() throws Exception {
        ResDescription res = new ResDescriptionParser().parseResDescription(XML);
        assertEquals("R1", res.RCode);
        assertEquals("标题", res.RTitle);
        assertEquals("f1", res.res_list.get(0).file_id);
        assertEquals("/a.mp4", res.res_list.get(0).path);
        // A root other than VCOM gives null, and an unclosed tag throws.
        assertNull(new ResDescriptionParser().parse("<other><RCode>R1</RCode></other>"));
        fails(new ResDescriptionParser(), "<VCOM><RCode>R1</VCOM>");
    }

    @Test
    public void homeworkContentSplitsKnownKeysFromExtensions() throws Exception {
        // content, url, class_info and batch_id go to their own fields, with url and class_info
        // kept as raw JSON text. Every other key, here only end_time, goes to the extension list.
        HWContent hw = new TextContentParser().parse("{\"content\":\"读课文\",\"url\":[{\"type\":\"1001\"}],"
                + "\"class_info\":[{\"classId\":\"c1\"}],\"batch_id\":\"b1\",\"end_time\":\"2016-01-01\"}");
        assertEquals("读课文", hw.text);
        assertEquals("b1", hw.batch_id);
        assertEquals("[{\"type\":\"1001\"}]", hw.attach_json);
        assertEquals("[{\"classId\":\"c1\"}]", hw.class_info);
        assertEquals("2016-01-01", hw.getExtensionList().get("end_time"));
        assertEquals(1, hw.getExtensionList().size());
        // A reply that is not JSON is taken whole as the text, but text that starts as JSON and
        // breaks off throws.
        assertEquals("读课文", new TextContentParser().parse("读课文").text);
        try {
            new TextContentParser().parse("{\"content\":");
            fail();
        } catch (DataParseError expected) {
        }
    }

    @Test
    public void gsonRepliesAndTheSignedInUser() throws Exception {
        String item = "[{\"schoolId\":\"s1\",\"classId\":\"c1\"}]";
        // The array is accepted either under "data" or bare. A string under data, or the literal
        // null, throws.
        assertEquals("c1", new ClassListParser().parse("{\"data\":" + item + "}").get(0).getClassId());
        List<ClassItem> bare = new ClassListParser().parse(item);
        assertEquals("s1", bare.get(0).getSchoolId());
        fails(new ClassListParser(), "{\"data\":\"x\"}");
        fails(new ClassListParser(), "null");

        User user = new UserParser().parse("{\"data\":{\"profile\":{\"user_id\":\"10001\",\"type\":\"1\","
                + "\"yjt_response\":{\"a\":1}}}}");
        assertEquals("10001", user.getUserId());
        // type "1" makes isTeacher true, and the yjt_response object is kept as its JSON text. A
        // data array in place of an object throws.
        assertTrue(user.isTeacher());
        assertEquals("{\"a\":1}", user.getYjt_response());
        fails(new UserParser(), "{\"data\":[]}");
    }
}
