/*
 * Lets the user pick a grade, then a class in that grade, from the class list the server returns
 * for a school, and then either continues a registration flow or submits a class change. onCreate
 * injects the route extras, builds the views, and only then calls loadData, because gradeListener
 * needs gradeList and classAdapter to exist. Taps on the two lists keep selectedGrade and
 * selectedClass current, and the class's isChecked flag marks the ticked row. The right button's
 * path depends on isFromSetting, the account and the cached business type. Class changes go
 * through ClassModifyController, whose callbacks are the methods implemented here.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.classmodify.ClassModifyCallback;
import com.obteria.macyandlarry.business.classmodify.ClassModifyController;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.StudentInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.register.adapter.ClassAdapter;
import com.valrivel.register.adapter.GradeAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.BusinessCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择班级
 */
@Route(path = "/register/SelectClassActivity")
public class SelectClassActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ClassModifyCallback {

	/**
	 * Injected by RouteNavigator.inject in onCreate; when true the button reads save and
	 * onNextClicked submits a class change instead of continuing registration.
	 */
	@Autowired
	boolean isFromSetting = false;
	/**
	 * School whose classes are queried; when empty, loadData replaces it with the cached SSO
	 * school id, or "" if there is no SSO info.
	 */
	@Autowired(name = "school_id")
	String schoolId;

	private ListView gradeList; // 年级

	private ListView classList; // 班级
	private ClassAdapter classAdapter;
	private GradeAdapter gradeAdapter;

	private User user;
	private StudentInfo student;
	/**
	 * Set only by tapping a class row; a grade tap sets it back to null when the grade changes and
	 * a class was ticked.
	 */
	private GradeInfo.ClassInfo selectedClass;
	/**
	 * Starts as an empty placeholder so the class adapter has a list before the grades arrive.
	 */
	private GradeInfo selectedGrade = new GradeInfo();
	/**
	 * Remembers the ticked class so its isChecked flag can be cleared when another class or grade
	 * is chosen, keeping at most one class checked.
	 */
	private GradeInfo.ClassInfo lastSelectedClass;

	/**
	 * Built in initViews with this activity as its callback, so the loading, error and success
	 * methods below receive its results.
	 */
	private ClassModifyController presenter;

	@Override
	public void showLoading() {
		DialogUtil.getInstance().showProgressDialog(this, getString(R.string.setting_load_submit));
	}

	@Override
	public void onError(VolleyError error) {
		ErrorMessageHelper helper = new ErrorMessageHelper();
		String errMsg = helper.getErrorMessage(this, error);
		showToast(errMsg);
	}

	@Override
	public void onSuccess(Object data) {
		// A successful class change closes the screen with selected=true for the caller.
		finishWithResult(true);
	}

	@Override
	public void showError(String msg) {
		showToast(msg);
	}

	@Override
	public void hideLoading() {
		DialogUtil.getInstance().dismissProgressDialog();
	}

	/**
	 * Fills the grade list when the class query answers; on null or empty data it only dismisses
	 * the dialog. selectGrade(0) shows the first grade's classes without a tap.
	 */
	private Response.Listener<List<GradeInfo>> gradeListener = new Response.Listener<List<GradeInfo>>() {

		@Override
		public void onResponse(List<GradeInfo> data) {
			dismissProgressDialog();
			if (data != null && data.size() > 0) {
				gradeAdapter = new GradeAdapter(getContext(), data, gradeList);
				gradeList.setAdapter(gradeAdapter);
				selectGrade(0);
			}
		}
	};

	/**
	 * The flag travels as the "selected" extra on the launching intent under RESULT_CANCELED, so
	 * callers read the extra rather than the result code; SelectSchoolActivity reads it in
	 * onActivityResult.
	 */
	private void finishWithResult(boolean result) {
		Intent data = getIntent();
		data.putExtra("selected", result);
		setResult(RESULT_CANCELED, data);
		finish();
	}

