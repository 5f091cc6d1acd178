package com.obteria.macyandlarry.convert;

import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.StudentInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The ApiClient's parsers: JSONObject in, errors swallowed (null or what was read so far). */
@RunWith(RobolectricTestRunner.class)
public class ConvertParsersTest {
    private static final String A = "{\"id\":\"20001\",\"name\":\"lisi\",\"mobile\":\"13800000000\","
            + "\"children_account\":\"xiaoming\"}";
    private static final String B = "{\"id\":\"20002\"}";

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    @Test
    public void statusCodeAndMessageAreOptionalAndNoStatusKeepsTheLastResult() throws Exception {
        CodeMessageParser parser = new CodeMessageParser();
        assertNull(parser.parseCodeMessage(json("{}")));
        CodeMessage status = parser.parseCodeMessage(json("{\"status\":{\"code\":\"1\"}}"));
        assertEquals("1", status.getCode());
        assertNull(status.getMessage());
        assertSame(status, parser.parseCodeMessage(json("{}")));
    }

    @Test
    public void friendsAndTheirLists() throws Exception {
        Friend friend = new FriendParser().parseFriend(json("{\"profile\":" + A + ",\"id\":\"x\"}"));
        assertEquals("20001", friend.getUserId());
        assertEquals("13800000000", friend.getMobile());
        assertEquals("xiaoming", friend.getChildren_account());
        assertEquals("", friend.getSchool_id());

        FriendListParser lists = new FriendListParser();
        assertNull(lists.parseFriendList(json("{}")));
        assertEquals(2, lists.parseFriendList(json("{\"friends\":[" + A + "],\"data\":[" + A + "," + B + "]}")).size());
        assertEquals("20001", lists.parseFriendList(json("{\"friends\":[" + A + "]}")).get(0).getUserId());
        List<?> all = (List<?>) new AllUserProfilesParser().parse(json("{\"users_profile\":[" + A + "," + B + "]}"));
        assertEquals("20002", ((Friend) all.get(1)).getUserId());
        assertNull(new AllUserProfilesParser().parse(json("{}")));

        Group<?> wrapped = (Group<?>) new GroupFriendsParser().parse(json("{\"normal_friends\":[" + A + "," + B + "]}"));
        assertEquals(1, wrapped.size());
        assertEquals(2, ((Group<?>) wrapped.get(0)).size());
    }

    @Test
    public void groupsAndGroupLists() throws Exception {
        String group = "{\"id\":\"50101\",\"group_type\":\"GG\",\"teacher_in_charge\":\"10001\","
                + "\"yjt_group_id\":\"c1\",\"members\":[" + A + "]}";
        FriendGroup detail = new FriendGroupDetailParser().parseFriendGroupDetail(json(group));
        assertEquals("GG", detail.getUserType());
        assertEquals("10001", detail.teacher_in_charge);
        assertEquals("c1", detail.yjt_group_id);
        assertEquals("lisi", detail.getFriends().get(0).getRegisterName());
        assertEquals("GG", new FriendGroupParser().parseFriendGroup(json(group)).getUserType());

        Group<FriendGroup> profile = new GroupsProfileParser().parseGroupsProfile(
                json("{\"groups_profile\":{\"groups\":[" + group + "]}}"));
        assertEquals("c1", profile.get(0).yjt_group_id);
        assertNull(new GroupsProfileParser().parseGroupsProfile(json("{\"groups\":[" + group + "]}")));
        Group<FriendGroup> list = new FriendGroupListParser().parseFriendGroupList(json("{\"groups\":[" + group + ",3]}"));
        assertEquals(1, list.size());
    }

    @Test
    public void resourceDescriptionStream() {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VCOM><RCode>R1</RCode><rtitle>标题</rtitle>"
                + "<bodLists><bodList><file_id>f1</file_id></bodList></bodLists></VCOM>";
        ResDescription res = new ResDescriptionXmlParser().parseXml(stream(xml));
        assertEquals("标题", res.RTitle);
        assertEquals("f1", res.res_list.get(0).file_id);
        assertNull(new ResDescriptionXmlParser().parseXml(stream("<other/>")));
        assertEquals("R1", new ResDescriptionXmlParser().parseXml(stream("<VCOM><RCode>R1</RCode><RTitle>")).RCode);
    }

    private static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void gsonReadEntities() throws Exception {
        Group<?> messages = (Group<?>) new LatestMessagesParser().parse(
                json("{\"messages\":[{\"message_id\":\"m1\",\"message_type\":1,\"content\":\"hi\"}]}"));
        assertEquals("hi", ((Message) messages.get(0)).content);
        assertNull(new LatestMessagesParser().parse(json("{}")));
        StudentInfo info = (StudentInfo) new StudentInfoParser().parse(json("{\"data\":{\"realName\":\"小明\"}}"));
        assertEquals("小明", info.realName);
        assertNull(new StudentInfoParser().parse(json("{\"data\":3}")));
    }
}
