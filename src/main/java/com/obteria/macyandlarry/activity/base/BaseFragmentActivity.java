/*
 * Gives every screen that extends it a shared lifecycle setup. onCreate adds the activity to
 * ActivityStackManager, registers receivers for the chat-list broadcast, for connectivity changes
 * and for hotspot changes, and records the screen size. onDestroy removes the activity from
 * ActivityStackManager, passes it to RequestManager.cancelAll and unregisters the receivers. The
 * receivers turn broadcasts into calls to empty hook methods that subclasses override. The class
 * keeps one AlertDialog field and one ProgressDialog field for its show and dismiss helpers. After
 * state is saved, it uses reflection to reach the fragment holder and call its noteStateNotSaved
 * method.
 */
package com.obteria.macyandlarry.activity.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.WifiHostBiz;
import com.umeng.analytics.MobclickAgent;
import com.valrivel.common.http.RequestManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseFragmentActivity extends FragmentActivity {
    /**
     * This field and noteStateNotSavedMethod stay null until notifyFragmentsStateNotSaved finds
     * both. After that, later saves invoke the cached method without repeating the lookup.
     */
    private Object fragmentsHolder;
    private Method noteStateNotSavedMethod;
    /**
     * Forwards new-message broadcasts to onMessageReceived.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The broadcast is dropped without calling the hook if it has no extras, or if its
            // "state" extra is missing or is anything other than "haveMessage".
            if (intent.getExtras() != null) {
                String state = intent.getExtras().getString("state");
                if (state == null || !state.equals("haveMessage")) {
                    return;
                } else {
                    LogUtil.i("有新消息到来");
                }
                onMessageReceived(intent);
            }
        }
    };
    /**
     * One receiver serves both filters registered in onCreate, so it branches on the action
     * string.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                LogUtil.d("网络状态已经改变");
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(getContext().CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // A null active network counts as disconnected. For example, airplane mode reports
                // 0 and an available Wi-Fi network reports 1.
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    LogUtil.d("当前网络名称：" + activeNetInfo.getTypeName());
                    onNetworkStateChanged(1);
                } else {
                    LogUtil.d("没有可用网络");
                    onNetworkStateChanged(0);
                }
            } else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                LogUtil.d("Wifi热点状态已经改变");
                // The hotspot state is queried again through WifiHostBiz rather than read from the
                // broadcast's extras.
                boolean isWifiApOpen = new WifiHostBiz(context).isWifiApEnabled();
                onWifiApStateChanged(isWifiApOpen);
            }
        }
    };
    /**
     * 屏幕宽
     */
    public static int screenWidth;
    /**
     * 屏幕高
     */
    public static int screenHeight;
    /**
     * These are the simple class names that end the superclass walk in
     * notifyFragmentsStateNotSaved. Matching by simple name lets either the framework Activity or
     * FragmentActivity stop the walk.
     */
    private String[] activityClassNames = new String[]{"Activity", "FragmentActivity"};
    /**
     * Each helper that builds an alert dialog overwrites this field. dismissAlertDialog therefore
     * closes only the most recently shown one.
     */
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;

    /**
     * Looks only at fields declared directly on the given class, not inherited ones, and makes the
     * match accessible. A null class, or a name not declared on that class, ends in
     * NoSuchFieldException.
     */
    private Field findField(Class<?> paramClass, String paramString) throws NoSuchFieldException {
        if (paramClass == null) {
            throw new NoSuchFieldException();
        }
        try {
            Field localField = paramClass.getDeclaredField(paramString);
            localField.setAccessible(true);
            return localField;
        } finally {
            paramClass = paramClass.getSuperclass();
        }
    }

    /**
     * Starts at the object's runtime class and climbs superclasses, returning the first declared
     * method with this name and these parameter types. Object itself is never searched, and null
     * means no class below Object declares it.
     */
    private Method findMethod(Object paramObject, String paramString, Class<?>... paramVarArgs) {
        Class localClass = paramObject.getClass();
        Method localMethod;
        do {
            if (localClass == Object.class)
                break;
            try {
                localMethod = localClass.getDeclaredMethod(paramString, paramVarArgs);
                return localMethod;
            } catch (Exception localException) {
                localClass = localClass.getSuperclass();
            }
        } while (true);
        return null;
    }

    /**
     * 通过反射调用mFragments的noteStateNotSaved方法
     */
    private void notifyFragmentsStateNotSaved() {
        // Below API 11 the method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return;
        // Every reflection failure is caught and ignored, so a missing field or method leaves the
        // activity unaffected.
        try {
            if (noteStateNotSavedMethod != null && fragmentsHolder != null) {
                noteStateNotSavedMethod.invoke(fragmentsHolder);
                return;
            }
            // The walk starts at the direct superclass of the runtime class. For
            // BaseFragmentActivity or any subclass, it climbs until it reaches FragmentActivity,
            // where mFragments is read. If neither name is ever met, getSuperclass eventually
            // yields null, and the resulting exception is caught below.
            Class localClass = getClass();
            do {
                localClass = localClass.getSuperclass();
            } while (!activityClassNames[0].equals(localClass.getSimpleName()) && !activityClassNames[1].equals(localClass.getSimpleName()));
            Field localField = findField(localClass, "mFragments");
            if (localField == null)
                return;
            fragmentsHolder = localField.get(this);
            // The method is searched from the holder's runtime class, so an inherited declaration
            // is also found.
            noteStateNotSavedMethod = findMethod(fragmentsHolder, "noteStateNotSaved", new Class[0]);
            if (noteStateNotSavedMethod == null)
                return;
            noteStateNotSavedMethod.invoke(fragmentsHolder);
            return;
        } catch (Exception localException) {
        }
    }

    /**
     * 显示默认的AlertDialog弹窗
     *
     * @param title
     *            显示为弹窗的标题的字符串资源
     * @param message
     *            显示在弹窗中的内容
     * @param okListener
     *            点击弹窗按钮后的监听器
     * @return 一个AlertDialog
     */
    public AlertDialog showAlertDialog(int title, String message, DialogInterface.OnClickListener okListener) {
        // Resolves the title resource and passes no cancel or dismiss listener. The cancel button
        // is still shown and simply closes the dialog.
        return showAlertDialog(getResources().getString(title), message, okListener, null, null);
    }

    /**
     * 显示默认的AlertDialog弹窗
     *
     * @param title
     *            弹窗的标题
     * @param message
     *            显示在弹窗中的内容
     * @param okListener
     *            点击弹窗按钮后的监听器
     * @param cancelListener
     *            点击取消按钮后的监听器
     * @param dismissListener
     *            弹窗关闭时的监听器
     * @return AlertDialog对象
     */
    public AlertDialog showAlertDialog(String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        // The dialog is shown first, and the dismiss listener is attached afterwards.
        alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R
                .string.cancel, cancelListener).show();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        return alertDialog;
    }

    /**
     * 显示默认的AlertDialog弹窗
     *
     * @param title
     *            弹窗的标题
     * @param message
     *            显示在弹窗中的内容
     * @param okListener
     *            点击弹窗按钮后的监听器
     * @param cancelListener
     *            点击取消按钮后的监听器
     * @param okLabel
     *            OK按钮上的字符串
     * @param cancelLabel
     *            Cancel按钮上的字符串
     * @param dismissListener
     *            弹窗关闭时的监听器
     * @return AlertDialog对象
     */
    public AlertDialog showAlertDialogWithButtons(String title, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener okListener,
                                                  DialogInterface.OnClickListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        // Uses the Holo light theme constructor, with caller-supplied labels instead of the system
        // OK and Cancel strings.
        alertDialog = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(message).setPositiveButton(okLabel, okListener)
                .setNegativeButton(cancelLabel, cancelListener).show();
        if (dismissListener != null) {
            alertDialog.setOnDismissListener(dismissListener);
        }
        return alertDialog;
    }

    /**
     * 显示带进度条的弹窗
     *
     * @param title
     *            弹窗的标题对应的字符串资源ID
     * @param msg
     *            显示在弹窗上的消息对应的字符串资源ID
     * @return 自定义的ProgressDialog对象
     */
    protected ProgressDialog showProgressDialog4(int title, int msg) {
        // Both resource IDs are resolved to strings, then the call goes to showProgressDialog6
        // with no cancel listener.
        return showProgressDialog6(getResources().getString(title), getResources().getString(msg), null);
    }

    /**
     * 显示带进度条的弹窗
     *
     * @param title
     *            弹窗标题对应的字符串资源ID
     * @param msg
     *            显示在弹窗上的消息
     */
    protected ProgressDialog showProgressDialog5(int title, String msg) {
        // Only the title is a resource ID here; the message is used as given.
        return showProgressDialog6(getResources().getString(title), msg, null);
    }

    /**
     * 弹出一个带进度条的Dialog
     *
     * @param title
     *            对话框的标题
     * @param msg
     *            在对话框中显示的消息
     * @return ProgressDialog对象
     */
    protected ProgressDialog showProgressDialog7(String title, String msg) {
        return showProgressDialog6(title, msg, null);
    }

    /**
     * 弹出一个带进度条的对话框，可以通过OnCancelListener监听关闭对话框的事件
     *
     * @param title
     *            对话框的标题
     * @param msg
     *            显示在对话框上的消息
     * @param cancelListener
     *            对话框被取消时执行的监听器
     * @return ProgressDialog对象
     */
    public synchronized ProgressDialog showProgressDialog6(String title, String msg, DialogInterface.OnCancelListener cancelListener) {
        // While a dialog is already showing, it is returned unchanged, and the new title, message
        // and listener are ignored. Callers therefore get at most one visible progress dialog.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            return progressDialog;
        }
        progressDialog = new ProgressDialog(getContext(), AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.setOnCancelListener(cancelListener);
        // The back key cancels the dialog and fires cancelListener, while a touch outside it does
        // nothing.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // If the activity is finishing, the dialog is still built, stored and returned but never
        // shown.
        if (!this.isFinishing())
            progressDialog.show();
        return progressDialog;
    }

    /**
     * 获取activity
     *
     * @return Context
     */
    protected final Context getContext() {
        return this;
    }

    /**
     * 当切换或返回页面时更新会话列表选中属性
     *
     * @param checkedId
     *            会话ID
     */
    public void updateSession(int checkedId) {
        // The IDs 6, 9, 11, 12, 16 and 18 collapse to 11 for notification cancelling. For example,
        // 12 gives id 11, while 3 stays 3.
        int id = (checkedId == 6 || checkedId == 12 || checkedId == 9 || checkedId == 16 || checkedId == 18 || checkedId == 11) ? 11 : checkedId;
        // For a grouped ID, the notifications 6, 12, 7, 18 and 16 are cleared as well. For
        // example, checkedId 9 cancels those five and then 11.
        if (checkedId == 6 || checkedId == 12 || checkedId == 9 || checkedId == 16 || checkedId == 18 || checkedId == 11) {
            AttachmentOpener.cancelNotification(this, 6);
            AttachmentOpener.cancelNotification(this, 12);
            AttachmentOpener.cancelNotification(this, 7);
            AttachmentOpener.cancelNotification(this, 18);
            AttachmentOpener.cancelNotification(this, 16);
        }
        AttachmentOpener.cancelNotification(this, id);
        // The stored session keeps the caller's original ID, so 12 is saved as "12", not "11".
        ProcessUtil.updateSessionId(this, checkedId + "");
        // The broadcast uses the launching intent's "checkedId" extra (0 when absent), not the
        // parameter.
        AttachmentOpener.broadcastTabChecked(this, getIntent().getIntExtra("checkedId", 0));
    }

    /**
     * 当收到一条广播消息的时候执行这个方法
     *
     * @param message
     *            广播消息
     */
    protected void onMessageReceived(Intent message) {
    }

    /**
     * 启动一个活动
     *
     * @param clazz
     *            指定的Java类
     */
    protected void launchActivity(Class<?> clazz) {
        launchActivity(clazz, null);
    }

    /**
     * 启动一个活动
     *
     * @param clazz
     *            指定的Java类
     */
    public void launchActivity(Class<?> clazz, Bundle bundle) {
        Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * 显示一个短Toast弹窗
     *
     * @param message
     *            弹窗中显示消息
     */
    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * 显示一个自定义的Toast弹窗
     *
     * @param message
     *            弹窗中显示的消息
     * @param length
     *            弹窗显示的时长
     */
    protected void showToast(String message, int length) {
        Toast.makeText(getContext(), message, length).show();
    }

    /**
     * 根据指定的action字符串来启动一个活动
     *
     * @param action
     *            动作字符串
     * @param bundle
     *            传递的参数(Map形式)
     */
    protected void launchAction(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered here and unregistered in onDestroy, so they only deliver while
        // the activity exists.
        ActivityStackManager.getInstance().addActivity(this);
        // 注册接收消息的广播
        registerReceiver(messageReceiver, new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST"));
        // 注册接收网络改变的广播
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The same receiver object gets a second registration under its own filter.
        registerReceiver(networkReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // These fields are static, so every activity reads the size recorded by the most recent
        // onCreate.
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * 当收到的热点状态发生改变时
     *
     * @param isOpen
     *            true 已经打开，false 没打开
     */
    protected void onWifiApStateChanged(boolean isOpen) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStackManager.getInstance().removeActivity(this);
        RequestManager.cancelAll(this);
        unregisterReceiver(messageReceiver);
        // One unregisterReceiver call removes the receiver from both filters it was registered
        // with in onCreate.
        unregisterReceiver(networkReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the Umeng analytics agent, which is paired with onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    protected AlertDialog showMessageDialog(String title, String message) {
        // The dialog has no buttons, and it replaces the alertDialog reference, so
        // dismissAlertDialog can close it.
        alertDialog = new AlertDialog.Builder(BaseFragmentActivity.this).setTitle(title).setMessage(message).show();
        return alertDialog;
    }

    /**
     * Synchronized on the same monitor as showProgressDialog6. If no dialog exists or none is
     * showing, nothing happens.
     */
    public synchronized void dismissProgressDialog2() {
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
        }
    }

    /**
     * 弹出一个短时间消息提示框
     *
     * @param msgId
     */
    protected void showToastResource(int msgId) {
        String message = getContext().getString(msgId);
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * 判断intent中是否有某个key元素
     *
     * @param verifyContext
     * @return
     */
    protected boolean hasIntentExtra(String verifyContext) {
        // Without a launching intent the answer is false.
        if (getIntent() != null) {
            return getIntent().hasExtra(verifyContext);
        }
        return false;
    }

    /**
     * 显示带进度条的弹窗
     *
     * @param resMsgId
     *            显示在弹窗上的消息对应的字符串资源ID
     * @return ProgressDialog对象
     */
    public ProgressDialog showProgressDialog3(int resMsgId) {
        // Shows a progress dialog with no title.
        return showProgressDialog6(null, getResources().getString(resMsgId), null);
    }

    /**
     * 关闭AlertDialog弹窗
     */
    public void dismissAlertDialog() {
        if ((alertDialog != null) && (alertDialog.isShowing())) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after the superclass has written its state into outState.
        notifyFragmentsStateNotSaved();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 根据指定的action字符串来启动一个活动
     *
     * @param action
     *            动作字符串
     */
    protected void launchAction(String action) {
        launchAction(action, null);
    }

    /**
     * 显示出一个带进度条的简单对话框
     *
     * @param msg
     *            弹窗中显示的消息
     * @return ProgressDialog对象
     */
    protected ProgressDialog showProgressDialog2(String msg) {
        // The dialog has no title and no cancel listener.
        return showProgressDialog6(null, msg, null);
    }

    public Response.ErrorListener getErrorListener() {
        // Each call builds a new listener. On a request error it closes the progress dialog, turns
        // the error into text through ErrorMessageHelper and shows it in a short toast.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog2();
                ErrorMessageHelper helper = new ErrorMessageHelper();
                String message = helper.getErrorMessage(getContext(), error);
                showToast(message);
            }
        };
    }

    /**
     * 当网络状态发生变化时执行
     *
     * @param networkState
     *            0 网络呗断开 1 网络已经连接
     */
    protected void onNetworkStateChanged(int networkState) {
    }

}
