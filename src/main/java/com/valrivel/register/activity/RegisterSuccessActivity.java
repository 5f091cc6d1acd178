/*
 * Shows the screen after registration, with a title and a tip built from the cached account's
 * mobile number, and waits for the login button. For a cached teacher account the button first
 * calls RegisterApi.orderEdu under a progress dialog and goes on only when a non-null response
 * arrives; any other account logs in at once. loginAndFinish passes the mobile number and a
 * password derived from it to SignInActivity with autologin set, then finishes every activity in
 * the shared ActivityStack.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.SignInActivity;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.util.DialogUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.entity.AcountInfo2;

@Route(path = "/register/RegisterSuccessActivity")
public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener {
	@Override
	public void onClick(View v) {

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen adds itself before anything else so that clearCache and finishAll in
		// loginAndFinish also reach it, along with other screens added to the same stack.
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_register_success);
		TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		title.setText(R.string.registersuccesstitle);
		showResultTip();
		findViewById(R.id.lijidenglu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderJiaoyukaThenLogin();
			}
		});
	}

	private void orderJiaoyukaThenLogin() {
		AcountInfo2 acountInfo2 = AccountCache.getInstance().getAccountInfo(getContext());
		// A null cached account or any non-teacher role skips the order request.
		if (acountInfo2 != null && acountInfo2.getRole() == AcountInfo2.RoleDefine.teacher) {
			Response.Listener<CodeMessage> callback = new Response.Listener<CodeMessage>() {
				@Override
				public void onResponse(CodeMessage response) {
					DialogUtil.getInstance().dismissProgressDialog();
					// A null response closes the dialog but leaves the user here, so the button
					// must be pressed again.
					if (response != null) {
						loginAndFinish();
					}
				}
			};
			Response.ErrorListener errorcallback = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Guarded so that a failure while building or showing the message cannot
					// escape the callback; the button stays usable for a retry.
					try {
						DialogUtil.getInstance().dismissProgressDialog();
						String errorMsg = new ErrorMessageHelper().getErrorMessage(getContext(), error);
						showToast(errorMsg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			DialogUtil.getInstance().showProgressDialog(this, getResources().getString(R.string.registerjiaoyukadinggou));
			RegisterApi.orderEdu(this, callback, errorcallback);
		} else {
			loginAndFinish();
		}
	}

	private void loginAndFinish() {
		AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(RegisterSuccessActivity.this);
		Intent intent = new Intent(RegisterSuccessActivity.this, SignInActivity.class);
		intent.putExtra("autologin", "1");
		String password = "";
		String mobile = acountInfo != null ? acountInfo.getMobile() : null;
		// Example: mobile 13812345678 has length 11, so substring(5, 11) gives 345678. A null
		// mobile or one shorter than six characters throws here, the exception is caught, and the
		// password stays empty.
		try {
			// 初始密码为手机号后六位
			password = mobile.substring(mobile.length() - 6, mobile.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.putExtra("user_name", mobile);
		intent.putExtra("user_password", password);
		// The stack is cleared before SignInActivity starts, so back navigation from sign-in
		// cannot return into the registration screens.
		ActivityStack.getInstance().clearCache(RegisterSuccessActivity.this);
		ActivityStack.getInstance().finishAll();
		startActivity(intent);
		finish();
	}

	protected void showResultTip() {
		AcountInfo2 acountInfo2 = AccountCache.getInstance().getAccountInfo(RegisterSuccessActivity.this);
		if (acountInfo2 == null) {
			return;
		}
		TextView showinfo = (TextView) findViewById(R.id.showinfo);
		String tip = getResources().getString(R.string.registe_result_tip);
		// A teacher account gets its own format string. Either string receives the mobile number
		// through String.format and is then parsed as HTML.
		if (AccountCache.getInstance().getAccountInfo(RegisterSuccessActivity.this).getRole() == AcountInfo2.RoleDefine.teacher) {
			tip = getResources().getString(R.string.registe_result_tip_for_teacher);
		}
		showinfo.setText(Html.fromHtml(String.format(tip, acountInfo2.getMobile())));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Consumes every key press, including back, so this screen can be left only through the login
	 * button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

}