	private void loadData() {
		showProgressDialog(R.string.waiting);

		user = ProcessUtil.getUser(this);
		// The student record is loaded only for non-teachers, because only submitStudentClass
		// needs its account.
		if (user != null && !user.isTeacher()) {
			student = CacheManager.getStuInfo();
		}

		if (TextUtils.isEmpty(schoolId)) {
			// schoolId为空时，从SSO信息获取schoolId
			SSOAuthInfo ssoAuthInfo = CacheManager.getAuthorInfo();
			schoolId = ssoAuthInfo != null ? ssoAuthInfo.getSchoolId() : "";
		}

		RegisterApi.querySchoolClass(getContext(), schoolId, gradeListener, getDefaultErrorListener());
	}

	private void initViews() {
		ImageButton leftBack = (ImageButton) findViewById(R.id.image_btn_left);
		Button right = (Button) findViewById(R.id.btn_right);

		leftBack.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);
		if (!isFromSetting) {
			AcountInfo2 account = AccountCache.getInstance().getAccountInfo(getContext());
			// 非教师且注册类型为2时，本界面即完成注册
			if (account == null || account.getRole() == AcountInfo2.RoleDefine.teacher
					|| BusinessCache.getInstance().getBusinessType(this) != 2) {
				right.setText(R.string.next);
			} else {
				right.setText(R.string.complete);
			}
		} else {
			right.setText(R.string.save);
		}
		leftBack.setOnClickListener(this);
		right.setOnClickListener(this);

		TextView centerTxt = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		centerTxt.setText(R.string.select_class);

		gradeList = (ListView) findViewById(R.id.lv_parent);
		classList = (ListView) findViewById(R.id.lv_child);

		gradeList.setOnItemClickListener(this);

		// An empty list lets ClassAdapter be created before any grade has loaded.
		selectedGrade.shoolClasses = Collections.emptyList();
		classAdapter = new ClassAdapter(getContext(), selectedGrade.shoolClasses);
		classList.setAdapter(classAdapter);
		classList.setOnItemClickListener(this);

