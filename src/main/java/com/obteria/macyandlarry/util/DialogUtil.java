/*
 * Creates dialogs from layout resource ids, adjusting the window's gravity, position, size and
 * alpha through its LayoutParams. The static show methods display the dialog before returning it.
 * showPopWin and the create methods return it unshown, so the caller must call show(). getInstance
 * hands out one shared object, whose single ProgressDialog field pairs showProgressDialog with
 * dismissProgressDialog. shareInfo and shareNoticeInfo place a popup next to an anchor view, make
 * its copy button put text on the clipboard, and pass the dialog and its buttons to a
 * ShareDialogHelper so the caller can add the forward and delete actions.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.business.ShareDialogHelper;

@SuppressLint("NewApi")
public class DialogUtil {

	/**
	 * 没有标题的提示框
	 * 
	 * @param context
	 * @param view
	 *            布局资源
	 */
	public static Dialog showNoTitleCustoDialog(Context context, int view, int gravity) {
		// Changes to the LayoutParams take effect only when setAttributes passes them back to the
		// window, so that call must follow every edit; alpha 1.0 leaves the window fully opaque.
		Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(gravity);
		lp.alpha = 1.0f;
		dialogWindow.setAttributes(lp);
		dialog.show();
		return dialog;
	}

	/**
	 * The progress dialog currently open through this instance, or null when there is none.
	 */
	private ProgressDialog mProgressDialog;

	public static Dialog showCustoDialog(Context context, String tag, int view, int gravity) {
		Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setContentView(view);
		dialog.setTitle(tag);
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(gravity);
		// Alpha 0.7 applies to the whole window, content and title included.
		lp.alpha = 0.7f;
		dialogWindow.setAttributes(lp);
		dialog.show();
		return dialog;
	}

	public static Dialog showNoTitleDialog(Context context, int view, int xPosition, int yPosition) {
		Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		lp.x = xPosition;
		lp.y = yPosition;
		// A fixed size of 100 by 100 pixels, whatever the layout needs.
		lp.width = 100;
		lp.height = 100;
		lp.alpha = 0.7f;
		dialogWindow.setAttributes(lp);
		dialog.show();
		return dialog;

	}

	public static Dialog showNotitleCustoDialogInWindowCenter(Context context, int noticeNewView, int gravity, float alpha) {
		Dialog dialog = new Dialog(context);
		// 去掉dialog的标题
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(noticeNewView);
		// Taps outside do not close the dialog, but it stays cancelable, so the back key still
		// closes it.
		dialog.setCanceledOnTouchOutside(false);
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(gravity);
		lp.alpha = alpha;
		dialogWindow.setAttributes(lp);
		dialog.show();
		return dialog;
	}

	/**
	 * 创建弹出对话框
	 * 
	 * @param context
	 * @param view
	 *            布局资源
	 */
	public Dialog showPopWin(Context context, int view, int gravity, float alpha, boolean touchOutSide) {
		// Not shown here; WRAP_CONTENT sizes the window to its layout.
		Dialog dialog = new Dialog(context, R.style.mfpopwin_style);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialogWindow.setGravity(gravity);
		lp.alpha = alpha;
		dialogWindow.setAttributes(lp);
		return dialog;
	}

	public static void showDialog(Context context, String msg) {
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setMessage(msg)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Errors from dismissing, such as a window already gone, are only
							// printed.
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).show();

	}

	public static void showDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).show();

	}

	/**
	 * Created eagerly, so every getInstance caller shares the same progress dialog field.
	 */
	private static DialogUtil instance = new DialogUtil();

	public static DialogUtil getInstance() {
		return instance;
	}

	public Dialog createNoTitleCustoDialog(Context context, int view, int gravity) {
		Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
		dialog.setContentView(view);
		Window dialogWindow = dialog.getWindow();
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(gravity);
		lp.alpha = 1.0f;
		dialogWindow.setAttributes(lp);
		return dialog;
	}

	public Dialog createNotitleCustoDialogInWindowCenter(Context context, int noticeNewView, int gravity, float alpha) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(noticeNewView);
		dialog.setCanceledOnTouchOutside(false);
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(gravity);
		lp.alpha = alpha;
		dialogWindow.setAttributes(lp);
		return dialog;
	}

	/**
	 * 取消ProgressDialog
	 */
	public void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				// Clearing the field lets the next showProgressDialog build a new dialog.
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 分享dialog
	 * 
	 * @param context
	 *            上下文
	 * @param anchor
	 *            锚点
	 */
	public ShareDialogHelper shareInfo(final Context context, View anchor, int view, final String copyContent) {
		// lp.x and lp.y are pixel offsets from the window's top-left corner, because gravity is
		// set to LEFT|TOP below.
		final ShareDialogHelper shareDialogHelper = new ShareDialogHelper();
		// 底部间距
		int bottomMargin = 80;
		// 横向间距
		int xMargin = 70;
		final Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);// 设置触摸对话框以外的地方取消对话框。(手机返回键也可以取消)
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
		// With no anchor the offsets are left as they are, and the dialog sits at the top-left.
		if (anchor != null) {
			int location[] = new int[2];
			anchor.getLocationInWindow(location);
			int height = location[1];
			int startX = location[0];
			// 底部间距
			int offHeight = DensityUtil.dip2px(context, bottomMargin);
			int offMarginX = DensityUtil.dip2px(context, xMargin);
			// Example: if the anchor is at (300, 900) and 80 dp and 70 dp convert to 160 and 140
			// px, the popup goes to x=160, y=740; an anchor at x=100 gives -40, which the check
			// below replaces with 15 dp.
			int marginY = height - offHeight;
			int marginX = startX - offMarginX;
			if (marginX < 0) {
				marginX = DensityUtil.dip2px(context, 15);
			}

			lp.x = marginX;
			lp.y = marginY;
		}

		lp.alpha = 0.7f;
		dialogWindow.setAttributes(lp);
		dialog.show();
		shareDialogHelper.setDialog(dialog);
		// The layout passed in must contain button_copy, button_forward and button_delete from the
		// common resources, or the lookups return null.
		TextView copyTextView = (TextView) dialog.findViewById(com.valrivel.common.R.id.button_copy);
		shareDialogHelper.setCopyButton(copyTextView);
		copyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copying shows a toast, places copyContent on the clipboard and closes the popup.
				Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
				((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(copyContent);
				dialog.dismiss();

			}
		});
		// The forward and delete buttons get no listeners here; the caller attaches them through
		// the helper.
		shareDialogHelper.setForwardButton((TextView) dialog.findViewById(com.valrivel.common.R.id.button_forward));

		shareDialogHelper.setDeleteButton((TextView) dialog.findViewById(com.valrivel.common.R.id.button_delete));
		return shareDialogHelper;
	}


	/**
	 * 分享dialog
	 *
	 * @param context
	 *            上下文
	 * @param anchor
	 *            锚点
	 */
	public ShareDialogHelper shareNoticeInfo(final Context context, View anchor, int view, final String copyContent) {
		final ShareDialogHelper shareDialogHelper = new ShareDialogHelper();
		final Dialog dialog = new Dialog(context, R.style.Translucent_NoTitle);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);// 设置触摸对话框以外的地方取消对话框。(手机返回键也可以取消)
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
		if (anchor != null) {
			int location[] = new int[2];
			anchor.getLocationInWindow(location);
			int height = location[1];
			int startX = location[0];
			// Raises the popup by the anchor's height plus 20 raw pixels, not dp: an anchor with
			// top 600 and height 50 gives y=530. x matches the anchor's left edge and is not
			// clamped.
			int marginY = height - anchor.getHeight() - 20;
			int marginX = startX;
			lp.x = marginX;
			lp.y = marginY;
		}

		lp.alpha = 0.7f;
		dialogWindow.setAttributes(lp);
		dialog.show();
		shareDialogHelper.setDialog(dialog);
		TextView copyTextView = (TextView) dialog.findViewById(com.valrivel.common.R.id.button_copy);
		shareDialogHelper.setCopyButton(copyTextView);
		copyTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
				((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(copyContent);
				dialog.dismiss();

			}
		});
		shareDialogHelper.setForwardButton((TextView) dialog.findViewById(com.valrivel.common.R.id.button_forward));

		shareDialogHelper.setDeleteButton((TextView) dialog.findViewById(com.valrivel.common.R.id.button_delete));
		return shareDialogHelper;
	}

	/**
	 * 显示ProgressDialog
	 * 
	 * @param message
	 *            提示内容
	 */
	public void showProgressDialog(Context mContext, String message) {
		// When a dialog already exists the call does nothing, not even update the message. Closing
		// it with the back key, which setCancelable(true) allows, leaves the field set, so
		// dismissProgressDialog must run before another can appear.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext, AlertDialog.THEME_HOLO_LIGHT);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}
	}

	public static Dialog showFullScreenDialog(Context context, String tag, int view, int gravity, float alpha) {
		Dialog dialog = new Dialog(context, AlertDialog.THEME_HOLO_LIGHT);
		dialog.setContentView(view);
		dialog.setTitle(tag);
		Window dialogWindow = dialog.getWindow();
		// 得到对话框的布局参数，并修改之
		LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(gravity);
		lp.alpha = alpha;
		dialogWindow.setAttributes(lp);
		// The animation style is set before show(), so the opening animation uses it.
		dialog.getWindow().setWindowAnimations(R.style.dialog_anim);
		dialog.show();
		return dialog;
	}
}
