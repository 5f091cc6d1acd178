/*
 * Two-button confirmation dialog in the CustomDialog style. A constructor stores the title,
 * message, button texts, a request code and a listener. onCreate fills the layout once the dialog
 * is first shown. Either button reports to onDialogResult with the request code and which button
 * was pressed, then dismisses, so one listener can tell several dialogs apart. When no negative
 * text is set, the negative button is hidden and the dialog cannot be cancelled, so the user must
 * press the positive button.
 */
package com.obteria.macyandlarry.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.StringUtil;

/**
 * 确认对话框
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private String title;
	private String message;
	private String positiveText;
	private String negativeText;
	private boolean cancelable = true;

	private TextView titleView;
	private TextView messageView;
	private TextView positiveButton;
	private TextView negativeButton;

	private int requestCode;

	private ConfirmDialogListener listener;

	public ConfirmDialog(Context context, String title, String message,
			String ok, String cancel, int requestCode,
			ConfirmDialogListener listener) {
		super(context, R.style.CustomDialog);
		this.context = context;
		this.title = title;
		this.message = message;
		this.positiveText = ok;
		this.negativeText = cancel;
		this.requestCode = requestCode;
		this.listener = listener;
	}

	/**
	 * Neither button text is set by this constructor, so onCreate takes the no-negative-button
	 * path for it.
	 */
	public ConfirmDialog(Context context, String title, String message,
			boolean cancelable, int requestCode, ConfirmDialogListener listener) {
		super(context, R.style.CustomDialog);
		this.context = context;
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
		this.requestCode = requestCode;
		this.listener = listener;
	}

	public ConfirmDialog(Context context, String title, String message,
			boolean cancelable, String positiveText, int requestCode,
			ConfirmDialogListener listener) {
		super(context, R.style.CustomDialog);
		this.context = context;
		this.title = title;
		this.message = message;
		this.cancelable = cancelable;
		this.positiveText = positiveText;
		this.requestCode = requestCode;
		this.listener = listener;
	}

	public interface ConfirmDialogListener {
		public void onDialogResult(ConfirmDialog dlg, int requestCode,
				boolean btnPositive);
	};

	@Override
	public void onClick(View v) {
		// Only the two buttons use this dialog as their click listener. listener must be non-null,
		// or the call throws before dismiss is reached.
		if (v.getId() == R.id.btnAlertDialogPositive) {
			listener.onDialogResult(this, requestCode, true);
		} else if (v.getId() == R.id.btnAlertDialogNegative) {
			listener.onDialogResult(this, requestCode, false);
		}
		// Dismisses after reporting, so the listener need not close the dialog itself.
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_two_button);

		titleView = (TextView) findViewById(R.id.tvAlertDialogTitle);
		messageView = (TextView) findViewById(R.id.tvAlertDialogMessage);
		positiveButton = (TextView) findViewById(R.id.btnAlertDialogPositive);
		negativeButton = (TextView) findViewById(R.id.btnAlertDialogNegative);

		titleView.setText(title);
		positiveButton.setText(positiveText);
		positiveButton.setOnClickListener(this);
		boolean cancel = true;
		// An empty negative text means a single-button dialog: the button is hidden, and back
		// press is disabled so the positive button is the only way out.
		if (StringUtil.isEmpty(negativeText)) {
			negativeButton.setVisibility(View.GONE);
			cancel = false;
			setCancelable(false); // 非正常的情况不能让用户取消对话框
		} else {
			cancel = true;
			negativeButton.setText(negativeText);
			negativeButton.setOnClickListener(this);
		}
		// cancel mirrors whether a negative button exists. For example, a negative text of Cancel
		// allows closing by touching outside; an empty text allows neither that nor back press.
		setCanceledOnTouchOutside(cancel); // 仅有取消按钮时才可点击对话框之外取消

		messageView.setText(message);
	}
}
