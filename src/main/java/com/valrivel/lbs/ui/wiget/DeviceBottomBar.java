/*
 * Bottom navigation bar for one student record. The constructor picks a layout by card type,
 * inflates it into the bar and attaches the same click listener to four items: track, attendance,
 * push history and settings. The listener maps the clicked view id to an activity Intent and
 * starts it through the stored context. It passes the student under the key "student", or a web
 * URL for attendance. Both layouts must contain all four ids, or findViewById returns null and the
 * listener call throws.
 */
package com.valrivel.lbs.ui.wiget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.util.TeachingManagerUtil;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.ui.activity.GDTracksActivity;
import com.valrivel.lbs.ui.activity.PushHistoryActivity;
import com.valrivel.lbs.ui.activity.SettingMoreActivity;

public class DeviceBottomBar extends LinearLayout {

    private static final String TAG = "BottomBar";
    private Context context;

    private PingAnTongUserTable student;

    public DeviceBottomBar(Context context, PingAnTongUserTable student) {
        super(context);
        this.context = context;
        this.student = student;

        View view = null;
        // A card type of 1 selects the doulian layout. Type 0 and every other value fall to
        // beidou.
        if (1 == student.getCardtype()) {
            // Because this is passed as the root, inflate attaches the layout to the bar and
            // returns the bar itself, so the lookups below search the bar.
            view = LayoutInflater.from(context).inflate(R.layout.doulian, this);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.beidou, this);
        }
        view.findViewById(R.id.nav_track).setOnClickListener(clickListener);
        view.findViewById(R.id.nav_attendance).setOnClickListener(clickListener);
        view.findViewById(R.id.nav_pushhistory).setOnClickListener(clickListener);
        view.findViewById(R.id.nav_settings).setOnClickListener(clickListener);

    }

    /**
     * The field initializer runs after super() and before the constructor body, so the listener is
     * already set when the constructor attaches it.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent it = null;
            // Track, push history and attendance break out to the shared startActivity below.
            // Settings starts its own Intent and returns, and unknown ids only log and return, so
            // startActivity is never reached with a null Intent.
            switch (v.getId()) {
                case R.id.nav_track:
                    it = new Intent();
                    Bundle bundle = new Bundle(); //创建Bundle对象
                    bundle.putSerializable("student", student);
                    it.setClass(context, GDTracksActivity.class);
                    it.putExtras(bundle);
                    break;

                case R.id.nav_pushhistory:
                    it = new Intent(context, PushHistoryActivity.class);
                    it.putExtra("student", student);
                    break;
                case R.id.nav_attendance:
                    it = new Intent(context, UXinPublicWebActivity.class);
                    // Attendance passes no student, only a page URL built by requestUrl with the
                    // argument 4 and no extra data.
                    it.putExtra("url",
                            TeachingManagerUtil.requestUrl(context, 4, null));
                    break;
                case R.id.nav_settings:
                    Bundle bundle2 = new Bundle(); //创建Bundle对象
                    bundle2.putSerializable("student", student);
                    Intent settingIntent = new Intent(context, SettingMoreActivity.class);
                    settingIntent.putExtras(bundle2);
                    context.startActivity(settingIntent);
                    return;
                default:
                    Log.e(TAG, "not support: " + v);
                    return;
            }
            context.startActivity(it);
        }
    };
}
