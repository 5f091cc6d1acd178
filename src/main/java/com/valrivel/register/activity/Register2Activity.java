/*
 * Second registration step: shows the mobile saved in step one, stores the code the user types in
 * AccountCache and sends it to one of two server checks. Teachers, and any business type other
 * than 2, go through verifyEduCard. Its reply can fill school, subjects, role and parent mobiles
 * into the caches and routes to city selection, the input summary or the success screen.
 * Business-type-2 non-teachers go through verifyValidCode, whose status reply leads to city
 * selection. The back button asks for confirmation before finishing.
 */
package com.valrivel.register.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.SubjectHelper;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.BusinessCache;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.SubjectCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.School;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册的第二步， 填写信息后，在这一页进行确认，
 */
@Route(path = "/register/Register2Activity")
public class Register2Activity extends BaseActivity implements View.OnClickListener {

	/**
	 * Parses the mobile-check reply. status.code 1 moves to city selection, and any other code
	 * shows status.message. An error object shows its message. A reply with neither key only hides
	 * the progress, and text that is not JSON shows a fixed conversion-failure message. Example:
	 * {"status":{"code":0,"message":"x"}} shows x.
	 */
	public void handleResponse(String res)
	{
		dismissProgress();
		try
		{
			JSONObject jsono = new JSONObject(res);
			if(jsono.has("status"))
			{
				JSONObject status = jsono.getJSONObject("status");
				int code = status.getInt("code");
				if(code == 1)
				{
					RouteNavigator.navigate("/register/SelectCityActivity");
				}
				else
				{
					showMessage(status.getString("message"));
				}
			}
			else if(jsono.has("error"))
			{
				JSONObject error = jsono.getJSONObject("error");
				showMessage(error.getString("message"));

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			showMessage("类型转化失败");
		}
	}

	/**
	 * An empty code stops with a tip before any request. The request sends the whole cached
	 * account rather than the code alone, so the code must already be saved in the cache, as the
	 * register button does first.
	 */
	private void verifyValidCode(String code)
	{
		if (TextUtils.isEmpty(code))
		{
			showMessage(R.string.registervalidcodeisnulltip);
			return;
		}

		Response.Listener<String> listener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				handleResponse(response);
			}
		};

		Response.ErrorListener error = new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				dismissProgress();
				try
				{
					// Also closes the DialogUtil progress dialog; any exception while building or
					// showing the message is printed and ignored.
					DialogUtil.getInstance().dismissProgressDialog();
					ErrorMessageHelper helper = new ErrorMessageHelper();
					String msg = helper.getErrorMessage(getContext(), error);
					showMessage(msg);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		super.showProgress(R.string.registervalidMobiletip);
		RegisterApi.checkMobile(getContext(),AccountCache.getInstance().getAccountInfo(this) ,listener, error);
	}

	/**
	 * Prefills from the cache: the mobile goes to a read-only TextView, and a code entered on an
	 * earlier visit is restored into the edit.
	 */
	protected void fillMobileAndCode()
	{
		//设置默认值
		AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(this);
		if(accountInfo != null)
		{
			TextView mobileView = (TextView) this.findViewById(R.id.mobile);
			if ( mobileView != null){
				mobileView.setText(accountInfo.getMobile());
			}
			EditText codeEdit = (EditText) this.findViewById(R.id.validcode);
			if ( codeEdit != null) {
				codeEdit.setText(accountInfo.getValidationCode());
			}
		}
	}