		presenter = new ClassModifyController(null, this);
	}

	private void onNextClicked() {
		// A class must be both set and still checked; registration stores the grade and class in
		// preferences before routing on.
		if (selectedClass == null || !selectedClass.isChecked) {
			showToast("请选择班级");
			return;
		}

		if (!isFromSetting) {
			PreferencesUtils.storeObject(getContext(), "regist_grade", selectedGrade);
			PreferencesUtils.storeObject(getContext(), "regist_class", selectedClass);

			// 跳转到下一界面
			AcountInfo2 info = AccountCache.getInstance().getAccountInfo(this);
			// Teachers go to subject selection; other accounts go to parent mobile input unless
			// the business type is 2, in which case registration is submitted here.
			if (info != null && info.isTeacher(info.getJiaoyuka())) {
				RouteNavigator.navigate("/register/ChoseSubjectActivity");
			} else {
				int regType = BusinessCache.getInstance().getBusinessType(this);
				if (regType != 2) {
					RouteNavigator.navigate("/register/InputParentMobileActivity");
				} else {
					submitRegistration();
				}
			}
		} else {
			if (user != null && user.isTeacher()) {
				submitTeacherClass();
			} else {
				submitStudentClass();
			}
		}
	}

	/**
	 * Highlights the grade at position and shows its classes. It runs from gradeListener with 0
	 * and, unlike a grade tap, does not clear a ticked class.
	 */
	private void selectGrade(int position) {
		gradeAdapter.setSelectedPosition(position);
		gradeAdapter.notifyDataSetInvalidated();

		selectedGrade = (GradeInfo) gradeAdapter.getItem(position);

		classAdapter.setList(selectedGrade.shoolClasses);
	}

	/**
	 * Each failing check shows its own toast, so a missing class and a missing student give two
	 * toasts. The code fields are checked only once both selections exist, which avoids reading
	 * fields of null.
	 */
	private void submitStudentClass() {
		boolean err = false;
		if (selectedClass == null || selectedGrade == null) {
			showToast(R.string.setting_error_noclass);
			err = true;
		}
		if (!err) {
			if (TextUtils.isEmpty(selectedClass.classCode) || TextUtils.isEmpty(selectedGrade.gradeCode)) {
				showToast(R.string.setting_error_noclass);
				err = true;
			}
		}
		if (student == null || TextUtils.isEmpty(student.studentAccount)) {
			showToast(R.string.errinfo_student);
			err = true;
		}

		if (!err) {
			// Uses the injected or SSO-derived schoolId, not the schoolId field of the class.
			presenter.changeStudentClass(this, student.studentAccount, this.schoolId, selectedGrade.gradeCode, selectedClass.classCode);
		}
	}

	private void submitTeacherClass() {
		boolean err = false;
		if (selectedClass == null || selectedGrade == null) {
			showToast(R.string.setting_error_noclass);
			err = true;
		}
		if (!err) {
			if (TextUtils.isEmpty(selectedClass.classCode) || TextUtils.isEmpty(selectedGrade.gradeCode)) {
				showToast(R.string.setting_error_noclass);
				err = true;
			}
		}

		if (!err) {
			presenter.changeTeacherClass(this, "A", this.schoolId, selectedGrade.gradeCode, selectedClass.classCode, selectedClass.classId);
		}
	}

	/**
	 * A response whose status code is 1 opens the success screen. Any other code, or an "error"
	 * object, shows its message. A response with neither key only dismisses the dialog, and a
	 * parse failure shows a toast.
	 */
	private void submitRegistration() {
		Response.Listener<String> action = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				dismissProgressDialog();
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("status")) {
						JSONObject status = json.getJSONObject("status");
						int errorcode = status.getInt("code");
						if (1 == errorcode) {
							startActivity(new Intent(getContext(), RegisterSuccessActivity.class));
						} else {
							showToast(status.getString("message"));
						}
					} else if (json.has("error")) {
						JSONObject status = json.getJSONObject("error");
						showToast(status.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("类型转化失败");
				}
			}
		};

		Response.ErrorListener errorAction = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				dismissProgressDialog();
				try {
					DialogUtil.getInstance().dismissProgressDialog();
					ErrorMessageHelper helper = new ErrorMessageHelper();
					String errMsg = helper.getErrorMessage(getContext(), arg0);
					showToast(errMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		super.showProgressDialog(R.string.registersubmitregistertip);
		// School, grade and class codes all come from selectedClass here, not from selectedGrade.
		RegisterApi.registerStudent(getContext(), AccountCache.getInstance().getAccountInfo(this), selectedClass.schoolId, selectedClass.gradeCode, selectedClass.classCode, action, errorAction);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_btn_left:
			finish();
			break;
		case R.id.btn_right:
			onNextClicked();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_select_city);

		// Injection must come before initViews, which reads isFromSetting for the button label,
		// and before loadData, which reads schoolId.
		RouteNavigator.inject(this);

		initViews();
		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.lv_parent:
			gradeAdapter.setSelectedPosition(position);
			gradeAdapter.notifyDataSetChanged();

			GradeInfo grade = (GradeInfo) parent.getItemAtPosition(position);
			// Grades are compared by reference. Tapping the current grade again keeps the ticked
			// class, while switching grades unchecks it and clears both selections.
			if (grade != selectedGrade && lastSelectedClass != null) {
				lastSelectedClass.isChecked = false;
				lastSelectedClass = null;
				selectedClass = null;
			}
			selectedGrade = grade;
			classAdapter.setList(selectedGrade.shoolClasses);
			// Rebinding the class list to the new grade's classes; the click listener is set again
			// on the same list.
			classList.setOnItemClickListener(this);
			break;
		case R.id.lv_child:
			// Unchecks the previous class before checking the new one, so the adapter redraws a
			// single tick.
			if (lastSelectedClass != null) {
				lastSelectedClass.isChecked = false;
			}

			selectedClass = (GradeInfo.ClassInfo) parent.getItemAtPosition(position);
			selectedClass.isChecked = true;
			classAdapter.notifyDataSetChanged();
			lastSelectedClass = selectedClass;
			break;
		}

	}


}
