/*
 * Drives the signed-in app's push link end to end against the test server's push socket. Each test
 * launches a fresh app and server and signs in. It then checks what the server heard (Push.heard),
 * its online state, the alarms the app scheduled, and what screens or notifications show. Alarm
 * receivers are fired by hand through their saved PendingIntents. waitFor polls in real time, so
 * the heartbeat tests spend over 10 s of wall clock. SocketConnector, HeartbeatManager and
 * Analytics are reached as singletons, and AppUser.endProcess brackets every test.
 */
package com.obteria.macyandlarry.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.RemindSettingActivity;
import com.obteria.macyandlarry.activity.SettingMoreActivity;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.TeacherRecommand;
import com.obteria.macyandlarry.business.chat.Task;
import com.obteria.macyandlarry.service.analytics.Analytics;
import com.obteria.macyandlarry.service.analytics.HeartbeatManager;
import com.obteria.macyandlarry.service.analytics.SocketConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.server.Messages;
import stubs.server.Push;
import stubs.server.Store;

import static com.obteria.macyandlarry.AppUser.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push connection from the app's start: MsgPushService against the server's push socket. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Both are made anew for each test in setUp and ended in tearDown.
     */
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        AppUser.endProcess(); // what an earlier test class left open (the stored Domain of its server)
        server = TestServer.start();
        user = AppUser.launch(null);
    }

    @After
    public void tearDown() {
        user.quit();
        server.stop();
        AppUser.endProcess();
    }

    private Store store() {
        return server.server.store;
    }

    private void signIn(String account, String password, String role, String userId) {
        // Signs in through the guide screens, then runs the queued services and waits for the push
        // login the app sends. userId is the key under which the server records what it heard.
        user.signIn(AppUser.AREA, account, password, role).throughGuide();
        user.runServices().waitForPushLogin();
        // the server notes the login once it has answered it
        user.waitFor("the push connection", () -> Push.heard(store(), userId).contains("login"));
    }

    /** The push alarms now set: receiver class → its repeat interval (0 for a one-off). */
    private List<String> alarms() {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Alarms whose intents have no component are left out. The short class name is cut
            // after its last '$', so a nested Outer$XinTiaoRTCReceiver with interval 60000 reads
            // "XinTiaoRTCReceiver/60000".
            if (i.getComponent() != null) out.add(i.getComponent().getShortClassName().replaceAll(".*\\$", "") + "/" + a.interval);
        }
        return out;
    }

    private void fire(String receiver) throws PendingIntent.CanceledException {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Matches on the end of the full class name and fires only the first match. Sending
            // the PendingIntent leaves the alarm scheduled, so alarms() still lists it afterwards.
            if (i.getComponent() != null && i.getComponent().getClassName().endsWith(receiver)) {
                a.operation.send();
                // One idle lets the receiver, and whatever it posts to the main looper, run before
                // the caller checks.
                user.idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver + " in " + alarms());
    }

    /** Waits until what the push brought so far is stored: its tasks run one at a time, in order. */
    private void settle() {
        // The one-element array lets the anonymous Task set a flag that the wait then reads. The
        // marker task loads and saves nothing.
        boolean[] done = {false};
        Analytics.getInstance().runTask(new Task() {
            public boolean load() {
                done[0] = true;
                return false;
            }

            public boolean save() {
                return false;
            }

            public void notifyUser() {
            }

            public void onAfter() {
            }
        });
        user.waitFor("the pushed work stored", () -> done[0]);
    }

    @Test
    public void theConnectionLogsInAfterSignInAndStopsWithItsAlarmsAtLogout() throws Exception {
        signIn("zhangming", "123456", "", "10001");
        assertEquals("login", Push.heard(store(), "10001").get(0));
        assertTrue(alarms().toString(), alarms().contains("XinTiaoRTCReceiver/60000"));

        // Kept before logout so that the wait below checks the link that was open, not whatever
        // getSocketClient returns later.
        ListenterClient push = SocketConnector.getInstance().getSocketClient();
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap(R.id.logout_layout);
        // The confirm dialog's positive button is tapped by its text, whatever that label is.
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        user.front(SignInActivity.class);
        user.runServices();
        user.waitFor("the connection closed", () -> !Push.online(store(), "10001") && push.isClosed());
        Thread.sleep(300);
        user.runServices();
        // No alarm with a component may remain. List.of() equals an empty ArrayList, because List
        // equality compares elements.
        assertEquals(List.of(), alarms());
    }

    @Test
    public void heartbeatsAndTheServersProbeAreAnswered() throws Exception {
        signIn("zhangming", "123456", "", "10001");
        ListenterClient link = SocketConnector.getInstance().getSocketClient();
        user.waitFor("10 s since connecting", () -> System.currentTimeMillis() - link.getConnectTime() > 10000); // no heartbeat before
        // Firing the heartbeat alarm sends ping. The wait needs both the server's record and the
        // client's own note that the reply came.
        fire("XinTiaoRTCReceiver");
        user.waitFor("the heartbeat answered", () -> Push.heard(store(), "10001").contains("ping")
                && HeartbeatManager.getInstance().isResponded());
        // The client answers the server's probe only as services run, so each poll below runs them
        // again.
        assertTrue(Push.probe(store(), "10001"));
        user.waitFor("the probe answered", () -> {
            user.runServices();
            return Push.heard(store(), "10001").contains("server_ping");
        });
    }

    @Test
    public void aDroppedConnectionIsMadeAgainAtOnceOrWhenTheNetworkReturns() throws Exception {
        signIn("zhangming", "123456", "", "10001");
        ListenterClient first = SocketConnector.getInstance().getSocketClient();
        // A drop while the network is up reconnects at once, so the server then holds a second
        // login.
        Push.drop(store(), "10001");
        user.waitFor("a new connection", () -> Push.online(store(), "10001") && SocketConnector.getInstance().getSocketClient() != first);
        assertEquals(2, Push.heard(store(), "10001").stream().filter("login"::equals).count());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clearing the active network and sending CONNECTIVITY_ACTION to the app's own package
        // makes the app see itself offline. It then schedules the reconnect alarm, repeating every
        // 300000 ms.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app().getPackageName()));
        user.idle();
        assertTrue(alarms().toString(), alarms().contains("JianLiLianJieRTCReceiver/300000"));

        // the link breaks while there is no network: the reconnect alarm finds none and keeps waiting
        ListenterClient second = SocketConnector.getInstance().getSocketClient();
        Push.drop(store(), "10001");
        user.waitFor("the link closed", () -> !Push.online(store(), "10001") && second.isClosed()
                && SocketConnector.getInstance().getConnectThread() == null);
        fire("JianLiLianJieRTCReceiver");
        user.waitFor("the attempt over", () -> SocketConnector.getInstance().getConnectThread() == null);
        // With no network the attempt reaches no server, and the alarm stays scheduled.
        assertFalse(Push.online(store(), "10001"));
        assertTrue(alarms().toString(), alarms().contains("JianLiLianJieRTCReceiver/300000"));

        shadowOf(cm).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app().getPackageName()));
        user.waitFor("connected again", () -> {
            user.runServices();
            return Push.online(store(), "10001");
        });
        // Three logins: the first one, the one after the first drop, and this one. The offline
        // attempt never logged in.
        assertEquals(3, Push.heard(store(), "10001").stream().filter("login"::equals).count());
        user.openTab(R.id.main_tab_chat);
        Messages.send(store(), "20002", 1, List.of("10001"), List.of(), Map.of("content", "网络好了吗？"));
        user.waitFor("the pushed message", () -> user.shows("网络好了吗？"));
    }

    @Test
    public void aLinkGoneSilentIsPolledAndThenMadeAgain() throws Exception {
        signIn("zhangming", "123456", "", "10001");
        ListenterClient first = SocketConnector.getInstance().getSocketClient();
        user.openTab(R.id.main_tab_chat);
        user.waitFor("the conversations", () -> user.shows("好，周五前把教案给我看看。"));
        // What the sign-in pushed is stored before the server goes mute.
        settle();
        Push.mute(store(), "10001");
        Messages.send(store(), "20002", 1, List.of("10001"), List.of(), Map.of("content", "张老师，明天几点到校？"));
        user.idle();
        // While muted, the server still takes the message but pushes nothing, so after an idle it
        // is not on screen.
        assertFalse(user.describe(), user.shows("张老师，明天几点到校？"));
        // Firing the polling receiver fetches the message that the push withheld.
        fire("ZhuDongGetMessageReceiver");
        user.waitFor("the polled message", () -> user.shows("张老师，明天几点到校？"));

        user.waitFor("10 s since connecting", () -> System.currentTimeMillis() - first.getConnectTime() > 10000);
        fire("XinTiaoRTCReceiver");
        user.waitFor("the heartbeat sent", () -> Push.heard(store(), "10001").contains("ping"));
        // The muted server leaves the ping unanswered. Firing this check then drops the link and
        // makes a new one, as the next wait and first.isClosed show.
        fire("JianCeFuWuQiYingDaRTCReceiver");
        user.waitFor("a new connection", () -> {
            user.runServices();
            return Push.online(store(), "10001") && SocketConnector.getInstance().getSocketClient() != first;
        });
        assertTrue(first.isClosed());
        Messages.send(store(), "20002", 1, List.of("10001"), List.of(), Map.of("content", "好的，八点前到。"));
        user.waitFor("the pushed message", () -> user.shows("好的，八点前到。"));
    }

    @Test
    public void everyRecommendationThatCameWhileSignedOutIsListedAfterSignIn() {
        String[] titles = {"认识图形", "认识钟表", "认识方向"};
        for (String t : titles) {
            // The three are stored while the user is signed out, and the login must deliver all of
            // them.
            Messages.send(store(), "10002", 11, List.of("10001"), List.of(), Map.of("content", "{\"title\":\"" + t
                    + "\",\"content\":\"王老师推荐：" + t + "\",\"format\":\"html\",\"rcode\":\"R3001\",\"sourceType\":1}"));
        }
        signIn("zhangming", "123456", "", "10001");
        // Settling lets all three be stored before the list is opened.
        settle();
        user.openTab(R.id.main_tab_edu_app);
        user.waitForText("教师推荐").tap("教师推荐").front(TeacherRecommand.class);
        for (String t : titles) user.waitForText("王老师推荐：" + t);
    }

    @Test
    public void aMessageWhileAwayIsNotifiedAsTheReminderSettingsSay() throws Exception {
        signIn("13900000001", "654321", "家长", "20001");
        user.openTab(R.id.main_tab_me);
        user.tap("设置").front(SettingMoreActivity.class);
        user.tap("提醒设置").front(RemindSettingActivity.class);
        // The tap flips the ring switch; afterwards a message notification carries vibrate alone,
        // as asserted below.
        user.tap(R.id.btn_ring_switch).pressBack().pressBack();

        // a notification rings or vibrates only 2 s after the one before (in this JVM, maybe another test's, or the
        // expert recommendation that the login names to a parent)
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        user.waitFor("the recommendation's notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        while (System.currentTimeMillis() - UxinApplication.startTime <= 2000) Thread.sleep(100);
        Messages.send(store(), "10001", 1, List.of("20001"), List.of(), Map.of("content", "今天李小明表现很好"));
        // Here the notification id follows the message type: type 1 appears as notification 1, and
        // type 9 below as notification 9.
        user.waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
        Notification n = shadowOf(nm).getNotification(1);
        // The title is the sender's name and the text is name, colon, content. defaults holds
        // DEFAULT_VIBRATE alone, without DEFAULT_SOUND.
        assertEquals("张明", shadowOf(n).getContentTitle().toString());
        assertEquals("张明:今天李小明表现很好", shadowOf(n).getContentText().toString());
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);

        Messages.send(store(), "10001", 9, List.of("20001"), List.of(), Map.of("content", "完成练习册第12页"));
        user.waitFor("the homework notification", () -> shadowOf(nm).getNotification(9) != null);
        assertEquals("离线作业", shadowOf(shadowOf(nm).getNotification(9)).getContentTitle().toString());
    }
}
