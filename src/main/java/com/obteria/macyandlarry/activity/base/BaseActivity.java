/*
 * Base class for the app's screens. onCreate registers the activity with ActivityStackManager,
 * registers a new-message receiver and a network/hotspot receiver, and records the screen size.
 * onDestroy undoes each of these in turn. The many toast, progress and alert helpers are thin
 * aliases that end in showToast(String), showProgressDialog6, closeProgressDialog or one of the
 * two alert builders. Those builders keep a single progressDialog and a single alertDialog
 * reference per activity.
 */
package com.obteria.macyandlarry.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.NetState;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.WifiHostBiz;
import com.umeng.analytics.MobclickAgent;
import com.valrivel.common.http.RequestManager;

import de.greenrobot.event.EventBus;

/**
 * Activity 基类：登记到 ActivityStackManager，提供提示、进度框、对话框和页面跳转的常用方法；
 * 与 BaseFragmentActivity 的同名方法行为一致。收到新消息广播时调用 reloadData()，网络变化时调用
 * onNetworkStateChanged/onWifiStateChanged/onWifiApStateChanged。销毁时取消以本页面为 tag 的请求。
 */
public class BaseActivity extends Activity {

    /**
     * Static and shared by every activity: each onCreate overwrites both with the current display
     * size, and they read 0 until the first activity is created.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * One progress dialog per activity, reused while it is showing and replaced by a new one
     * otherwise.
     */
    protected ProgressDialog progressDialog;
    /**
     * Holds only the most recently built alert; an older one that is still open is no longer
     * reachable from here.
     */
    private AlertDialog alertDialog;

    /**
     * Only a broadcast whose state extra equals haveMessage triggers reloadData; any other state,
     * or none, is ignored.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("haveMessage".equals(intent.getStringExtra("state"))) {
                reloadData();
            }
        }
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a connectivity change both hooks fire, network first and then Wi-Fi, with values
            // read from NetState at that moment rather than from the intent.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                onNetworkStateChanged(NetState.getInstance().existCanUseNet(context));
                onWifiStateChanged(NetState.getInstance().isWifiConnected(context));
            } else {
                onWifiApStateChanged(new WifiHostBiz(context).isWifiApEnabled() ? 1 : 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any receiver is set up, and onDestroy removes the activity
        // again, so the stack holds each live activity once.
        ActivityStackManager.getInstance().addActivity(this);
        registerReceiver(messageReceiver, new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST"));
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        // Both receivers are registered exactly once per onCreate, which matches the single
        // unregisterReceiver calls in onDestroy; unregistering a receiver that is not registered
        // throws.
        registerReceiver(networkReceiver, networkFilter);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics agent sees each foreground session
        // start and end.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStackManager.getInstance().removeActivity(this);
        // Cancels requests that were queued with this activity as their tag, so their responses
        // are not handled after the screen is gone.
        RequestManager.cancelAll(this);
        unregisterReceiver(messageReceiver);
        unregisterReceiver(networkReceiver);
        // Closing the dialog here keeps a still-showing progress window from outliving its
        // activity.
        closeProgressDialog();
    }

    /** 收到新消息广播（state=haveMessage）时重新加载 */
    protected void reloadData() {
    }

    /**
     * Called from networkReceiver on every connectivity change; subclasses override these hooks,
     * which do nothing here.
     */
    protected void onNetworkStateChanged(boolean isConnected) {
    }

    protected void onWifiStateChanged(boolean isConnected) {
    }

    /** @param state 热点状态：1 已开启，0 已关闭（同 BaseFragmentActivity.onWifiApStateChanged） */
    protected void onWifiApStateChanged(int state) {
    }

    /**
     * All four context getters return this activity; showToast(String) goes through getContext, so
     * a subclass override of it changes which context the toast uses.
     */
    protected Context getContext() {
        return this;
    }

    public Activity getActivityContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    protected Context getCurrentContext() {
        return this;
    }

    /** 标题栏：左侧返回按钮（image_btn_left）关闭本页 */
    protected void initTitleBar() {
        // Layouts without this view are allowed: no listener is set and nothing fails.
        View back = findViewById(R.id.image_btn_left);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /** 标题栏中间的标题（R.id.title） */
    protected void setTitleText(String text) {
        // The same tolerance applies here: with no R.id.title view, the text is dropped.
        TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            title.setText(text);
        }
    }

    protected void updateTitle(String text) {
        setTitleText(text);
    }

    protected void showTitleLoading() {
        showLoading();
    }

    protected void showTitleProgress() {
        showLoading();
    }

    public void showLoading() {
        showLoading(R.string.loadingtip);
    }

    protected void registerEventBus() {
        // The guard keeps the same subscriber from being registered twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void unregisterEventBus() {
        // Unregisters without checking, so a subclass calls this only after registerEventBus.
        EventBus.getDefault().unregister(this);
    }

    protected void registerEvents() {
        registerEventBus();
    }

    protected void unregisterEvents() {
        unregisterEventBus();
    }

