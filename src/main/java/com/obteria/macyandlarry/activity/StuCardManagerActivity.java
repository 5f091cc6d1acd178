/*
 * Shows a student's card and boarding settings and sends each settings row to another screen or to
 * a server update. onCreate reads the user and student number once, and onResume calls refresh on
 * every return, so changes made on other screens show up. Replies from the server update the
 * labels. The boarding value is saved to preferences and the card reply is saved to CacheManager,
 * and later reads pick these up. The settings rows decide what to do from the cached card type
 * through hasCard and isCardUnsupported.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.FamilyApi;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.config.LearningModeConfig;
import com.obteria.macyandlarry.entity.StudentCardInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.widget.StatusSelectListener;
import com.obteria.macyandlarry.widget.StatusSwitchDialog;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.store.LocalUserStore;
import com.valrivel.lbs.ui.activity.DuLianKaEditActivity;
import com.valrivel.register.activity.InputStudentMobileActivity;
import com.valrivel.register.activity.ScanActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StuCardManagerActivity extends BaseActivity {

	private User user;

	private Context context;
	/**
	 * Taken from CacheManager in refresh. When it is null, the card-number row opens the scan flow
	 * and the family-number row shows an error toast.
	 */
	private StudentCardInfo studentCardInfo;
	/**
	 * Read once in onCreate. When it is empty, the load and update requests below are never sent.
	 */
	private String stuNum;

	private TextView stuStateText;
	private TextView cardNameText;
	private TextView cardTypeText;
	private StatusSwitchDialog stateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_stucard_manager);

		context = this;
		user = ProcessUtil.getUser(this);
		stuNum = CacheManager.getStuNum();

		initViews();
	}

	/**
	 * Runs from onResume, so the views set up in initViews already exist. The cached card info is
	 * read before loadCardInfo runs, so a fresh reply saved by that request only reaches
	 * studentCardInfo on the next resume.
	 */
	private void refresh() {
		cardNameText.setText(CacheManager.getStudentRealName());
		this.studentCardInfo = CacheManager.getStudentCardInfo();
		loadCardInfo();
		loadLiveInSchool();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.title_stucart_manager);

		ImageButton imageBtnLeft = (ImageButton) findViewById(R.id.image_btn_left);
		if (imageBtnLeft != null) {
			imageBtnLeft.setVisibility(View.VISIBLE);
			imageBtnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		stuStateText = (TextView) findViewById(R.id.tv_stustate);
		cardNameText = (TextView) findViewById(R.id.tv_cardname);
		cardTypeText = (TextView) findViewById(R.id.tv_cardtype);
		findViewById(R.id.rl_bindcard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, ScanActivity.class);
				intent.putExtra("comefrom", "huanji");
				intent.putExtra("back", "finish");
				startActivity(intent);
			}
		});

		// Starting labels come from the cache and from preferences, with -1 when no boarding value
		// has ever been saved. The server replies in refresh replace them later.
		int cartType = CacheManager.getStudentCartType();
		cardTypeText.setText(LearningModeConfig.getInstance().getCardTypeName(cartType));
		int liveInSchoolType = PreferencesUtils.getInt(context, "student_live_school", -1);
		stuStateText.setText(LearningModeConfig.getInstance().getBoardingTypeName(liveInSchoolType));

		findViewById(R.id.set_stustate_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is built once and reused. Picking an item closes it and sends the
				// chosen value to the server.
				if (stateDialog == null) {
					StatusSelectListener listener = new StatusSelectListener() {
						@Override
						public void onCancel() {
						}

						@Override
						public void onItemSelected(int watch, Object msg) {
							stateDialog.dismiss();
							updateLiveInSchool(watch);
						}
					};
					stateDialog = new StatusSwitchDialog(context, listener, LearningModeConfig.getInstance().getAppItems());
				}
				stateDialog.show();
			}
		});

		findViewById(R.id.set_family_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A cached card type of 0 counts as no card, and type 1 is turned away for family
				// settings.
				if (!hasCard()) {
					showToastResource(R.string.scm_errorinfo_nocard);
					return;
				}

				if (isCardUnsupported()) {
					showToastResource(R.string.scm_errorinfo_nosurport);
					return;
				}

				startActivity(new Intent(StuCardManagerActivity.this, SettingFamilyActivity.class));
			}
		});

		findViewById(R.id.set_attendence_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!hasCard()) {
					showToastResource(R.string.scm_errorinfo_nocard);
					return;
				}

				openAttendanceSettings();
			}
		});

		findViewById(R.id.set_cardnum_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!hasCard()) {
					showToastResource(R.string.scm_errorinfo_nocard);
					return;
				}

				Intent intent;
				// Only the card_type string "5" opens mobile input with actionType 1. Every other
				// type, and a null studentCardInfo, goes to the same scan flow as the bind-card
				// row.
				if (studentCardInfo != null && String.valueOf(5).equals(studentCardInfo.getCard_type())) {
					intent = new Intent();
					intent.setClass(context, InputStudentMobileActivity.class);
					intent.putExtra("actionType", 1);
				} else {
					intent = new Intent(context, ScanActivity.class);
					intent.putExtra("comefrom", "huanji");
					intent.putExtra("back", "finish");
				}
				startActivity(intent);
			}
		});

		findViewById(R.id.set_familynum_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!hasCard()) {
					showToastResource(R.string.scm_errorinfo_nocard);
					return;
				}

				if (isCardUnsupported()) {
					showToastResource(R.string.scm_errorinfo_nosurport);
					return;
				}

				// Having a card type is not enough here: the card info must also have been loaded
				// into the cache, or a different toast is shown.
				if (studentCardInfo != null) {
					Intent intent = new Intent();
					intent.setClass(context, DuLianKaEditActivity.class);
					startActivity(intent);
				} else {
					showToastResource(R.string.scm_errorinfo_card);
				}
			}
		});
	}

	/**
	 * Reads live_in_school from the student info reply. A value that is not a number makes
	 * Integer.valueOf throw; the catch block handles it and the label keeps its old text. A
	 * negative value is shown but not saved, so the preference keeps the last non-negative value.
	 * A missing or empty value is only logged, while a request error sets the label to fixed text.
	 */
	private void loadLiveInSchool() {
		if (TextUtils.isEmpty(stuNum)) {
			LogUtil.e("缺少学生信息");
			return;
		}
		FamilyApi.getStudentInfo(context, stuNum, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						if (json != null && json.has("live_in_school")) {
							String liveInSchool = json.getString("live_in_school");
							if (!TextUtils.isEmpty(liveInSchool)) {
								int type = Integer.valueOf(liveInSchool);
								stuStateText.setText(LearningModeConfig.getInstance().getBoardingTypeName(type));
								if (type >= 0) {
									PreferencesUtils.putInt(context, "student_live_school", type);
								}
								return;
							}
						}
						LogUtil.e("live_in_school is null.");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errorString = new ErrorMessageHelper().getErrorMessage(context, error);
				LogUtil.e("getStudentInfo error: " + errorString);
				stuStateText.setText("无");
			}
		});
	}

	/**
	 * The reply must contain card_type, and getString throws when card_no or mobile is missing, so
	 * the cache is updated only when all three are present. The cache is written before the type
	 * is parsed, so a type that is not a number is still cached but leaves the label unchanged.
	 */
	private void loadCardInfo() {
		if (TextUtils.isEmpty(stuNum)) {
			LogUtil.e("缺少学生信息");
			return;
		}
		FamilyApi.getFamilyInfo(context, stuNum, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						if (json != null && json.has("card_type")) {
							String cardType = json.getString("card_type");
							String cardNo = json.getString("card_no");
							String mobile = json.getString("mobile");
							StudentCardInfo cardInfo = new StudentCardInfo();
							cardInfo.setCard_type(cardType);
							cardInfo.setCard_no(cardNo);
							cardInfo.setMobile(mobile);
							CacheManager.setStudentCardInfo(cardInfo);
							int type = Integer.valueOf(cardType);
							if (type >= 0) {
								cardTypeText.setText(LearningModeConfig.getInstance().getCardTypeName(type));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errorString = new ErrorMessageHelper().getErrorMessage(context, error);
				LogUtil.e("getCardInfo error: " + errorString);
			}
		});
	}

	/**
	 * Any reply that contains a status object counts as success. Its code and message are only
	 * logged; then a toast is shown and the boarding state is reloaded from the server. A reply
	 * that cannot be parsed shows nothing.
	 */
	private void updateLiveInSchool(final int type) {
		if (TextUtils.isEmpty(stuNum)) {
			LogUtil.e("缺少学生信息");
			showToastResource(R.string.scm_errorinfo_stu);
			return;
		}
		FamilyApi.setLiveInSchool(context, stuNum, type, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject responseJson = new JSONObject(response);
					if (responseJson != null && responseJson.has("status")) {
						JSONObject subJson = responseJson.getJSONObject("status");
						String code = subJson.getString("code");
						String message = subJson.getString("message");
						LogUtil.i("setStudentInfo ok: " + code + "->" + message);
						showToastResource(R.string.scm_modify_ok);
						loadLiveInSchool();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errorString = new ErrorMessageHelper().getErrorMessage(context, error);
				LogUtil.e("setStudentInfo error: " + errorString);
				showMessage(errorString);
			}
		});
	}

	private void openAttendanceSettings() {
		new UserSessionManager(context).openTeachingManager();
	}

	// Picks the last user if it matches the current student number, otherwise the first one
	private PingAnTongUserTable findPingAnTongUser() {
		ArrayList<PingAnTongUserTable> pinganUsers = LocalUserStore.getInstance().getUsers(this);
		PingAnTongUserTable pinganUser = null;
		if (pinganUsers != null && pinganUsers.size() != 0) {
			for (PingAnTongUserTable pu : pinganUsers) {
				pinganUser = pu;
				String stuNum = CacheManager.getStuNum();
				if (!TextUtils.isEmpty(stuNum) && stuNum.equals(pu.getStuCode())) {
					continue;
				}
				pinganUser = pinganUsers.get(0);
			}
		}
		return pinganUser;
	}

	/**
	 * Both checks read the cached type each time, so a type changed on another screen takes effect
	 * without refresh.
	 */
	private boolean hasCard() {
		return CacheManager.getStudentCartType() != 0;
	}

	private boolean isCardUnsupported() {
		return CacheManager.getStudentCartType() == 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}
}
