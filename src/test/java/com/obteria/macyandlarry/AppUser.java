/*
 * Drives the app as one user would, under Robolectric. It keeps its own stack of opened screens,
 * each with its controller, start intent and request code. idle() is the step every action ends
 * with: it runs the main looper, opens each activity the app started, closes finished ones, hands
 * results to their callers, and starts the screen of a selected tab. Actions find their target in
 * roots(): the showing pop-up, the front screen's dialogs, the tab screen, then the front window.
 * waitFor repeats idle until a condition holds or 30 s pass. quit and endProcess release what
 * would otherwise outlive the test within the JVM.
 */
package com.obteria.macyandlarry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.contrarywind.view.WheelView;
import com.ecom.jiaxiaoxinshi.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obteria.macyandlarry.activity.LauncherActivity;
import com.obteria.macyandlarry.activity.MainActivity;
import com.obteria.macyandlarry.activity.NavigateActivity;
import com.obteria.macyandlarry.activity.SettingMoreActivity;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.qrcode.CameraManager;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.business.chat.Task;
import com.obteria.macyandlarry.database.filedb.sqlite.FileDbo;
import com.obteria.macyandlarry.service.ListenterClient;
import com.obteria.macyandlarry.service.analytics.Analytics;
import com.obteria.macyandlarry.service.analytics.SocketConnector;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.register.activity.SelectAreaActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import rx.plugins.RxJavaHooks;

import static org.robolectric.Shadows.shadowOf;

/**
 * A user in front of the app under Robolectric: launches it from LauncherActivity, follows every screen it opens
 * (startActivity, ARouter navigation, results back to the caller), taps and types on what is shown, and waits
 * (main looper idled, Volley's threads given time) until a result shows. With a log, each new screen is printed.
 */
public final class AppUser {
    /**
     * Used by waitFor as a wall-clock limit, because its loop both advances the looper clock and
     * sleeps.
     */
    private static final long TIMEOUT_MS = 30000;

    /** The app's RxJava work (a screen's load on an io thread) running now; quit lets it end. */
    private static final AtomicInteger rxWorkRunning = new AtomicInteger();

    static {
        // Set once when the class loads. Every scheduled RxJava action is wrapped so the counter
        // rises while it runs and falls in finally, even if the action throws.
        RxJavaHooks.setOnScheduleAction(action -> () -> {
            rxWorkRunning.incrementAndGet();
            try {
                action.call();
            } finally {
                rxWorkRunning.decrementAndGet();
            }
        });
    }

    /**
     * One open screen. The intent is handed back as the request when its result goes to the
     * caller. A negative requestCode, such as the -1 used by launch, means the screen returns
     * nothing.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Front screen at the head (push/peek). The element after a screen is the one below it, and
     * closeFinished treats that one as its caller.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();
    /** The screens embedded in a TabActivity's tabs, by tab tag (Robolectric's TabHost starts none). */
    private final Map<TabActivity, Map<String, ActivityController<? extends Activity>>> tabs = new HashMap<>();
    /** Each dialog seen, with the screen in front when it showed. */
    private final Map<Dialog, Activity> dialogOwners = new HashMap<>();
    /** The services run by runServices, one of each class, as on a device. */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts start commands across all services, so each startCommand call gets the next id: 1, 2,
     * 3 and so on.
     */
    private int startId;
    private final PrintStream log;
    /**
     * Index into the shown-toast list from which newestMessage begins looking; it moves on only
     * when waitForMessage returns.
     */
    private int toastsSeen;

    /** The screens opened so far, in order. */
    public final List<Class<? extends Activity>> opened = new ArrayList<>();
    /** What was asked of other apps (dialer, gallery, crop, installer, browser), in order. */
    public final List<Intent> outside = new ArrayList<>();

    private AppUser(PrintStream log) {
        this.log = log;
        // Toasts shown before this user existed are skipped by the first waitForMessage.
        toastsSeen = ShadowToast.shownToastCount();
    }