    protected void openActivityForResult(Class<?> clazz, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The result comes back to onActivityResult with this same requestCode.
        startActivityForResult(intent, requestCode);
    }

    protected void hideRightButton() {
        View right = findViewById(R.id.image_btn_right);
        if (right != null) {
            // GONE removes the button from layout as well as hiding it.
            right.setVisibility(View.GONE);
        }
    }

    protected void initBackButton() {
        initTitleBar();
    }

    protected void initBaseViews() {
        initTitleBar();
    }

    /**
     * 进入某类消息页面时：清除该类通知（作业/通知类共用 11 号通知），记录当前会话并通知主页标签
     */
    public void updateSession(int checkedId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // For example, checkedId 9 cancels notifications 6, 12, 9, 18, 16 and 11 together, while
        // checkedId 5 cancels only notification 5.
        if (checkedId == 6 || checkedId == 12 || checkedId == 9 || checkedId == 16 || checkedId == 18 || checkedId == 11) {
            int[] ids = {6, 12, 9, 18, 16, 11};
            for (int id : ids) {
                manager.cancel(id);
            }
        } else {
            manager.cancel(checkedId);
        }
        // The session id is stored as the decimal string of checkedId.
        ProcessUtil.updateSessionId(this, checkedId + "");
        // The broadcast carries the checkedId extra of the intent that started this activity (0 if
        // absent), not the checkedId argument.
        sendBroadcast(new Intent("showtabtip").putExtra("checkedId", getIntent().getIntExtra("checkedId", 0)));
    }

    protected void clearNotification(int messageType) {
        updateSession(messageType);
    }

    protected void cancelTypeNotification(int messageType) {
        updateSession(messageType);
    }

    protected void resetMessageState(int messageType) {
        updateSession(messageType);
    }

    protected void openActivity(Class<?> clazz) {
        openActivity(clazz, null);
    }

    protected void openActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void openActivityWithExtras(Class<?> clazz, Bundle bundle) {
        openActivity(clazz, bundle);
    }

    protected void openActivityWithData(Class<?> clazz, Bundle bundle) {
        openActivity(clazz, bundle);
    }

    protected void launchActivity(Class<?> clazz) {
        openActivity(clazz, null);
    }

    public void launchActivity(Class<?> clazz, Bundle bundle) {
        openActivity(clazz, bundle);
    }

    /** The leave and feedback screens tell the user a result this way. */
    protected void launchAction(String action) {
        showToast(action);
    }

    protected void launchAction(String action, Bundle bundle) {
        // Starts an implicit intent by action; if no activity handles it, startActivity throws.
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void showToast(String message) {
        // Uses getContext(), while the two-argument overload below always uses this activity.
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    protected void showToastResource(int resId) {
        showToast(resId);
    }

    protected void showResToast(int resId) {
        showToast(resId);
    }

    protected void showTextToast(String message) {
        showToast(message);
    }

    protected void showMessage(String message) {
        showToast(message);
    }

    protected void showMessage(int resId) {
        showToast(resId);
    }

    protected void showMessageRes(int resId) {
        showToast(resId);
    }

    protected void showTip(String message) {
        showToast(message);
    }

    protected void showTip(int resId) {
        showToast(resId);
    }

    protected void showWarning(int resId) {
        showToast(resId);
    }

    protected ProgressDialog showProgress(int resId) {
        // Every progress helper below passes a null title and a null cancel listener, except
        // showProgressDialog(String, String) and showProgressDialog6 itself.
        return showProgressDialog6(null, getString(resId), null);
    }

    protected ProgressDialog showProgress(String message) {
        return showProgressDialog6(null, message, null);
    }

    protected ProgressDialog showProgressText(String message) {
        return showProgressDialog6(null, message, null);
    }

    protected ProgressDialog showWaiting(String message) {
        return showProgress(message);
    }

    protected ProgressDialog showProgressMessage(int resId) {
        return showProgress(resId);
    }

    protected ProgressDialog showWaitingDialog(int resId) {
        return showProgress(resId);
    }

    protected ProgressDialog showLoading(int resId) {
        return showProgress(resId);
    }

    protected ProgressDialog showLoading(String message) {
        return showProgress(message);
    }

    protected ProgressDialog showLoadingMessage(String message) {
        return showProgress(message);
    }

    protected ProgressDialog showLoadingDialog(String message) {
        return showProgress(message);
    }

    protected ProgressDialog showProgressDialog2(String message) {
        return showProgress(message);
    }

    protected ProgressDialog showProgressDialog(int resId) {
        return showProgressDialog6(null, getString(resId), null);
    }

    protected ProgressDialog showProgressDialog(String message) {
        return showProgressDialog(null, message);
    }

    protected ProgressDialog showProgressDialog(String title, String message) {
        return showProgressDialog6(title, message, null);
    }

    public ProgressDialog showProgressDialog3(int resId) {
        return showProgressDialog6(null, getString(resId), null);
    }

    /**
     * 已有进度框在显示时直接返回它；可按返回键取消，点外部不取消
     */
    public synchronized ProgressDialog showProgressDialog6(String title, String message, DialogInterface.OnCancelListener cancelListener) {
        // While one dialog is showing, a second call returns it unchanged; the new title, message
        // and listener are ignored. For example, showProgress("A") then showProgress("B") leaves
        // "A" displayed.
        if (progressDialog != null && progressDialog.isShowing()) {
            return progressDialog;
        }
        progressDialog = new ProgressDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setOnCancelListener(cancelListener);
        // The back key cancels the dialog and calls cancelListener; touches outside it do not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // A finishing activity never shows the dialog, but the object is still stored and
        // returned, and the next call replaces it because it is not showing.
        if (!isFinishing()) {
            progressDialog.show();
        }
        return progressDialog;
    }

    protected void dismissProgressDialog() {
        closeProgressDialog();
    }

    /** The helpers close this dialog, not a subclass's own (ChatDetailActivity and others override dismissProgressDialog). */
    private synchronized void closeProgressDialog() {
        // The field is not cleared, so dismissing only ends the showing state and the next show
        // builds a fresh dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void dismissProgressDialog2() {
        closeProgressDialog();
    }

    protected void dismissProgress() {
        closeProgressDialog();
    }

    protected void hideProgress() {
        closeProgressDialog();
    }

    protected void hideLoading() {
        closeProgressDialog();
    }

    protected void dismissLoading() {
        closeProgressDialog();
    }

    protected void hideLoadingDialog() {
        closeProgressDialog();
    }

    protected void dismissLoadingDialog() {
        closeProgressDialog();
    }

    /** 关闭当前的对话框和进度框 */
    protected void closeDialog() {
        // Closes the alert first, then the progress dialog; each step does nothing if its dialog
        // is absent or hidden.
        dismissAlertDialog();
        closeProgressDialog();
    }

    /**
     * 关闭进度框并以 Toast 显示错误信息
     */
    public Response.ErrorListener getErrorListener() {
        // A new listener is built on each call; it first closes the progress dialog, then shows
        // the message that ErrorMessageHelper derives from the VolleyError.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                showToast(new ErrorMessageHelper().getErrorMessage(getContext(), error));
            }
        };
    }

