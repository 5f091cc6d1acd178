package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.widget.ListView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.AppUser;
import com.obteria.macyandlarry.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** 我的 → 我的收藏, from the launcher as a teacher goes, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private TestServer server;
    private AppUser user;

    @Before
    public void setUp() throws Exception {
        AppUser.endProcess(); // what an earlier test class left open (the stored Domain of its server)
        server = TestServer.start();
        user = AppUser.launch(null);
        user.signIn(AppUser.AREA, "zhangming", "123456", "").throughGuide();
        user.openTab(R.id.main_tab_me);
        user.tap("我的收藏").front(FavoritesActivity.class);
    }

    @After
    public void tearDown() {
        user.quit();
        server.stop();
        AppUser.endProcess();
    }

    private int rows() {
        return ((ListView) user.front().findViewById(R.id.list_view)).getAdapter().getCount();
    }

    @Test
    public void theOnlineFavouritesPageInOpenAndAreDeleted() {
        user.waitFor("the local favourites", () -> user.shows("暂无收藏"));
        user.tap("在线收藏");
        user.waitFor("the first page", () -> rows() == 10 && user.shows("班会课：学会感恩"));
        user.dragUp(R.id.list_view);
        user.waitFor("the second page", () -> rows() == 12);
        user.dragUp(R.id.list_view);
        assertEquals(12, rows());

        user.scrollTo("三年级作文指导：写一处景物").tap("三年级作文指导：写一处景物");
        RecommendDetail page = user.front(RecommendDetail.class);
        assertEquals(server.server.base() + "/res/R2008.html?areacode=320102",
                shadowOf(page.getWebView()).getLastLoadedUrl());
        user.tap(R.id.image_btn_left).front(FavoritesActivity.class);

        user.longPress("三年级作文指导：写一处景物");
        user.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("删除成功", user.waitForMessage());
        assertEquals(11, rows());
        assertFalse(user.shows("三年级作文指导：写一处景物"));
    }
}
