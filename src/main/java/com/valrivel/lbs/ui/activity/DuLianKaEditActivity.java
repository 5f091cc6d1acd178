/*
 * Lets the user change the contact number of the cached student card. onCreate first fills the
 * screen from CacheManager's card info, then shows a hint dialog, then asks the server for the
 * current number; initViews must run before loadStudentInfo because that call reads cardInfo. On
 * save, a number that is empty or fails StringUtil.isMobile only produces a tip, and a valid one
 * is sent by changeMobile together with the old number and the card number. A response code of "1"
 * stores the new number locally and in the user session and closes the screen.
 */
package com.valrivel.lbs.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.config.LearningModeConfig;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.StudentCardInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.lbs.datafactory.bean.StudentNumBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.store.CardInfoStore;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;

public class DuLianKaEditActivity extends BaseActivity {

	private PingAnTongUserTable student;
	/**
	 * Card info from CacheManager, reloaded on every initViews call; loadStudentInfo takes the
	 * card number from it.
	 */
	private StudentCardInfo cardInfo;
	private EditText cardInput;

	private void initViews() {

		super.initTitleBar();

		Intent intent = getIntent();
		if (intent.hasExtra("student")) {
			student = (PingAnTongUserTable) intent.getSerializableExtra("student");
		}

		cardInfo = CacheManager.getStudentCardInfo();

		// card_type is parsed as an integer, so a non-numeric value throws a NumberFormatException
		// here.
		int cardType = Integer.valueOf(cardInfo.getCard_type());
		LearningModeConfig.getInstance().getCardTypeName(cardType);

		((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources().getString(R.string.dulianka_set));
		cardInput = (EditText) findViewById(R.id.dulianka);
		cardInput.setText(cardInfo.getMobile());

		// The right-hand title button is made visible and relabelled as the save button.
		findViewById(R.id.btn_setting_right2).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btn_setting_right2)).setText("保存");
		findViewById(R.id.btn_setting_right2).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String cardNo = cardInput.getText().toString();
					if (TextUtils.isEmpty(cardNo)) {
						Toast.makeText(DuLianKaEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
					} else {
						if (StringUtil.isMobile(cardNo)) {
							changeMobile(cardNo);
						} else {
							Toast.makeText(DuLianKaEditActivity.this, R.string.check_number_tip, Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void changeMobile(final String mobile) {

		// 3.响应出错监听
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(DuLianKaEditActivity.this, HttpErrorHelper.getErrorMessage(DuLianKaEditActivity.this, error), Toast.LENGTH_LONG)
						.show();
			}
		};

		// 4.响应结果监听
		Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {

			public void handleChangeResponse(CodeMessage data) {

				// Only code "1" counts as success; any other code leaves the screen open with no
				// message.
				if (data.getCode().equals("1")) {
					Toast.makeText(DuLianKaEditActivity.this,
							String.format(getString(R.string.student_card_phone_change_success), mobile),
							Toast.LENGTH_LONG).show();
					CardInfoStore.getInstance().setMobile(DuLianKaEditActivity.this, mobile);
					UserSessionManager mUserSessionManager = new UserSessionManager(DuLianKaEditActivity.this);
					mUserSessionManager.updateConcatNumber(mobile);
					finish();
				}

			}

			@Override
			public void onResponse(CodeMessage response) {
				handleChangeResponse(response);
			}
		};
		// The old number stays empty when there is no cached card info, and a blank card number
		// stops the request and shows a toast instead.
		String oldmobile = "";
		StudentCardInfo cardInfo = CacheManager.getStudentCardInfo();
		if (null != cardInfo) {
			oldmobile = cardInfo.getMobile();
		}
		String cardId = "";
		cardId = cardInfo != null ? cardInfo.getCard_no() : "";
		if (!StringUtil.isBlank(cardId)) {
			LbsApiClient.getInstance().replaceContactNumber(this, cardId, oldmobile, mobile, listener, errorListener);
		} else {
			Toast.makeText(this, "保存信息不完整", 1).show();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dulianka_edit);
		initViews();
		showHintDialog();
		loadStudentInfo();

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the student that onSaveInstanceState stored under "stusave".
		student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
	}

	/**
	 * 保存需要恢复的数据
	 */
	@Override
	protected void onSaveInstanceState(Bundle save) {
		super.onSaveInstanceState(save);
		save.putSerializable("stusave", student);
	}

	private void loadStudentInfo() {

		// 3.响应出错监听
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(DuLianKaEditActivity.this, HttpErrorHelper.getErrorMessage(DuLianKaEditActivity.this, error), Toast.LENGTH_LONG).show();
			}
		};

		// 4.响应结果监听
		Response.Listener<StudentNumBean> listener = new Response.Listener<StudentNumBean>() {

			public void handleStudentNum(StudentNumBean data) {

				String mobile = data.getMobile();

				// The fetched number is stored and initViews runs again to refresh the views;
				// initViews fills the input from CacheManager's card info, not directly from this
				// response.
				CardInfoStore.getInstance().setMobile(DuLianKaEditActivity.this, mobile);
				DuLianKaEditActivity.this.initViews();

			}

			@Override
			public void onResponse(StudentNumBean response) {
				handleStudentNum(response);
			}
		};

		// The card number is set on the shared LbsApiClient instance before the request, which
		// passes no parameters of its own.
		LbsApiClient.getInstance().setCardId(cardInfo.getCard_no());
		LbsApiClient.getInstance().getStudentNum(this, null, listener, errorListener);
	}

	private void showHintDialog() {
		String message = CacheManager.getAppHintStuPhoneChange();
		// The first listener only closes the dialog; the second closes it and also leaves the
		// screen.
		showAlertDialog(getString(R.string.registerwenxintishi), message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeDialog();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeDialog();
				finish();
			}
		}, null);
	}
}