    /** Opens the app as its launcher icon does and follows it to its first screen after the welcome image. */
    public static AppUser launch(PrintStream log) {
        // Re-initialised before any screen opens, so that screens started through ARouter belong
        // to this test's app.
        initRouter();
        AppUser u = new AppUser(log);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), LauncherActivity.class);
        // -1 marks the launcher screen as not started for a result, so nothing is handed back when
        // it finishes.
        u.open(main, -1);
        // LauncherActivity moves on by itself; the wait idles the looper and follows the screen it
        // starts.
        u.waitFor("the welcome screen to go", () -> !(u.front() instanceof LauncherActivity));
        return u;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** How many screens are open (tab screens not counted). */
    public int screenCount() {
        return screens.size();
    }

    public Activity front() {
        // Null once every screen has been closed, for example after quit.
        return screens.isEmpty() ? null : screens.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> type) {
        // Waits up to TIMEOUT_MS because the screen may still be opening. The wait has just
        // checked the type, so the unchecked cast holds.
        waitFor(type.getSimpleName(), () -> type.isInstance(front()));
        return (T) front();
    }

    // ---------------------------------------------------------------- what the user does

    /** Types into the edit field with that id on the front screen. */
    public AppUser type(int id, String text) {
        // Looks only in the front screen's window, not in pop-ups or dialogs as tap does. A
        // missing id fails with a NullPointerException; a view of another type fails with a
        // ClassCastException.
        EditText field = (EditText) front().findViewById(id);
        field.requestFocus();
        field.setText(text);
        return this;
    }

    /**
     * Taps the view with that id: in an open pop-up or dialog first, else on the front screen; a screen still loading
     * shows it a moment later, and the tap waits for it as a user does.
     */
    public AppUser tap(int id) {
        // The one-element array lets the lambda store the view it finds. The first look happens
        // without idling, so a view already shown is tapped at once.
        View[] v = {shownView(id)};
        if (v[0] == null) {
            try {
                waitFor("the view", () -> (v[0] = shownView(id)) != null);
            } catch (AssertionError e) {
                // Replaces waitFor's timeout error with one that names the id's resource entry and
                // the front screen.
                throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " on " + name(front()));
            }
        }
        return tap(v[0]);
    }

    private View shownView(int id) {
        for (View root : roots()) {
            View f = root.findViewById(id);
            // isShown is false when the view or any ancestor is hidden. Because roots() lists
            // pop-ups and dialogs first, a match there wins over the screen.
            if (f != null && f.isShown()) return f;
        }
        return null;
    }

    /** Taps what shows that text: a button, a row of a list, a tab; in a pop-up or dialog first; waits for it to show. */
    public AppUser tap(String text) {
        View[] v = {shownText(text)};
        if (v[0] == null) {
            try {
                waitFor("\"" + text + "\"", () -> (v[0] = shownText(text)) != null);
            } catch (AssertionError e) {
                // Adds describe() of the front screen so the failure shows what was on view
                // instead.
                throw new AssertionError("nothing shows \"" + text + "\" on " + name(front()) + ":\n" + describe());
            }
        }
        return tap(v[0]);
    }

    private View shownText(String text) {
        for (View root : roots()) {
            View v = find(root, text);
            if (v != null) return v;
        }
        return null;
    }

    /** Holds a finger on the view with that id (in a pop-up or dialog first) for that long on the clock, then lifts it. */
    public AppUser hold(int id, long ms) {
        // Unlike tap, this does not wait: the view must already show.
        for (View root : roots()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return hold(v, ms);
        }
        throw new AssertionError("no view " + app().getResources().getResourceEntryName(id) + " on " + name(front()));
    }

    /** Holds a finger on what shows that text for that long on the clock, then lifts it. */
    public AppUser hold(String text, long ms) {
        for (View root : roots()) {
            View v = find(root, text);
            if (v != null) return hold(v, ms);
        }
        throw new AssertionError("nothing shows \"" + text + "\" on " + name(front()));
    }

    private AppUser hold(View v, long ms) {
        // Down and up share the down time t. The up's event time is read after the looper clock
        // has moved ms, so the press lasts exactly ms on that clock, and long-press timers posted
        // on down fire during idleFor.
        long t = SystemClock.uptimeMillis();
        // The touch lands at the view's centre, in the view's own coordinates.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        return this;
    }

    /**
     * Touches what shows that text (scrolled to) where a row of a list takes the touch itself, as a device
     * delivers it: the nearest view with a click listener gets it, not the list.
     */
    public AppUser press(String text) {
        scrollTo(text);
        for (View root : roots()) {
            // Walks from the found view up through its parents to the first one with a click
            // listener. The walk ends where getParent is no longer a View, at the window's root.
            // Unlike tap, it never calls an AdapterView's item click.
            for (View at = find(root, text); at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                if (at.hasOnClickListeners()) {
                    at.performClick();
                    idle();
                    return this;
                }
            }
        }
        throw new AssertionError("nothing to press shows \"" + text + "\" on " + name(front()) + ":\n" + describe());
    }

    /** Taps what shows that text in a row of a list (not in a list's header view), where a title may show it too. */
    public AppUser tapRow(String text) {
        for (View root : roots()) {
            View v = findInList(root, text);
            if (v != null) return tap(v);
        }
        throw new AssertionError("no row shows \"" + text + "\" on " + name(front()) + ":\n" + describe());
    }

    private static View findInList(View v, String text) {
        // Only visible groups are searched, so hidden lists and pager pages scrolled away are
        // skipped.
        if (!visible(v) || !(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        // A ListView's header rows take the lowest adapter positions. With one header, the child
        // at position 0 is skipped and position 1 is the first data row.
        int headers = v instanceof ListView ? ((ListView) v).getHeaderViewsCount() : 0;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            View f;
            // Inside an AdapterView each child is a whole row and is searched with find; elsewhere
            // the walk goes on down, looking for a list.
            if (v instanceof AdapterView) {
                f = ((AdapterView<?>) v).getPositionForView(child) < headers ? null : find(child, text);
            } else {
                f = findInList(child, text);
            }
            if (f != null) return f;
        }
        return null;
    }

    private AppUser tap(View v) {
        // At each level a row whose parent is an AdapterView gets an item click with its position
        // and id; otherwise the nearest clickable view is clicked. Example: a plain TextView in a
        // LinearLayout row of a ListView climbs to the row, giving performItemClick. A clickable
        // button in that row is clicked itself, since it is checked first.
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int pos = list.getPositionForView(at);
                list.performItemClick(at, pos, list.getItemIdAtPosition(pos));
                idle();
                return this;
            }
            if (at.isClickable() || at.hasOnClickListeners()) {
                at.performClick();
                idle();
                return this;
            }
        }
        // Reached only when no view from v up to the root takes a click.
        throw new AssertionError("cannot tap " + v);
    }

    /** Presses the device's back key on the front screen. */
    public AppUser pressBack() {
        Activity a = front();
        // Both halves of the key press are sent, because an activity acts on back when the key
        // comes up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return this;
    }

    /** The other app answers the last thing asked of it, to the front screen (which asked). */
    public AppUser answerOutside(int resultCode, Intent data) {
        // Takes the last entry of outside without removing it, unlike the action overload. It
        // throws if nothing was ever asked outside.
        shadowOf(front()).receiveResult(outside.get(outside.size() - 1), resultCode, data);
        idle();
        return this;
    }

    /** Scrolls the lists on the front screen, row by row, until one shows that text. */
    public AppUser scrollTo(String text) {
        // A text already shown needs no scrolling, and the lists keep their positions.
        if (shows(text)) return this;
        for (View root : roots()) {
            for (AbsListView list : lists(root, new ArrayList<>())) {
                for (int i = 0; i < list.getCount(); i++) {
                    // Nothing is drawn here. After each setSelection, measuring and laying out the
                    // list at its current size makes it create the views for the rows now in view,
                    // so find can see them.
                    list.setSelection(i);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    if (shows(text)) return this;
                }
            }
        }
        throw new AssertionError("no list shows \"" + text + "\" on " + name(front()) + ":\n" + describe());
    }

    private static List<AbsListView> lists(View v, List<AbsListView> out) {
        // Nested lists are collected too; the outer list comes before the lists inside it.
        if (v instanceof AbsListView && v.isShown()) out.add((AbsListView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Long-presses what shows that text (scrolled to): a view that takes long presses, or the row of a list it is in. */
    public AppUser longPress(String text) {
        scrollTo(text);
        for (View root : roots()) {
            View v = find(root, text);
            for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
                // At each level a long-clickable view wins. Otherwise a row of a list with a
                // long-click listener has that listener called directly, with the row's position
                // and id.
                if (at.isLongClickable()) {
                    at.performLongClick();
                    idle();
                    return this;
                }
                if (at.getParent() instanceof AdapterView && ((AdapterView<?>) at.getParent()).getOnItemLongClickListener() != null) {
                    AdapterView<?> list = (AdapterView<?>) at.getParent();
                    int pos = list.getPositionForView(at);
                    list.getOnItemLongClickListener().onItemLongClick(list, at, pos, list.getItemIdAtPosition(pos));
                    idle();
                    return this;
                }
            }
        }
        throw new AssertionError("nothing to long-press shows \"" + text + "\" on " + name(front()) + ":\n" + describe());
    }

    /** Drags the view with that id down by half the screen with a finger and lets go (a pull to refresh). */
    public AppUser dragDown(int id) {
        return drag(id, 1);
    }

    /** Drags the view with that id up by half the screen with a finger and lets go (scrolling on). */
    public AppUser dragUp(int id) {
        return drag(id, -1);
    }

    private AppUser drag(int id, int direction) {
        View v = front().findViewById(id);
        // Each step is one twentieth of the screen height, and ten moves make half the screen.
        // Example: a 1920 px tall display gives 96 px per step and 960 px in all, positive
        // downward.
        float step = direction * v.getResources().getDisplayMetrics().heightPixels / 20f;
        // A downward drag starts 10 px below the view's top and an upward one 10 px above its
        // bottom, so the finger starts inside the view; x stays at 100.
        float y = direction > 0 ? 10 : v.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves come 10 ms apart from t+10 to t+100, and the finger lifts at t+120 at the
            // final position.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, y + step * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y + step * 10, 0));
        idle();
        return this;
    }

    /** Drags the wheel of the open pop-up by some rows (a finger up for later rows, down for earlier) and lets go. */
    public AppUser scrollWheel(int rows) {
        WheelView wheel = wheel();
        if (wheel == null) throw new AssertionError("no wheel shown");
        // A row is taken as 40 dp, scaled by density and signed by direction; y decreases, so
        // positive rows move the finger up. Example: density 2 and rows 3 move 80 px per row, 240
        // px up; rows -2 move 160 px down.
        float row = 40 * wheel.getResources().getDisplayMetrics().density * Math.signum(rows);
        float y = wheel.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 0; i < Math.abs(rows); i++) {
            y -= row;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i + 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // A rows value of 0 sends only down and up, with no move between.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * Math.abs(rows) + 20, MotionEvent.ACTION_UP, 100, y, 0));
        idle();
        return this;
    }

    // ---------------------------------------------------------------- waiting

    /** Idles the main looper (the clock moves on) and follows new screens until the condition holds. */
    public AppUser waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            idle();
            // The condition is checked after idle, so screens opened by the last step are followed
            // before it is judged.
            if (condition.getAsBoolean()) return this;
            if (System.currentTimeMillis() > end) {
                // The failure adds the latest toast's text and a description of the front screen.
                throw new AssertionError("waited in vain for " + what + "; last message \"" + ShadowToast.getTextOfLatestToast()
                        + "\"; on " + name(front()) + ":\n" + describe());
            }
            // Each pass advances the looper clock 100 ms and sleeps 20 ms of real time, so work on
            // other threads (network answers, RxJava loads) can progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until a message (toast) shows and returns it: the newest toast with text among those shown since the last
     * message returned, though a toast with a view of its own (a list's letter index), which is no message, came later.
     */
    public String waitForMessage() {
        String[] message = {null};
        waitFor("a message", () -> (message[0] = newestMessage()) != null);
        // toastsSeen moves on only after a message is found, so the next call sees only toasts
        // shown after this one.
        toastsSeen = ShadowToast.shownToastCount();
        return message[0];
    }

    private String newestMessage() {
        List<Toast> shown = shadowOf(app()).getShownToasts();
        try {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            // Reads ShadowToast's private text field by reflection, from newest back to
            // toastsSeen; a toast with its own view has no text and is passed over. Example: five
            // toasts and toastsSeen 3, where toast 4 has a view, returns toast 3's text.
            for (int i = shown.size() - 1; i >= toastsSeen; i--) {
                Object t = text.get(Shadow.extract(shown.get(i)));
                if (t != null) return (String) t;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper, then follows the screens that were opened or closed. */
    public void idle() {
        // Dialogs shown by the work just run are noted before any new screen opens, so they stay
        // tied to the screen that showed them.
        shadowOf(Looper.getMainLooper()).idle();
        noteDialogs();
        boolean changed = true;
        while (changed) {
            changed = false;
            List<ShadowActivity.IntentForResult> started = new ArrayList<>();
            ShadowActivity.IntentForResult f;
            while ((f = shadowOf(app()).getNextStartedActivityForResult()) != null) started.add(0, f);
            // The plain record of started activities is cleared too, so a start already taken here
            // is not seen again.
            shadowOf(app()).clearNextStartedActivities();
            for (ShadowActivity.IntentForResult s : started) {
                noteDialogs();
                open(s.intent, s.requestCode);
                changed = true;
            }
            // Passes repeat while anything changed, since opening a screen can start, finish or
            // select more; the loop ends after a pass that changes nothing. |= makes every step
            // run on each pass.
            changed |= closeFinished();
            changed |= showTab();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void open(Intent intent, int requestCode) {
        // An intent with no component names no screen of this app. It is kept in outside for
        // answerOutside, and nothing is opened.
        if (intent.getComponent() == null) {
            outside.add(intent);
            print("(not opened, no screen in this app: " + intent + ")");
            return;
        }
        Activity below = front();
        ActivityController<? extends Activity> belowTab = shownTab(below);
        // The screen below is paused before the new one is set up and stopped only after it, as on
        // a device. A finishing screen below gets neither, because closeFinished destroys it.
        if (below != null && !below.isFinishing()) {
            screens.peek().controller.pause();
            if (belowTab != null) belowTab.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
        opened.add(activityClass(intent));
        screens.push(new Screen(c, intent, requestCode));
        // setup takes the new screen through create, start and resume and makes it visible.
        c.setup();
        if (below != null && !below.isFinishing()) {
            // The new screen already sits at the head, so the controller of the screen below is
            // found by identity.
            for (Screen s : screens) {
                if (s.controller.get() == below) s.controller.stop();
            }
            if (belowTab != null) belowTab.stop();
        }
        print(describe());
    }

    /**
     * Does for the front TabActivity what its LocalActivityManager does on a device: the selected tab's intent
     * starts that tab's screen once, which then stays resumed while its tab shows.
     */
    private boolean showTab() {
        // Only a TabActivity in front is served. Returning true makes idle run another pass, since
        // the tab screen may start or finish others.
        if (!(front() instanceof TabActivity)) return false;
        TabActivity host = (TabActivity) front();
        TabHost th = host.getTabHost();
        if (th == null || th.getCurrentTabTag() == null) return false;
        Map<String, ActivityController<? extends Activity>> children = tabs.computeIfAbsent(host, h -> new HashMap<>());
        Activity shown = tabScreen(host);
        ActivityController<? extends Activity> c = children.get(th.getCurrentTabTag());
        // The selected tab already shows its own screen, so nothing changes.
        if (c != null && c.get() == shown) return false;
        // The tab screen being left is paused, not stopped, when another tab is selected.
        if (shown != null) children.get(tagOf(host, shown)).pause();
        if (c == null) {
            // The selected tab's content intent is read from the shadow tab spec, since the tab
            // host starts nothing itself.
            Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(((ShadowTabHost) Shadow.extract(th)).getCurrentTabSpec()))
                    .getContentAsIntent();
            c = Robolectric.buildActivity(activityClass(intent), intent);
            children.put(th.getCurrentTabTag(), c);
            // A tab's screen is built once; when its tab is selected again it is only resumed, in
            // the else branch.
            c.setup();
        } else {
            c.resume();
        }
        ((ShadowActivityGroup) Shadow.extract(host)).setCurrentActivity(c.get());
        return true;
    }

    /** The controller of the screen that a TabActivity's shown tab holds (stopped and restarted with it), or null. */
    private ActivityController<? extends Activity> shownTab(Activity host) {
        Map<String, ActivityController<? extends Activity>> children = tabs.get(host);
        if (children == null) return null;
        // Null when the selected tab has no screen yet or another screen shows. Entries exist only
        // for TabActivities, since only showTab adds them, so the cast holds.
        ActivityController<? extends Activity> c = children.get(((TabActivity) host).getTabHost().getCurrentTabTag());
        return c != null && c.get() == tabScreen((TabActivity) host) ? c : null;
    }

    /** The screen in the shown tab of a TabActivity, or null. */
    public Activity tabScreen(TabActivity host) {
        return host.getCurrentActivity();
    }

    private String tagOf(TabActivity host, Activity child) {
        // Reverse lookup by identity; a screen that is no child of host fails the test.
        for (Map.Entry<String, ActivityController<? extends Activity>> e : tabs.get(host).entrySet()) {
            if (e.getValue().get() == child) return e.getKey();
        }
        throw new AssertionError(child);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // A component naming a class that is not an Activity throws a ClassCastException from
            // asSubclass.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void closeTabs(Activity host) {
        Map<String, ActivityController<? extends Activity>> children = tabs.remove(host);
        if (children == null) return;
        for (ActivityController<? extends Activity> c : children.values()) {
            // Tab screens already destroyed are skipped, so none is destroyed twice.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    /** Closes finished screens; a finished screen started for a result hands it to the one below. */
    private boolean closeFinished() {
        boolean any = false;
        List<Screen> keep = new ArrayList<>();
        Screen top = screens.peek();
        // Iterates a copy from the front down; keep collects the unfinished screens in
        // front-to-back order.
        for (Screen s : new ArrayList<>(screens)) {
            Activity a = s.controller.get();
            if (!a.isFinishing()) {
                keep.add(s);
                continue;
            }
            any = true;
            Screen caller = null;
            List<Screen> all = new ArrayList<>(screens);
            int at = all.indexOf(s);
            // The caller is the screen directly below in the stack, even one that is finishing
            // too; it gets the result before its own turn destroys it.
            if (at + 1 < all.size()) caller = all.get(at + 1);
            closeTabs(a);
            // The finished screen's tab screens close first, then the screen itself.
            s.controller.pause().stop().destroy();
            // A negative request code hands nothing back. Otherwise the caller receives the
            // finished screen's own start intent with the result code and data read from its
            // shadow.
            if (s.requestCode >= 0 && caller != null) {
                ShadowActivity sa = shadowOf(a);
                shadowOf(caller.controller.get()).receiveResult(s.intent, sa.getResultCode(), sa.getResultIntent());
            }
        }
        if (!any) return false;
        screens.clear();
        // Pushing keep from last to first restores front-to-back order. Example: keep [C, A]
        // pushes A then C, leaving C in front.
        for (int i = keep.size() - 1; i >= 0; i--) screens.push(keep.get(i));
        Screen now = screens.peek();
        // Only when the front changed do the new front and its shown tab restart and resume. A
        // finish below the front changes nothing visible.
        if (now != null && now != top) {
            now.controller.restart().resume();
            ActivityController<? extends Activity> tab = shownTab(now.controller.get());
            if (tab != null) tab.restart().resume();
            print(describe());
        }
        return true;
    }

    /**
     * Puts a printed QR code with that text before the device's camera: an image file of it, which the camera
     * stand-ins show (README); clearCamera() takes it away.
     */
    public static void holdBeforeCamera(String text) {
        try {
            // The QR code is 240 by 240 modules' pixels with its text encoded as UTF-8.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                // Set modules become black (0) and the rest white.
                for (int x = 0; x < m.getWidth(); x++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
            File f = File.createTempFile("code", ".png");
            // The temp file is removed when the JVM exits, not when clearCamera runs.
            f.deleteOnExit();
            ImageIO.write(image, "png", f);
            // A system property is JVM-wide, so the code stays in place for every later test until
            // clearCamera.
            System.setProperty(CameraManager.IMAGE_PROPERTY, f.getPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void clearCamera() {
        System.clearProperty(CameraManager.IMAGE_PROPERTY);
    }

    /**
     * Ends what outlives a test in this JVM but not the app's process on a device: the open databases (the
     * preferences store FileDbo, the user's AppDatabase, the card DatabaseHelper) are released, so that the next
     * test's app opens its own; FileProvider forgets the storage folders of this test.
     */
    public static void endProcess() {
        // These databases are singletons kept in static state, which a test's end would not
        // otherwise release.
        FileDbo.obtainInstance(app()).release(app());
        AppDatabase.getInstance(app()).releaseInstance(app());
        DatabaseHelper.getInstance(app()).close(app());
        try {
            // FileProvider's static cache is read by reflection and emptied.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * ARouter keeps the app of its first init for the JVM (a later app's init does nothing), and its navigation
     * without a context starts screens from that app: it is initialised again with this test's app.
     */
    private static void initRouter() {
        try {
            // Both router classes keep a static hasInit flag. Resetting each by reflection lets
            // the init below take this test's app.
            for (String router : new String[]{"ARouter", "_ARouter"}) {
                Field hasInit = Class.forName("com.alibaba.android.arouter.launcher." + router).getDeclaredField("hasInit");
                hasInit.setAccessible(true);
                hasInit.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ARouter.init(app());
    }

    /**
     * Does what a device does with the services the app started and stopped so far (Robolectric runs none): a
     * started service is created once and given each start command, a stopped one is destroyed.
     */
    public AppUser runServices() {
        // Repeats until a pass finds no start or stop, since a service started here may start or
        // stop others during idle.
        boolean any = true;
        while (any) {
            any = false;
            Intent i;
            while ((i = shadowOf(app()).getNextStartedService()) != null) {
                Class<? extends Service> type = serviceClass(i);
                ServiceController<? extends Service> c = services.get(type);
                // One controller per class: a second start of a running service only gets another
                // start command.
                if (c == null) {
                    c = Robolectric.buildService(type, i).create();
                    services.put(type, c);
                }
                // withIntent gives the service the intent of this start; the flags are 0.
                c.withIntent(i).startCommand(0, ++startId);
                any = true;
            }
            while ((i = shadowOf(app()).getNextStoppedService()) != null) {
                // A stop for a service never run here is only consumed.
                ServiceController<? extends Service> c = services.remove(serviceClass(i));
                if (c != null) c.destroy();
                any = true;
            }
            idle();
        }
        return this;
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app's queued background tasks (AsyncTask's serial queue, shared by every test in this JVM) run out
     * while their screens still stand, as on a device before its process ends: a task left waiting for an answer
     * that its closed screen cancelled would hold the queue for the next tests.
     */
    private void drainAsyncTasks() {
        boolean[] done = {false};
        // A marker task queued behind everything already in AsyncTask's serial queue; once it
        // runs, the tasks before it are done.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                done[0] = true;
                return null;
            }
        }.execute();
        long end = System.currentTimeMillis() + 10000;
        // Idles between checks so tasks waiting on the main looper can finish. After 10 s it gives
        // up without failing.
        while (!done[0] && System.currentTimeMillis() < end) {
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the app's RxJava work end while its screens still stand, as on a device before its process ends: a load
     * started by the last step (a list reloaded for a pushed message) would otherwise run on into the next test, on
     * the database that this test's end closes.
     */
    private void drainRxWork() {
        int quiet = 0;
        long end = System.currentTimeMillis() + 10000;
        // Three checks in a row, 20 ms apart, must find no RxJava action running, since one that
        // ends may schedule another. After 10 s it gives up without failing.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            idle();
            quiet = rxWorkRunning.get() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Answers the newest request with that action to a screen outside the app (the system's picker or camera),
     * as that screen does when the user is done with it.
     */
    public AppUser answerOutside(String action, int resultCode, Intent data) {
        // Searches newest first and removes the request it answers, so a second call answers the
        // earlier one.
        for (int i = outside.size() - 1; i >= 0; i--) {
            if (action.equals(outside.get(i).getAction())) {
                shadowOf(front()).receiveResult(outside.remove(i), resultCode, data);
                idle();
                return this;
            }
        }
        throw new AssertionError("nothing asked for " + action);
    }

    /** Logs out from 我的 → 设置 as a user does, and lets the push connection end (its service stops with it). */
    public AppUser logOut() {
        // Captured before logging out, so the waits below watch this connection even if the
        // connector later holds another.
        ListenterClient push = SocketConnector.getInstance().getSocketClient();
        openTab(R.id.main_tab_me);
        tap("设置").front(SettingMoreActivity.class);
        tap(R.id.logout_layout);
        // Confirms by tapping whatever text the latest dialog's positive button shows.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        front(SignInActivity.class);
        runServices();
        // A null connection, one never made, counts as closed.
        waitFor("the push connection to close", () -> push == null || push.isClosed());
        // what the signed-out user's work still stores ends before the next sign-in opens its own database
        waitForPushedWork();
        drainAsyncTasks();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return runServices(); // the closed connection found no user and stopped the push service again
    }

    /**
     * Waits until the push login is answered and what it told of (what came while signed out) is stored: the app's
     * stored messages make its open lists load again, which a tap on a row must not meet halfway.
     */
    public AppUser waitForPushLogin() {
        waitFor("the push login answered", () -> {
            ListenterClient push = SocketConnector.getInstance().getSocketClient();
            // The login counts as answered once a connection exists and its getValue is non-null.
            return push != null && push.getValue() != null;
        });
        return waitForPushedWork();
    }

    /** Waits until what the push connection brought so far is stored (the app's message worker is idle). */
    public AppUser waitForPushedWork() {
        boolean[] drained = {false};
        // A marker task given to the message worker; the wait below ends once the marker's load
        // has run.
        Analytics.getInstance().runTask(new Task() {
            public boolean load() {
                drained[0] = true;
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
        return waitFor("the pushed work to be stored", () -> drained[0]);
    }

    /** Closes every screen and service (end of a run). */
    public void quit() {
        // Background work is drained before any service or screen is closed, since that work may
        // still use them.
        drainAsyncTasks();
        drainRxWork();
        if (!services.isEmpty()) {
            // The push connection closes on a thread of its own, and what it brought is stored on another: both end
            // here, as the process would end them, before the next test's app starts.
            ListenterClient push = SocketConnector.getInstance().getSocketClient();
            for (ServiceController<? extends Service> c : services.values()) c.destroy();
            waitForPushedWork();
            // a connection still being made when the service ended is ended as the process would end it
            for (ListenterClient c : new ListenterClient[]{push, SocketConnector.getInstance().getSocketClient()}) {
                if (c != null && !c.isClosed()) {
                    c.setStopCallErrorReConnect(true);
                    c.closeConnection(1000, "进程结束");
                }
            }
            // As in logOut, a null connection counts as ended.
            waitFor("the push connection to end", () -> push == null || push.isClosed());
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        services.clear();
        // Pops from the front down. Tab screens close first, then the screen unless already
        // destroyed, as one finished in closeFinished would be.
        while (!screens.isEmpty()) {
            Screen s = screens.pop();
            closeTabs(s.controller.get());
            if (!s.controller.get().isDestroyed()) s.controller.pause().stop().destroy();
        }
        // A final idle runs what the destroyed screens posted to the main looper.
        idle();
    }

    // ---------------------------------------------------------------- shared steps

    /** The seed's district of the test accounts. */
    public static final String AREA = "江苏省/南京市/玄武区";

    /**
     * Signs in from the sign-in screen as a user does: the area (SelectAreaActivity through ARouter), the account,
     * the password, the role (picked on the wheel where the mobile has several accounts), then 登录. Returns when
     * sign-in has moved on (guide or main screen).
     */
    public AppUser signIn(String area, String account, String password, String role) {
        // Fails unless the sign-in screen is in front within the timeout.
        front(SignInActivity.class);
        pickArea(area);
        type(R.id.uname, account);
        type(R.id.pword, password);
        pickRole(role);
        print(describe() + "  <- 登录");
        tap(R.id.submit);
        // Sign-in may take the user to either screen, so both end the wait.
        return waitFor("the guide or the main screen", () -> front() instanceof NavigateActivity || front() instanceof MainActivity);
    }

    public AppUser pickArea(String area) {
        tap(R.id.ll_select_area);
        front(SelectAreaActivity.class);
        // Each level of the slash-separated area is one tap. The wait comes first because the list
        // reloads after each pick.
        for (String name : area.split("/")) {
            waitFor("\"" + name + "\"", () -> shows(name));
            print("   " + String.join(" | ", texts()) + "  <- " + name);
            tap(name);
        }
        // Expects SelectAreaActivity to close after the last level and hand back to the sign-in
        // screen.
        front(SignInActivity.class);
        return this;
    }

    /** Taps the role row; with several accounts on the mobile, turns the wheel to the role and confirms. */
    public AppUser pickRole(String role) {
        // The role tap can end three ways: a wheel pop-up, a role filled in directly, or a new
        // toast. The toast count is taken before the tap so an old toast does not count.
        int before = ShadowToast.shownToastCount();
        TextView chosen = (TextView) front().findViewById(R.id.tv_selected_role);
        tap(R.id.ll_select_role);
        waitFor("the role", () -> wheel() != null || chosen.getText().length() > 0 || ShadowToast.shownToastCount() > before);
        if (wheel() != null) chooseOnWheel(role);
        return this;
    }

    /** Turns the wheel of the open pop-up to the row that shows that text (the current row if empty) and confirms. */
    public AppUser chooseOnWheel(String text) {
        WheelView wheel = wheel();
        if (wheel == null) throw new AssertionError("no wheel shown");
        // The current row stays chosen when text is empty or no row matches. Matching uses
        // contains, and the last match wins. Example: rows "A" and "AB" with text "A" choose row
        // 1.
        int want = wheel.getCurrentItem();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
            rows.add(String.valueOf(wheel.getAdapter().getItem(i)));
            if (!text.isEmpty() && rows.get(i).contains(text)) want = i;
        }
        print("   wheel: " + String.join(" | ", rows) + "  <- " + rows.get(want));
        // The difference in rows becomes the drag. Example: current 0 and want 2 drag two rows
        // with the finger moving up.
        scrollWheel(want - wheel.getCurrentItem());
        return tap("确定");
    }

    public boolean wheelShown() {
        return wheel() != null;
    }

    /** On first use: pages through the guide (swipes) and taps 立即体验. */
    public AppUser throughGuide() {
        if (!(front() instanceof NavigateActivity)) return this;
        ViewPager pager = (ViewPager) front().findViewById(R.id.view_pager);
        // Pages on until 立即体验 shows or the last page is reached. setCurrentItem without smooth
        // scrolling switches the page at once.
        while (!shows("立即体验") && pager.getCurrentItem() + 1 < pager.getAdapter().getCount()) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            idle();
            print("   guide page " + (pager.getCurrentItem() + 1) + ": " + String.join(" | ", texts()));
        }
        tap("立即体验");
        front(MainActivity.class);
        return this;
    }

    /** Taps each tab of the main screen and prints the screen it shows. */
    public AppUser visitTabs() {
        for (int id : TABS) openTab(id);
        return this;
    }

    /** Taps that tab of the main screen and returns the screen the tab shows. */
    public Activity openTab(int id) {
        MainActivity main = front(MainActivity.class);
        // The tab's label is read before the tap, for the wait message and the printout.
        String label = ((TextView) main.findViewById(id)).getText().toString();
        tap(id);
        // Waits until a tab screen exists and the host's current tab index equals the tab's place
        // in TABS, so TABS must list the tabs in their order on screen.
        waitFor("tab " + label, () -> tabScreen(main) != null && main.getTabHost().getCurrentTab() == indexOf(id));
        print("-- tab " + label + ": " + name(tabScreen(main)) + "\n   " + String.join(" | ", texts()));
        return tabScreen(main);
    }

    private static int indexOf(int tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i] == tab) return i;
        }
        // An id not in TABS gives -1, so openTab's wait never holds and times out.
        return -1;
    }

    public static final int[] TABS = {R.id.main_tab_zy, R.id.main_tab_edu_app, R.id.main_tab_chat, R.id.main_tab_me};

    public boolean shows(String text) {
        for (View root : roots()) {
            if (find(root, text) != null) return true;
        }
        return false;
    }

    /** Waits until that text shows, letting the views scroll on as a device's drawn frames would (a pager's page). */
    public AppUser waitForText(String text) {
        return waitFor("\"" + text + "\"", () -> {
            // computeScroll on every view advances scrolls that would otherwise move only when a
            // frame is drawn, such as a pager settling on a page.
            for (View root : roots()) scrollOn(root);
            return shows(text);
        });
    }

    private static void scrollOn(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollOn(((ViewGroup) v).getChildAt(i));
        }
    }

    private WheelView wheel() {
        PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
        // Only the latest pop-up window is checked, and only while it is showing.
        if (pop == null || !pop.isShowing()) return null;
        View w = pop.getContentView().findViewById(R.id.wheel);
        // Null unless the showing pop-up holds a WheelView with the id wheel.
        return w instanceof WheelView ? (WheelView) w : null;
    }

    // ---------------------------------------------------------------- what the user sees

    /** The open pop-ups and dialogs of the front screen, then its window. */
    private List<View> roots() {
        // The order of roots is the order of search: tap, find and texts try the pop-up, then
        // dialogs newest first, then the tab screen, then the front window.
        List<View> roots = new ArrayList<>();
        PopupWindow pop = shadowOf(app()).getLatestPopupWindow();
        if (pop != null && pop.isShowing()) roots.add(pop.getContentView());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            // Dialogs left open by a screen now covered are skipped, so a text in them cannot be
            // tapped through the front screen.
            if (d.isShowing() && d.getWindow() != null && ofFront(d)) roots.add(d.getWindow().getDecorView());
        }
        if (front() instanceof TabActivity && tabScreen((TabActivity) front()) != null) {
            roots.add(tabScreen((TabActivity) front()).getWindow().getDecorView());
        }
        if (front() != null) roots.add(front().getWindow().getDecorView());
        return roots;
    }

    /** A dialog over the screen that was in front when it showed: one left open by a screen below is covered. */
    private boolean ofFront(Dialog d) {
        // A dialog noted while no screen was open has a null owner and counts for any front
        // screen.
        return dialogOwners.get(d) == null || dialogOwners.get(d) == front();
    }

    private void noteDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a dialog's first sighting sets its owner, so a later change of front screen
            // does not move it.
            if (!dialogOwners.containsKey(d)) dialogOwners.put(d, front());
        }
    }

    /** Shown, and not a page of a ViewPager scrolled away. */
    private static boolean visible(View v) {
        if (!v.isShown()) return false;
        if (v.getParent() instanceof ViewPager) {
            ViewPager p = (ViewPager) v.getParent();
            // A pager page counts only while its left edge equals the pager's scroll, that is,
            // while it is the page in view. Example: width 1080 scrolled to 1080 shows the page
            // whose left is 1080. An unmeasured pager, width 0, shows every page.
            return p.getWidth() == 0 || v.getLeft() == p.getScrollX();
        }
        return true;
    }

    private static View find(View v, String text) {
        if (!visible(v)) return null;
        // Text is trimmed and compared exactly. A clickable view without text also matches by its
        // content description.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v.isClickable() && v.getContentDescription() != null && text.equals(v.getContentDescription().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Every text shown, in layout order (buttons and tabs in brackets). */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : roots()) texts(root, out);
        return out;
    }

    private static void texts(View v, List<String> out) {
        if (!visible(v)) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim();
            // An empty field shows its hint between underscores, for example "_name_". A non-empty
            // password field shows as ***. Clickable views and Buttons are bracketed.
            if (s.isEmpty() && t.getHint() != null) s = "_" + t.getHint() + "_";
            else if (t.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) s = "***";
            if (!s.isEmpty()) out.add(t.isClickable() || t instanceof android.widget.Button ? "[" + s + "]" : s);
        } else if (v.isClickable() && v.getContentDescription() != null) {
            out.add("[" + v.getContentDescription() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** The front screen: its class, title and texts. */
    public String describe() {
        Activity a = front();
        if (a == null) return "(no screen)";
        StringBuilder b = new StringBuilder("== ").append(name(a));
        // The title is quoted after the class name, and a tab host adds its current tab's tag and
        // screen.
        if (a.getTitle() != null) b.append("  \"").append(a.getTitle()).append('"');
        if (a instanceof TabActivity && tabScreen((TabActivity) a) != null) {
            b.append("  tab ").append(((TabActivity) a).getTabHost().getCurrentTabTag()).append(": ")
                    .append(name(tabScreen((TabActivity) a)));
        }
        b.append("\n   ").append(String.join(" | ", texts()));
        return b.toString();
    }

    private static String name(Activity a) {
        return a == null ? "(none)" : a.getClass().getSimpleName();
    }

    public void print(String s) {
        // With no log given, nothing is printed.
        if (log != null) log.println(s);
    }
}
