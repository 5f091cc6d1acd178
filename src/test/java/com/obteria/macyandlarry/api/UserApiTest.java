/*
 * Covers UserApi sign-in, sign-out and profile calls against a TestServer restarted for each test.
 * The first test parses the sign-in response into a ticket and checks that its token works as a
 * login key only until logout; the second changes one account's profile and reads it back as
 * another account. Each call uses one Result as both listeners and is read through get(), or
 * error() where a failure is expected.
 */
package com.obteria.macyandlarry.api;

import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.TestServer.Result;
import com.obteria.macyandlarry.entity.ClassItem;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.parser.AuthorInfoParser;
import com.obteria.macyandlarry.parser.UserParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.obteria.macyandlarry.TestServer.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class UserApiTest {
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
    public void theSignInTicketIsALoginKeyUntilLogout() throws Exception {
        User user = server.signIn("wangfang", "123456");
        // The ticket is parsed from the raw response kept on the signed-in user rather than
        // fetched by another call.
        SSOAuthInfo ticket = new AuthorInfoParser().parse(user.getYjt_response());
        assertEquals("1001", ticket.getSchoolId());

        Result<User> byKey = new Result<>();
        // The token alone, with an empty second argument, must resolve to user 10002.
        UserApi.loginByKey(context(), "wangfang", "", ticket.getToken(), byKey, byKey, null);
        assertEquals("10002", byKey.get().getUserId());

        Result<CodeMessage> logout = new Result<>();
        UserApi.logout(context(), logout, logout);
        assertEquals("1", logout.get().getCode());
        Result<User> again = new Result<>();
        UserApi.loginByKey(context(), "wangfang", "", ticket.getToken(), again, again, null);
        // After logout the same token is refused.
        again.error();
    }

    @Test
    public void profileChangesAreSeenByOthers() throws Exception {
        server.signIn("zhangming", "123456");
        Result<User> modified = new Result<>();
        UserApi.modifyProfile(context(), "sign", "今天留了作业", modified, modified, null);
        assertEquals("今天留了作业", modified.get().getSign());
        Result<String> header = new Result<>();
        UserApi.uploadHeaderImage(context(), "/upload/head.png", header, header);
        // The upload result is raw JSON, so UserParser is needed to read the stored image path
        // back.
        assertEquals("/upload/head.png", new UserParser().parse(header.get()).getHeader_image_url());
        Result<List<ClassItem>> classes = new Result<>();
        UserApi.getTeacherClasses(context(), classes, classes);
        assertEquals(2, classes.get().size());

        // Another account then fetches user 10001 by id and must see the sign changed above and a
        // header image.
        server.signIn("lixiaoming_jz", "654321");
        Result<Friend> teacher = new Result<>();
        UserApi.getUserProfile(context(), "10001", teacher, teacher, null);
        assertEquals("今天留了作业", teacher.get().getSign());
        assertNotNull(teacher.get().getHeader_image_url());
    }
}
