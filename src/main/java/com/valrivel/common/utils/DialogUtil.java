/*
 * Keeps one shared ProgressDialog behind a singleton so any screen can show or dismiss the current
 * one, and builds untitled custom-layout dialogs. showProgressDialog always dismisses the previous
 * progress dialog first, so at most one is tracked. The custom dialog is returned to the caller,
 * who is responsible for dismissing it.
 */
package com.valrivel.common.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.ecom.jiaxiaoxinshi.R;

/**
 * 进度框（同一时刻一个）与无标题的自定义布局对话框
 */
public class DialogUtil {

    private static final DialogUtil instance = new DialogUtil();
    /**
     * The single tracked progress dialog; it is null after dismissProgressDialog.
     */
    private ProgressDialog progressDialog;

    public static DialogUtil getInstance() {
        return instance;
    }

    public void showProgressDialog(Context context, String message, boolean cancelable) {
        dismissProgressDialog();
        // THEME_HOLO_LIGHT fixes the dialog's look regardless of the activity's theme.
        progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // Touches outside never close it, even when cancelling with the back key is allowed.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog is not showing, so the old dialog and its context are
        // released.
        progressDialog = null;
    }

    /**
     * 显示以 layout 为内容、无标题的对话框
     *
     * @param alpha        窗口透明度
     * @param touchOutside 点外部是否关闭
     */
    public Dialog showNoTitleCustoDialog(Context context, int layout, int gravity, float alpha, boolean touchOutside) {
        Dialog dialog = new Dialog(context, R.style.mfpopwin_style);
        // Must precede setContentView, because requesting a window feature after content is added
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(touchOutside);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Ranges from 0 (fully transparent) to 1 (opaque) and applies to the whole dialog window.
        lp.alpha = alpha;
        window.setAttributes(lp);
        window.setGravity(gravity);
        dialog.show();
        return dialog;
    }
}
