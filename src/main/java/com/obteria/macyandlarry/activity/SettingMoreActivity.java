/*
 * Builds the settings screen: a title and back button, then click handlers for reminders, SMS
 * settings (teachers only), password change, about, cache clearing and logout. onCreate loads the
 * current User from ProcessUtil before initViews, because several handlers and loadRelationFriends
 * read it. Linked accounts are parsed from JSON returned by AttachmentOpener and grouped by
 * FriendGrouper. The role-switch row appears only when more than one grouped account remains, and
 * picking a different account from the popup starts RoleSwitchActivity with that Friend. Logout
 * runs through LogoutTask, which clears stored link data and then calls ActivityStackManager.
 * Between onStart and onStop the activity is registered on EventBus and reacts to OpenPageEvent.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.ActivityStackManager;
import com.obteria.macyandlarry.business.FriendGrouper;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.RelationAcountPop;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页设置更多页面
 */
public class SettingMoreActivity extends BaseActivity {
    /**
     * Set in onCreate before initViews. Most handlers and the logout cleanup read it.
     */
    User user;
    LayoutInflater inflater;
    TitleBarMenu activityLauncher;
    /**
     * Grouped linked accounts. Popup positions index into this list, and it stays null if the
     * first parse fails.
     */
    private List<Friend> friends;

    /**
     * equals is called on the friend's ID, so that ID must be non-null.
     */
    private boolean isCurrentUser(Friend f) {
        return f.getUserId().equals(user.getUserId());
    }

    @SuppressLint("NewApi")
    private void initViews() {
        TextView titleName = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        String titleNameStr = this.getResources().getString(R.string.settings_hint);
        titleName.setText(titleNameStr);
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (backBtn != null) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // 加载帐号
        if (loadRelationFriends()) {
            View v = findViewById(R.id.role_switch_layout);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRoleSwitchPopup();
                }
            });
        }

        // 提醒设置
        findViewById(R.id.remind_set_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingMoreActivity.this, RemindSettingActivity.class));
            }
        });

        // 教师短信设置
        if (user.isTeacher()) {
            findViewById(R.id.rl_sms_set).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_sms_set).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openActivity(SMSSettingActivity.class);
                }
            });
            findViewById(R.id.line_below_msg_set).setVisibility(View.VISIBLE);
        }

        // 修改密码
        findViewById(R.id.rl_modify_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserSessionManager(getActivity(), 4113).open();
            }
        });

        // 关于
        findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingMoreActivity.this, AboutActivity.class));
            }
        });

        // 清除缓存
        final ImageLoader imageLoader = ImageLoader.getInstance();
        findViewById(R.id.clear_cache_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingMoreActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage("要清除图片和声音文件吗？")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only ImageLoader's disk cache is cleared here, together with
                                // CacheManager's resources. ImageLoader's memory cache is left as
                                // it is.
                                imageLoader.clearDiskCache();
                                CacheManager.clearCacheResources();
                            }
                        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        });
        findViewById(R.id.logout_layout).setOnClickListener(new View.OnClickListener() { // 退出帐号
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingMoreActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle(R.string.alert_dialog_title)
                        .setMessage(R.string.exit_account_tip).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout starts only after the user confirms, and cancelling does
                                // nothing.
                                new LogoutTask().execute(new Void[0]);
                            }
                        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        });
    }

    /** 获取关联帐号信息 */
    private boolean loadRelationFriends() {
        // The stored JSON is looked up by the user's mobile and register name.
        String friendJson = AttachmentOpener.getRelationAccountInfo(this, user.getMobile(), user.getRegisterName());
        TypeToken<List<Friend>> typeToken = new TypeToken<List<Friend>>() {
        };
        // Only DataParseError is caught. When it is thrown, friends keeps its previous value,
        // which is null on the first call.
        try {
            List<Friend> friendsTemp = new ArrayList<Friend>();
            for (Friend data : GsonUtil.fromJson(friendJson, typeToken)) {
                friendsTemp.add(data);
            }
            friends = new FriendGrouper().group(friendsTemp);
        } catch (DataParseError e) {
            e.printStackTrace();
        }
        // One grouped account gives false and the role-switch row stays hidden. Two or more give
        // true.
        return (friends != null && friends.size() > 1);
    }

    private void showRoleSwitchPopup() {
        final RelationAcountPop popup = new RelationAcountPop();
        popup.setConfimListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The popup puts the chosen Integer position in the tag. It indexes the same
                // friends list passed to showActionWindow.
                int pos = (Integer) v.getTag();
                Friend friend = friends.get(pos);
                // Picking the account already in use only closes the popup.
                if (isCurrentUser(friend))
                    return;
                Intent it = new Intent(SettingMoreActivity.this, RoleSwitchActivity.class);
                Bundle bundle = new Bundle();
                // An empty password is filled from the current user. This changes the Friend
                // object held in friends before it is serialized into the intent.
                if (TextUtils.isEmpty(friend.getPwd())) {
                    friend.setPwd(user.getPassword());
                }
                bundle.putSerializable("swith_role", friend);
                it.putExtras(bundle);
                startActivity(it);
            }
        });
        popup.showActionWindow(findViewById(R.id.layout_settting_more), getActivity(), friends);
    }

    /**
     * A raw FixedAsyncTask. doInBackground and onPostExecute forward to the typed helpers and cast
     * the Object values between them.
     */
    private class LogoutTask extends FixedAsyncTask {

        @Override
        protected void onPreExecute() {
        }

        protected Boolean doLogout(Void... params) {
            return true;
        }

        protected void onLogoutFinished(Boolean result) {
            MobclickAgent.onProfileSignOff(); // 友盟统计中注销当前用户
            // Three preference keys are emptied: the base key, and the same key suffixed with the
            // register name and with the mobile. The suffixed ones are skipped when user is null.
            PreferencesUtils.putString(getActivity(), "relation_account_info", ""); // 清空关联帐号信息数据
            if (user != null) {
                PreferencesUtils.putString(getActivity(), "relation_account_info" + user.getRegisterName(), "");
                PreferencesUtils.putString(getActivity(), "relation_account_info" + user.getMobile(), ""); // 清空关联帐号信息数据
            }
            // Runs last, after the stored link data is cleared.
            ActivityStackManager.getInstance().logout(getActivity());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doLogout((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doLogout returns true, so this cast never sees null.
            onLogoutFinished((Boolean) result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        setContentView(R.layout.act_setting_more);

        // Must come before initViews, which reads user through several paths.
        this.user = ProcessUtil.getUser(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by EventBus for each OpenPageEvent. The loading indicator is dismissed first. A web
     * page opens only when the event succeeded and carries data. Otherwise a non-empty message is
     * shown, and with neither nothing else happens.
     */
    public void onEvent(OpenPageEvent event) {
        dismissLoading();
        if (event.success && event.data != null) {
            openActivityWithData(UXinPublicWebActivity.class, event.data);
        } else if (!TextUtils.isEmpty(event.message)) {
            showMessage(event.message);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events are delivered only while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