    public Response.ErrorListener getDefaultErrorListener() {
        return getErrorListener();
    }

    public AlertDialog showAlertDialog(int title, String message, DialogInterface.OnClickListener okListener) {
        // The title resource is resolved to text, and the dialog gets no cancel or dismiss
        // listener.
        return showAlertDialog(getString(title), message, okListener, null, null);
    }

    public AlertDialog showAlertDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        return showAlertDialog(title, message, okListener, null, null);
    }

    public AlertDialog showAlertDialog(String title, String message, DialogInterface.OnClickListener okListener,
                                       DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        // Builder.show() builds and displays the dialog at once, using the platform OK and Cancel
        // labels; the field now points at this newest alert.
        alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, cancelListener).show();
        // The dismiss listener is attached after the dialog is shown, and only when one is given.
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        return alertDialog;
    }

    public AlertDialog showAlertDialog(String title, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener okListener,
                                       DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        // The overload with labels forwards to the seven-argument showAlertDialogWithButtons; the
        // five-argument one below goes back to the default labels.
        return showAlertDialogWithButtons(title, message, okLabel, cancelLabel, okListener, cancelListener, dismissListener);
    }

    public AlertDialog showAlertDialogWithButtons(String title, String message, DialogInterface.OnClickListener okListener,
                                                  DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        return showAlertDialog(title, message, okListener, cancelListener, dismissListener);
    }

    public AlertDialog showAlertDialogWithButtons(String title, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener okListener,
                                                  DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        // Unlike the default-label version, this one uses the holo light theme and the caller's
        // button texts.
        alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message).setPositiveButton(okLabel, okListener)
                .setNegativeButton(cancelLabel, cancelListener).show();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        return alertDialog;
    }

    public AlertDialog showAlert(int title, String message, DialogInterface.OnClickListener okListener) {
        return showAlertDialog(title, message, okListener);
    }

    protected AlertDialog showConfirmDialog(int title, String message, DialogInterface.OnClickListener okListener) {
        return showAlertDialog(title, message, okListener);
    }

    protected AlertDialog showConfirmDialog(String title, String message, DialogInterface.OnClickListener okListener,
                                            DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        return showAlertDialog(title, message, okListener, cancelListener, dismissListener);
    }

    protected AlertDialog showConfirmDialog(String title, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener okListener,
                                            DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        return showAlertDialogWithButtons(title, message, okLabel, cancelLabel, okListener, cancelListener, dismissListener);
    }

    protected AlertDialog showMessageDialog(String title, String message) {
        // This dialog has no buttons, so only the back key, a touch outside or dismissAlertDialog
        // closes it.
        alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).show();
        return alertDialog;
    }

    public void dismissAlertDialog() {
        // Only the most recent alert is closed, since each builder overwrites the field.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
