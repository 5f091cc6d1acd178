/*
 * Bottom navigation bar for one student record that always inflates the peiqi layout. It attaches
 * one shared listener to four items: track, attendance, settings and chat. The listener builds an
 * Intent for the chosen screen and starts it through the stored context. Track, settings and chat
 * carry the student under the key "student", and attendance carries a web URL. The student is
 * fixed at construction and reused for every click.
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
import com.valrivel.lbs.ui.activity.ChatToChildDetailActivity;
import com.valrivel.lbs.ui.activity.GDTracksActivity;
import com.valrivel.lbs.ui.activity.PeiQiSettingMoreActivity;

public class PeiQiBottomBar extends LinearLayout {

    private static final String TAG = "BottomBar";
    private Context context;

    private PingAnTongUserTable student;

    public PeiQiBottomBar(Context context, PingAnTongUserTable student) {
        super(context);
        this.context = context;
        this.student = student;
        // Passing this as the root attaches the layout to the bar and returns the bar, so the four
        // lookups search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.peiqi, this);
        view.findViewById(R.id.nav_track).setOnClickListener(clickListener);
        view.findViewById(R.id.nav_attendance).setOnClickListener(clickListener);
        view.findViewById(R.id.nav_settings).setOnClickListener(clickListener);
        view.findViewById(R.id.nav_chat).setOnClickListener(clickListener);

    }

    /**
     * This initializer runs before the constructor body, which is why clickListener is non-null
     * when the constructor attaches it.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent it = null;
            // Settings starts its Intent itself and returns. The default branch only logs and
            // returns. Track, attendance and chat break to the single startActivity at the end.
            switch (v.getId()) {
                case R.id.nav_track:
                    // Logs whether the track item is clickable each time it is tapped, before the
                    // Intent is built.
                    Log.d("v.isClickable()", "" + v.isClickable());
                    it = new Intent();
                    Bundle bundle = new Bundle(); //创建Bundle对象
                    bundle.putSerializable("student", student);
                    it.setClass(context, GDTracksActivity.class);
                    it.putExtras(bundle);
                    break;

                case R.id.nav_attendance:
                    it = new Intent(context, UXinPublicWebActivity.class);
                    it.putExtra("url",
                            TeachingManagerUtil.requestUrl(context, 4, null));
                    break;
                case R.id.nav_settings:
                    Bundle bundle2 = new Bundle(); //创建Bundle对象
                    bundle2.putSerializable("student", student);
                    // Settings here opens PeiQiSettingMoreActivity, not the settings screen used
                    // by the other bar, and still passes the student in a Bundle.
                    Intent settingIntent = new Intent(context, PeiQiSettingMoreActivity.class);
                    settingIntent.putExtras(bundle2);
                    context.startActivity(settingIntent);
                    return;
                case R.id.nav_chat:
                    it = new Intent(context, ChatToChildDetailActivity.class);
                    // Chat passes the student directly with putExtra rather than through a Bundle,
                    // under the same "student" key.
                    it.putExtra("student", student);
                    break;
                default:
                    Log.e(TAG, "not support: " + v);
                    return;
            }
            context.startActivity(it);
        }
    };
}
