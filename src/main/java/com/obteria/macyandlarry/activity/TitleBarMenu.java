/*
 * Builds an end-aligned popup menu under an anchor view whose four items each start a screen.
 * show() adds the items and sends a click to open(). open() maps the item id to a target activity
 * and passes that id as message_type along with the item title. The extras given to the
 * constructor go into every launch except the scan screen.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.obteria.macyandlarry.activity.homework.HWSendActivity;
import com.obteria.macyandlarry.activity.notice.NoticeSendActivity;
import com.obteria.macyandlarry.activity.notice.PerformSendActivity;
import com.obteria.macyandlarry.activity.qrcode.ZbarActivity;

/**
 * 标题栏右上角的快捷菜单：发作业、发通知、日常表现、扫一扫
 */
public class TitleBarMenu {

    private final Activity activity;
    private final Bundle extras;

    /**
     * @param extras 附加到每个打开页面的参数，可为 null
     */
    public TitleBarMenu(Activity activity, Bundle extras) {
        this.activity = activity;
        this.extras = extras;
    }

    public void show(View anchor) {
        PopupMenu menu = new PopupMenu(activity, anchor, Gravity.END);
        Menu items = menu.getMenu();
        // The item id doubles as the message type that open() reads; the fourth argument sets the
        // display order, top to bottom.
        items.add(0, 9, 0, "发作业");
        items.add(0, 10, 1, "发通知");
        items.add(0, 4, 2, "日常表现");
        items.add(0, 0, 3, "扫一扫");
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The visible item text becomes the title extra of the opened screen.
                open(item.getItemId(), item.getTitle().toString());
                return true;
            }
        });
        menu.show();
    }

    /** @param messageType 9 作业、10 通知、4 日常表现，0 扫码 */
    private void open(int messageType, String title) {
        Intent intent;
        if (messageType == 9) {
            intent = new Intent(activity, HWSendActivity.class);
        } else if (messageType == 10) {
            intent = new Intent(activity, NoticeSendActivity.class);
        } else if (messageType == 4) {
            intent = new Intent(activity, PerformSendActivity.class);
        } else {
            activity.startActivity(new Intent(activity, ZbarActivity.class));
            return;
        }
        // Extras go in first, so the message_type and title put afterwards override any keys of
        // the same name in them.
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent.putExtra("message_type", messageType).putExtra("title", title));
    }

    /**
     * 菜单打开的页面都不返回结果（扫码结果由扫码页自行展示），宿主转来的结果无需处理
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