	public void setupRegisterButton()
	{
		Button registButton = (Button) this.findViewById(R.id.register);
		registButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				//保存到cache中
				AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(Register2Activity.this);
				EditText codeEdit = (EditText) Register2Activity.this.findViewById(R.id.validcode);
				accountInfo.setValidationCode(codeEdit.getText().toString());
				AccountCache.getInstance().saveAccountInfo(Register2Activity.this, accountInfo);
				// Routing example: a teacher goes to verifyEduCard; a parent with business type 1
				// also goes to verifyEduCard; a parent with business type 2 goes to
				// verifyValidCode. Both calls receive the code just saved.
				if ((accountInfo.getRole() == AcountInfo2.RoleDefine.teacher) ||
						(BusinessCache.getInstance().getBusinessType(Register2Activity.this) != 2)) {
					verifyEduCard(accountInfo.getValidationCode());
				} else {
					verifyValidCode(accountInfo.getValidationCode());
				}
			}
		});
	}

	/**
	 * The listener defines its own handleResponse, which shadows the activity method of the same
	 * name, so this reply is never read as a status-code response.
	 */
	private void verifyEduCard(String mobile)
	{
		if (TextUtils.isEmpty(mobile))
		{
			showMessage(R.string.registervalidcodeisnulltip);
			return;
		}

		Response.Listener<String> listener = new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				handleResponse(response);
			}

			public void handleResponse(String res)
			{
				try {
					dismissProgress();
					JSONObject jsono = new JSONObject(res);
					if (jsono.has("error")) {
						JSONObject error = jsono.getJSONObject("error");
						showMessage(error.getString("message"));
					} else {
						// isNewReg 1: the returned username is saved and the flow continues to
						// city selection. Otherwise only a reply carrying forRole is acted on;
						// without it nothing happens after the progress hides.
						if (StringUtil.parseInt(jsono.getString("isNewReg")) == 1) {
							AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(Register2Activity.this);
							accountInfo.setIsNewReg(1);
							accountInfo.setEduCardUsername(jsono.getString("username"));
							AccountCache.getInstance().saveAccountInfo(Register2Activity.this, accountInfo);
							RouteNavigator.navigate("/register/SelectCityActivity");
						} else {
							if (jsono.has("forRole")) {
								AcountInfo2 accountInfo = AccountCache.getInstance().getAccountInfo(Register2Activity.this);
								accountInfo.setIsNewReg(0);
								// For "t", the school comes from teacher.groupOfUser (groupCode,
								// groupName) plus the first studyStageCodes entry. Each subject
								// type code is turned into a name and added to SubjectCache.
								if (StringUtil.getNotNullStr(jsono.getString("forRole")).equals("t")) {
									//老师
									accountInfo.setRole(AcountInfo2.RoleDefine.teacher);
									// 保存所在学校
									JSONObject teacher = new JSONObject(jsono.getString("teacher"));
									JSONObject groupOfUser = new JSONObject(teacher.getString("groupOfUser"));
									// The parsed areaId object is discarded, but parsing still
									// throws if areaId is missing or not a JSON object. That ends
									// the handler in the outer catch before the school is saved.
									new JSONObject(groupOfUser.getString("areaId"));
									School school = new School();
									school.schoolId = groupOfUser.getString("groupCode");
									school.schoolName = groupOfUser.getString("groupName");
									// The first stage code, as SchoolFragment stores a school's stage.
									school.stage = teacher.getJSONArray("studyStageCodes").getString(0);
									SchoolCache.getInstance().saveSchool(getContext(),school);
									//保存科目
									JSONArray subjectsArray = teacher.getJSONArray("subjects");
									for (int i = 0; i < subjectsArray.length(); i++){
										int subjectType = StringUtil.parseInt(subjectsArray.getString(i));
										String subjectName = SubjectHelper.getSubjectNameBySubjectType(subjectType);
										SubjectCache.getInstance().updateSubject(Register2Activity.this,subjectName);
									}
								} else if (StringUtil.getNotNullStr(jsono.getString("forRole")).equals("s")) {
									//学生
									JSONObject student = new JSONObject(jsono.getString("student"));
									JSONObject parent1 = null;
									JSONObject parent2 = null;
									JSONObject parent3 = null;
									// Each parent is optional: an empty string leaves it null, and
									// text that is not a JSON object is treated as absent instead
									// of failing the whole reply.
									if (StringUtil.getNotNullStr(student.getString("parent1")).length() > 0) {
										try {
											parent1 = new JSONObject(student.getString("parent1"));
										} catch (Exception e) {
											parent1 = null;
										}
									}
									if (StringUtil.getNotNullStr(student.getString("parent2")).length() > 0) {
										try {
											parent2 = new JSONObject(student.getString("parent2"));
										} catch (Exception e) {
											parent2 = null;
										}
									}
									if (StringUtil.getNotNullStr(student.getString("parent3")).length() > 0) {
										try {
											parent3 = new JSONObject(student.getString("parent3"));
										} catch (Exception e) {
											parent3 = null;
										}
									}
									//保存学校信息
									JSONObject school = new JSONObject(student.getString("school"));
									School s = new School();
									// The school id comes from the student record while the name
									// comes from the nested school object; no stage is set on this
									// path.
									s.schoolId = student.getString("schoolId");
									s.schoolName = school.getString("groupName");
									SchoolCache.getInstance().saveSchool(getContext(),s);
									//保存家长的联系方式
									accountInfo.setRole(StringUtil.parseInt(Init.getInstance().getRoleStudent()));
									// The role was just set to Init's student role code, so the
									// routing below sends this account to the success screen.
									if (parent1 != null) {
										accountInfo.setParentmobile1(parent1.getString("contactNumber"));
									}
									if (parent2 != null) {
										accountInfo.setParentmobile2(parent2.getString("contactNumber"));
									}
									if (parent3 != null) {
										accountInfo.setParentmobile3(parent3.getString("contactNumber"));
									}
								}
								//数据更新到cache
								accountInfo.setEduCardUsername(jsono.getString("username"));
								// Reached for "t", "s" and any other forRole. For any other value,
								// only isNewReg 0 and the username change, and routing uses the
								// role already cached.
								AccountCache.getInstance().saveAccountInfo(Register2Activity.this, accountInfo);
								if (accountInfo.getRole() == AcountInfo2.RoleDefine.teacher) {
									//老师类型用户
									RouteNavigator.navigate("/register/ShowAllInputInfoActivity");
								}
								else{
									//学生及家长本身
									RouteNavigator.navigate("/register/SuccessActUserActivity");
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A missing key or parse failure anywhere in the reply ends here with only a
					// stack trace; the progress was already hidden at the top of the try.
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener error = new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Posts the work to the UI thread before touching the progress dialog and showing
				// the message.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dismissProgress();
						ErrorMessageHelper helper = new ErrorMessageHelper();
						String msg = helper.getErrorMessage(getContext(), error);
						showMessage(msg);
					}
				});
			}
		};
		super.showProgress(R.string.registervalidEDUtip);
		RegisterApi.registerCheckEdu(getContext(),mobile,listener, error);
	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		this.setContentView(R.layout.act_register2);

		TextView title = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
		title.setText(R.string.registeracountinfotitletip);
		fillMobileAndCode();
		initBackButton();
		setupRegisterButton();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Centered dialog with two buttons: btn_dengdai only closes the dialog and keeps the user on
	 * this step, while btn_fanhui finishes the activity. Any exception while building the dialog
	 * is printed and ignored.
	 */
	private void showReturnDialog()
	{
		try
		{
			final Dialog dialog = DialogUtil.getInstance().showNotitleCustoDialogInWindowCenter(this,R.layout.act_register_validcode_returntip,  Gravity.CENTER, 1.0f);
			TextView showinfo = (TextView)dialog.findViewById(R.id.showinfo);
			showinfo.setText(R.string.registe_validcode_return_tip);
			View button = dialog.findViewById(R.id.btn_dengdai);
			button.setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			button = dialog.findViewById(R.id.btn_fanhui);
			button.setOnClickListener( new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Register2Activity.this.finish();
				}
			});
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Overrides the base back button so that tapping it opens showReturnDialog first.
	 */
	@Override
	protected void initBackButton() {
		ImageButton backButton = (ImageButton) this.findViewById(R.id.image_btn_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showReturnDialog();
			}
		});
	}
}
