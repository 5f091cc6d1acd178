/*
 * Builds a profile screen whose entries each log a click with TrackingReporter and then open
 * another screen, mostly a web page whose URL joins a base URL from the cached Domain with a path
 * from string resources. On each resume it shows the stored user's avatar, name and masked mobile
 * number, and fetches SSO auth info to fill the school and class labels. A contact sync with a
 * blocking progress dialog runs when a sync-pending preference is set, when a ResetContactsEvent
 * arrives, or when a school or class selector returns a selection. A successful sync requests
 * fresh auth info and posts it as an SsoInfoEvent, which onEvent uses to update the labels and
 * close the dialog.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.TrackingReporter;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.ContactsSyncManager;
import com.obteria.macyandlarry.business.PushManager;
import com.obteria.macyandlarry.business.event.ResetContactsEvent;
import com.obteria.macyandlarry.business.event.SsoInfoEvent;
import com.obteria.macyandlarry.business.network.CourseLinkBuilder;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.register.activity.SelectCityActivity;
import com.valrivel.register.activity.SelectClassActivity;
import com.valrivel.register.cache.DomainCache;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingActivity extends BaseActivity {

    /**
     * Set to this in onCreate before initViews, because the click listeners and error callbacks
     * use it.
     */
    private Context      context;
    private ImageView    headerImageView;
    private ImageLoader  imageLoader;
    private User         currentUser;
    /**
     * Set true in onActivityResult after a selection comes back. refreshSsoInfo reads it to choose
     * refresh over fetch and clears it.
     */
    private boolean      refreshPending = false;
    /**
     * Latest auth info from refreshSsoInfo or onEvent. It stays null until the first response, and
     * openSelector reads it to decide which selector to open.
     */
    private SSOAuthInfo  ssoAuthInfo;
    /**
     * Found in initViews. The SSO callbacks write to them, so initViews must run before any
     * refreshSsoInfo call; onCreate runs before onResume, which keeps that order.
     */
    private TextView     schoolTextView, classTextView;

    /**
     * Created in onCreate before initViews and reused by refreshSsoInfo and the contact-sync
     * success path.
     */
    private UserSessionManager ssoLoginManager;

    /**
     * Reads the domain and user once. Every listener uses these captured values from when the
     * screen was created, not values read again at click time.
     */
    private void initViews() {
        final Domain domain = DomainCache.getInstance().getDomain(this);
        final User user = ProcessUtil.getUser(this);
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(getResources().getString(R.string.bottom_tab_4));
        ImageView button = (ImageView) findViewById(R.id.image_btn_right);

        findViewById(R.id.user_info_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_person_info", "个人信息", "","",
                        SettingActivity.class.getName(),"我的");
                Intent userInfoIntent = new Intent(SettingActivity.this, UserInfoActivity.class);
                // The tab label goes to UserInfoActivity under the "preview" extra.
                userInfoIntent.putExtra("preview", SettingActivity.this.getString(R.string.bottom_tab_4));
                startActivity(userInfoIntent);
            }
        });

        findViewById(R.id.about_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_help_feedback", "帮助与反馈", "","",
                        SettingActivity.class.getName(),"我的");
                // Builds a new UserSessionManager on each click instead of using the
                // ssoLoginManager field.
                new UserSessionManager(SettingActivity.this.getActivityContext()).openPublicWebPage(SettingActivity.this.getActivityContext());
            }
        });

        // The repair entry is made visible only for teachers whose domain area code equals the
        // resource string. A null area code fails the equals check, so the entry keeps its layout
        // visibility.
        if (user != null && user.isTeacher() && getString(R.string.area_code_zheng_zhou_gao_xin_qu).equals(domain.getAreaCode())) {
            View repair = findViewById(R.id.repair_layout);
            repair.setVisibility(View.VISIBLE);
            repair.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When the domain has no vfs URL the click does nothing.
                    if (domain != null && !TextUtils.isEmpty(domain.getVfs_url())) {
                        Bundle b = new Bundle();
                        // The URL is the vfs base followed by the repair path resource.
                        b.putString("url", domain.getVfs_url()
                                + SettingActivity.this.getString(R.string.setting_repair_url));
                        b.putString("title", SettingActivity.this.getString(R.string.repair_feedback));
                        openActivity(UXinPublicWebActivity.class, b);
                    }
                }
            });
        }

        findViewById(R.id.qianniukefu_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UXinPublicWebActivity.class);
                CourseLinkBuilder builder = new CourseLinkBuilder();
                // CourseLinkBuilder builds the URL from the fixed code 4148. The webTitle extra is
                // passed as true.
                String url = builder.build(context, 4148);
                intent.putExtra("url", url);
                intent.putExtra("title", "在线客服");
                intent.putExtra("webTitle", true);
                context.startActivity(intent);
            }
        });
        schoolTextView = (TextView) findViewById(R.id.tv_content_myschool);
        classTextView = (TextView) findViewById(R.id.tv_content_myclass);
        View myschool = findViewById(R.id.rl_my_school);
        myschool.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_school", "我的学校", "","",
                        SettingActivity.class.getName(),"我的");
                Intent intent = new Intent();
                intent.setClass(context, UXinPublicWebActivity.class);
                intent.putExtra("title", getString(R.string.my_school_content));
                // Teachers get the teacher path and everyone else gets the student path, both on
                // the same tms base. A null user therefore takes the student path.
                if (user != null && user.isTeacher()) {
                    intent.putExtra("url", domain.getTms_url()
                            + getString(R.string.teacher_edit_school_url));
                } else {
                    intent.putExtra("url", domain.getTms_url()
                            + getString(R.string.student_edit_school_url));
                }
                startActivity(intent);
            }
        });
        View myclass = findViewById(R.id.rl_my_class);
        myclass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_class", "我的班级", "","",
                        SettingActivity.class.getName(),"我的");
                Intent intent = new Intent();
                intent.setClass(context, UXinPublicWebActivity.class);
                intent.putExtra("title", getString(R.string.my_class_content));
                // Same teacher-or-student choice as the school entry, with the class paths.
                if (user != null && user.isTeacher()) {
                    intent.putExtra("url", domain.getTms_url()
                            + getString(R.string.teacher_edit_class_url));
                } else {
                    intent.putExtra("url", domain.getTms_url()
                            + getString(R.string.student_edit_class_url));
                }
                startActivity(intent);
            }
        });
        // The class-member entry is shown only to teachers.
        if (user != null && user.isTeacher()) {
            RelativeLayout rl_class_member = (RelativeLayout) findViewById(R.id.rl_class_member);
            rl_class_member.setVisibility(View.VISIBLE);
            rl_class_member.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_student_manager", "学生管理", "","",
                            SettingActivity.class.getName(),"我的");
                    Intent intent = new Intent();
                    intent.setClass(context, UXinPublicWebActivity.class);
                    intent.putExtra("title", getString(R.string.my_class_member_content));
                    intent.putExtra("url",
                                    domain.getTms_url()
                                            + getString(R.string.teacher_class_member));
                    startActivity(intent);
                }
            });
        }
        findViewById(R.id.cache_manager_layout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_resrouce", "我的资源", "","",
                        SettingActivity.class.getName(),"我的");
                startActivity(new Intent(SettingActivity.this, CacheManagerActivity.class));
            }
        });

        // 我的订单,老师显示
        RelativeLayout myorderLayout = (RelativeLayout) findViewById(R.id.my_order_layout);
        // Hidden when there is no user or the user is not a teacher.
        if (user == null || !user.isTeacher()) myorderLayout.setVisibility(View.GONE);
            myorderLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_shopping", "我的订购", "","",
                            SettingActivity.class.getName(),"我的");
                    Bundle b = new Bundle();
                    b.putString("title", getString(R.string.my_order_str));
                    // The tms base plus the order path; mType 4150 is passed alongside title and
                    // url.
                    b.putString("url", domain.getTms_url()+ getString(R.string.my_order_pay_url));
                    b.putInt("mType",4150);
                    openActivity(UXinPublicWebActivity.class, b);
                }
            });

        RelativeLayout youxingjifenLayout = (RelativeLayout)findViewById(R.id.yxjfen_layout);
        // Hidden here whatever the user's role.
        youxingjifenLayout .setVisibility(View.GONE);
        youxingjifenLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_youdou", "我的优豆", "","",
                        SettingActivity.class.getName(),"我的");
                    Bundle b = new Bundle();
                    // The query is appended as plain text. For example, register name "u1" and
                    // area code "A" give the base and path followed by "?username=u1&areacode=A".
                    String url = domain.getUb_url()
                            + getString(R.string.yxjfen_url)
                            + "?username=" + user.getRegisterName() + "&areacode=" + domain.getAreaCode();
                    b.putString("url", url);
                    openActivity(UXinPublicWebActivity.class, b);
                }
            });
        
        
        findViewById(R.id.collection_manager_layout).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_collection", "我的收藏", "","",
                                SettingActivity.class.getName(),"我的");
                        startActivity(new Intent(SettingActivity.this, FavoritesActivity.class));
                    }
                });

        findViewById(R.id.stucard_layout).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_my_student_card_manager", "学生卡管理", "","",
                                SettingActivity.class.getName(),"我的");
                        startActivity(new Intent(SettingActivity.this, StuCardManagerActivity.class));
                    }
                });
        // The image view and the loader are stored for onResume, which shows the avatar.
        headerImageView = (ImageView) findViewById(R.id.header);
        imageLoader = ImageLoader.getInstance();
        // setting
        findViewById(R.id.settings_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingReporter.trackButtonClick(SettingActivity.this, "__VCOM_ANALYTICS_CLICK","ecom_settings", "设置", "","",
                        SettingActivity.class.getName(),"我的");
                SettingActivity.this.startActivity(new Intent(SettingActivity.this,
                                SettingMoreActivity.class));
            }
        });
    }

    /**
     * Asks for SSO auth info and shows its school name and joined class names in the two labels.
     * Errors are only logged.
     */
    private void refreshSsoInfo() {
        Response.Listener<SSOAuthInfo> listener = new Response.Listener<SSOAuthInfo>() {

            @Override
            public void onResponse(SSOAuthInfo ssoAuthInfo) {
                // A null response is ignored, so the labels keep their previous text.
                if (ssoAuthInfo != null) {
                    SettingActivity.this.ssoAuthInfo = ssoAuthInfo;
                    schoolTextView.setText(ssoAuthInfo.getSchoolName());
                    // An empty or null class list clears the class label.
                    if (ssoAuthInfo.schoolClasses != null && ssoAuthInfo.schoolClasses.size() > 0) {
                        String classNames = "";
                        for (SSOClassInfo info : ssoAuthInfo.schoolClasses) {
                            classNames += info.className + "、";
                        }

                        // Removes the trailing separator. For example, classes "A" and "B" build
                        // "A、B、", which becomes "A、B".
                        if (classNames.length() > 0) {
                            classNames = classNames.substring(0, classNames.length() - 1);
                        }
                        classTextView.setText(classNames);
                    } else {
                        classTextView.setText("");
                    }
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.e("sso login error: "
                        + new ErrorMessageHelper().getErrorMessage(context, error));
            }
        };
        // After a selection, this path forces refreshAuthInfo and always reloads student info.
        // Otherwise it calls fetchAuthInfo and reloads student info only when CacheManager holds
        // none.
        if (refreshPending) {
            ssoLoginManager.refreshAuthInfo(listener, errorListener);
            ssoLoginManager.reloadStudentInfo();
        } else {
            ssoLoginManager.fetchAuthInfo(listener, errorListener);
            if (CacheManager.getStuInfo() == null) {
                ssoLoginManager.reloadStudentInfo();
            }
        }
        // Cleared once the requests are issued, not when they answer, so only the next call after
        // a selection takes the refresh path.
        refreshPending = false;
    }

    /**
     * Shows a blocking progress dialog, then reloads contact groups. The error listener, or onEvent
     * on the SsoInfoEvent that follows a success, dismisses that dialog.
     */
    private void syncContacts() {
        // The start time is only logged.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf1.format(new Date());
        LogUtil.i("开始更新通讯录，开始时间:" + date);
        DialogUtil.getInstance().showProgressDialog(this, "正在更新通讯录,请稍后...");
        // The result goes to contactsSyncListener or contactsSyncErrorListener, and each of those
        // paths ends by closing the dialog shown above.
        ContactApi.loadGroups(this, contactsSyncListener, contactsSyncErrorListener);
    }

    /**
     * On success it resets contacts and sets the FriendsActivity reload preference to true. It
     * also clears the sync-pending preference that onResume checks, so the sync does not repeat on
     * the next resume, and it starts push.
     */
    protected Response.Listener<Void> contactsSyncListener = new Response.Listener<Void>() {

        @Override
        public void onResponse(Void response) {
            ContactsSyncManager csm = new ContactsSyncManager();
            csm.resetContacts(getApplicationContext());
            PreferencesUtils.putBoolean(getActivityContext(), FriendsActivity.MUST_RELOAD_KEY, true);
            PreferencesUtils.putBoolean(getActivityContext(), csm.SYNC_PENDING_KEY, false);
            PushManager.getInstance().startPush();
            // Then a new ticket, with the school and classes, reaches onEvent as SsoInfoEvent.
            ssoLoginManager.refreshAuthInfo(new Response.Listener<SSOAuthInfo>() {
                @Override
                public void onResponse(SSOAuthInfo info) {
                    EventBus.getDefault().post(new SsoInfoEvent(true, info));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    EventBus.getDefault().post(new SsoInfoEvent(false, null));
                }
            });
        }

    };

    /**
     * On failure it clears the cached auth info, stops push, closes the dialog and shows the
     * failure tip followed by ":" and the helper's message. The sync-pending preference is left
     * unchanged, so if it was set, the next onResume starts another sync.
     */
    private Response.ErrorListener contactsSyncErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            CacheManager.clearAuthorInfo();
            PushManager.getInstance().stopPush();
            DialogUtil.getInstance().dismissProgressDialog();
            String message = SettingActivity.this.getString(R.string.update_contacts_failure_tip)
                    + ":"
                    + new ErrorMessageHelper().getErrorMessage(SettingActivity.this, error);

            DialogUtil.showDialog(SettingActivity.this, message);
        }
    };

    /**
     * Shows a confirmation whose text comes from CacheManager. Confirm closes the dialog and then
     * calls openSelector with the same type; cancel only closes it.
     */
    private void confirmClassChange(final int type) {
        showConfirmDialog("转班/转校调整",CacheManager.getAppHintClassChange(),"确定","取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                closeDialog();
                openSelector(type);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                closeDialog();
            }
        },null);
    }

    /**
     * Type 1 opens the city selector and any other type follows the class path. When regFlg equals
     * "2", a warning is shown and nothing opens. When required info is missing, a message asks the
     * user to log in again.
     */
    private void openSelector(int type) {
        Intent intent;
        String tipMessage = null;
        if (type == 1) {
            if (ssoAuthInfo != null && ssoAuthInfo.getAreaInfo() != null) {
                if(!TextUtils.isEmpty(ssoAuthInfo.getRegFlg()) && "2".equals(ssoAuthInfo.getRegFlg())){
                	showWarning(R.string.warning_sc_select);
                	return;
                }
                intent = new Intent(this, SelectCityActivity.class);
                // The selector starts from the area id in the current auth info.
                intent.putExtra("areaId", ssoAuthInfo.getAreaInfo().areaId);
                intent.putExtra("isFromSetting", true);
                // Request code 0 is the one onActivityResult handles.
                startActivityForResult(intent, 0);
                return;
            } else {
                tipMessage = "缺少区域信息，请重新登录！";
            }
        } else {
            if (ssoAuthInfo == null || TextUtils.isEmpty(ssoAuthInfo.getSchoolId())) {
                tipMessage = "缺少学校信息，请重新登录！";
            // 老师
            } else if(currentUser.isTeacher()){
                intent = new Intent(this, ClassListModifyActivity.class);
                startActivity(intent);
                return;
            } else {
            	if(!TextUtils.isEmpty(ssoAuthInfo.getRegFlg()) && "2".equals(ssoAuthInfo.getRegFlg())){
                  showWarning(R.string.warning_sc_select);
                  return;
                }
                intent = new Intent(this, SelectClassActivity.class);
                intent.putExtra("school_id", ssoAuthInfo.getSchoolId());
                intent.putExtra("isFromSetting", true);
                startActivityForResult(intent, 0);
                return;
            }
        }
        showMessage(tipMessage);
    }

    /**
     * Only request code 0 with a true "selected" extra acts. On Android this runs before the
     * following onResume, so that resume's refreshSsoInfo sees refreshPending as true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (data != null) {
                boolean selected = data.getExtras().getBoolean("selected", false);
                if (selected) {
                    // Must be set before syncContacts so that the next refreshSsoInfo forces a
                    // refresh.
                    refreshPending = true;
                    syncContacts();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        context = this;
        // Logs a page view for this screen.
        TrackingReporter.trackPageView(this, "__VCOM_ANALYTICS_PV", "ecom_my_page","", "",
                SettingActivity.class.getName(),"我的");
        ssoLoginManager = new UserSessionManager(this);
        initViews();
        // Registered after initViews, so events that write to the labels find them set. It is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Takes Object, so it is matched against all posted events. Anything other than the two types
     * below falls through and is ignored.
     */
    public void onEvent(Object o) {
        if (o instanceof ResetContactsEvent) {
            // A ResetContactsEvent starts the same sync as a returned selection, but leaves
            // refreshPending unchanged.
            syncContacts();
        } else if (o instanceof SsoInfoEvent) {
            SsoInfoEvent event = (SsoInfoEvent) o;
            // On failure the labels keep their text. Success joins the class names the same way
            // refreshSsoInfo does.
            if (event.success) {
                SSOAuthInfo ssoAuthInfo = event.authInfo;
                if (ssoAuthInfo != null) {
                    SettingActivity.this.ssoAuthInfo = ssoAuthInfo;
                    schoolTextView.setText(ssoAuthInfo.getSchoolName());
                    if (ssoAuthInfo.schoolClasses != null && ssoAuthInfo.schoolClasses.size() > 0) {
                        String classNames = "";
                        for (SSOClassInfo info : ssoAuthInfo.schoolClasses) {
                            classNames += info.className + "、";
                        }

                        if (classNames.length() > 0) {
                            classNames = classNames.substring(0, classNames.length() - 1);
                        }
                        classTextView.setText(classNames);
                    } else {
                        classTextView.setText("");
                    }
                }
            }
            // Runs for every SsoInfoEvent, success or not, which ends the dialog from
            // syncContacts.
            DialogUtil.getInstance().dismissProgressDialog();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent i = new Intent();
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume, so the header, name and phone show the stored user each time
        // the screen returns.
        this.currentUser = ProcessUtil.getUser(this);
        if (currentUser != null) {
            LogUtil.i("header url:" + currentUser.getHeader_image_url());
            // An empty header path gives an empty URL instead of one joined to the download base.
            String headUrl = TextUtils.isEmpty(currentUser.getHeader_image_url()) ? "" : UriUtils
                    .concatMapUrl(Init.getInstance().getDownLoadBaseUrl(),
                            currentUser.getHeader_image_url());
            imageLoader.displayImage(headUrl, headerImageView,
                    ImgOptionBuilder.getHeaderOptions(R.drawable.lxr_head));
            ((TextView) findViewById(R.id.name)).setText(currentUser.getRealName());
            ((TextView) findViewById(R.id.tel)).setText(getString(R.string.mobile) + "："
                    + StringUtil.phoneNumMidHide(currentUser.getMobile()));
            // Teachers never see the student card entry.
            if (currentUser.isTeacher()) {
                findViewById(R.id.stucard_layout).setVisibility(View.GONE);
            }
            // SSO info is requested only when a user is stored.
            refreshSsoInfo();
        }
        // This check runs even when no user is stored; the flag is cleared only by a successful
        // sync.
        if (PreferencesUtils.getBoolean(getActivityContext(), ContactsSyncManager.SYNC_PENDING_KEY)) {
            syncContacts();
        }
    }
}
