/*
 * Shows the schools of an area grouped by study stage in a tabbed pager, then hands the chosen
 * school to class selection. initPager builds the stage list, narrowed for teachers to their
 * cached stages. loadSchools then fetches each stage's schools one request at a time and fills the
 * pager only after every stage has answered. During registration the right button saves the school
 * and routes onward. From settings it opens class selection for a result and passes that screen's
 * "selected" flag back through finishWithResult.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseFragmentActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.widget.indicator.PagerSlidingTabStrip;
import com.valrivel.register.adapter.StagePagerAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.SchoolCache;
import com.valrivel.register.cache.StageCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

@Route(path = "/register/SelectSchoolActivity")
public class SelectSchoolActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Request code matched in onActivityResult to take the class-selection result.
	 */
	private static final int REQUEST_SELECT_CLASS = 1550;

	@Autowired
	String areaId;
	@Autowired
	boolean isFromSetting = false;

	private PagerSlidingTabStrip tabIndicator;
	private ViewPager viewPager;
	private FragmentManager fragmentManager;
	private List<StuStage> stages;
	private StagePagerAdapter pagerAdapter;

	private Map<StuStage, List<School>> stageSchools;

	/**
	 * Sets a result only when it is true or the screen came from settings; otherwise it just
	 * finishes.
	 */
	private void finishWithResult(boolean result) {
		if (result || isFromSetting) {
			Intent data = getIntent();
			data.putExtra("selected", result);
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}

	/**
	 * For a teacher with a non-empty cached stage JSON array, keeps each stage whose name equals
	 * some entry's "name". For example, if only one stage name is cached, one tab remains. When
	 * there is no match, the account is not a teacher, or any step throws, all stages are
	 * returned.
	 */
	private List<StuStage> filterStagesForTeacher(List<StuStage> allStages) {
		List<StuStage> teacherStage = new ArrayList<StuStage>();
		try {
			final AcountInfo2 accountInfo2 = AccountCache.getInstance().getAccountInfo(getContext());
			if (accountInfo2 != null && accountInfo2.getRole() == AcountInfo2.RoleDefine.teacher) {
				String stageName = StageCache.getInstance().getStageJson(getContext());
				if (stageName.length() > 0) {
					final JSONArray stageJson = new JSONArray(stageName);
					if (stageJson.length() > 0) {
						for (StuStage stage : allStages) {
							for (int i = 0; i < stageJson.length(); i++) {
								if (stage.getName().equals(stageJson.getJSONObject(i).get("name"))) {
									teacherStage.add(stage);
									break;
								}
							}
						}
					}
					if (teacherStage.size() > 0) {
						allStages = teacherStage;
					}
				}
			}
		} catch (Exception e) {
			// 出错时保留全部学段
		}
		return allStages;
	}
	
	private void initPager() {
		fragmentManager = getSupportFragmentManager();
		viewPager = (ViewPager) this.findViewById(R.id.view_pager);
		
		stages = Arrays.asList(StuStage.values());
		stages = filterStagesForTeacher(stages);
		
		viewPager.setOffscreenPageLimit(0);
		pagerAdapter = new StagePagerAdapter(this, stages);
		viewPager.setAdapter(pagerAdapter);
		
		// The dialog stays up until every stage has loaded or a request fails.
		showProgressDialog3(R.string.waiting);
		
		// Starts the chain at index 0, so at least one stage must be present.
		loadSchools(0, stages.get(0));
		
	}

	/**
	 * Results are keyed by stage, and insertion order follows the request order.
	 */
	private Map<StuStage, List<School>> schoolsByStage = new LinkedHashMap<StuStage, List<School>>();
	public void loadSchools(final int index, final StuStage stage) {
		// 所有学段加载完成后再刷新页面
		if (schoolsByStage.size() == stages.size()) {
			dismissProgressDialog2();
			pagerAdapter.clearSchools();
			viewPager.removeAllViews();
			pagerAdapter.setSchools(schoolsByStage);
			tabIndicator.setViewPager(viewPager);
			viewPager.setCurrentItem(0);
			return;
		}

			Response.Listener<List<School>> callback = new Response.Listener<List<School>>() {
				
				@Override
				public void onResponse(List<School> data) {
					// A response that arrives when pagerAdapter is null is dropped, and the chain
					// stops.
					if (pagerAdapter != null) {
						schoolsByStage.put(stage, data);
						int i = (index + 1) % stages.size();
						loadSchools(i, stages.get(i));
					}
				}
			};
			// On failure errorListener dismisses the dialog and shows a toast; no further stage is
			// requested, so the pager stays empty.
			RegisterApi.querySchool(getContext(), areaId, stage.getCode(), callback, errorListener);
	}
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError arg0) {
			dismissProgressDialog2();
			ErrorMessageHelper helper = new ErrorMessageHelper();
			String errMsg = helper.getErrorMessage(getContext(), arg0);
			showToast(errMsg);
		}
	};

	/**
	 * Sets up the title bar and buttons, and looks up tabIndicator, which loadSchools binds once
	 * all stages have loaded.
	 */
	private void notifyFragmentsStateNotSaved() {
		ImageButton leftBack = (ImageButton) findViewById(R.id.image_btn_left);
		Button right = (Button) findViewById(R.id.btn_right);

		leftBack.setVisibility(View.VISIBLE);
		right.setVisibility(View.VISIBLE);
		right.setText(isFromSetting ? R.string.next : R.string.next);
		leftBack.setOnClickListener(this);
		right.setOnClickListener(this);

		TextView centerTxt = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		centerTxt.setText(R.string.select_school);

		tabIndicator = (PagerSlidingTabStrip) findViewById(R.id.tab_indicator);
	}

	private void onNextClicked() {
		School school = pagerAdapter.getSelectedSchool();
		// A school must be selected and have a non-empty id, so class selection never falls back
		// to the SSO school.
		if (school == null || TextUtils.isEmpty(school.schoolId)) {
			showToast("请选择学校");
			return;
		}
		
		if (!isFromSetting) {
			SchoolCache.getInstance().saveSchool(getContext(), school);
			AcountInfo2 info = AccountCache.getInstance().getAccountInfo(this);
			if (info != null && info.isTeacher(info.getJiaoyuka())) {
				RouteNavigator.navigate("/register/ChoseSubjectActivity");
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("school_id", school.schoolId);
				RouteNavigator.navigateWithExtras("/register/SelectClassActivity", bundle);
			}
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("school_id", school.schoolId);
			bundle.putBoolean("isFromSetting", isFromSetting);
			RouteNavigator.navigateForResult(this, "/register/SelectClassActivity", bundle, REQUEST_SELECT_CLASS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is ignored. When class selection is closed by its back button it sets no
		// result, data is null, and this screen stays open.
		if (requestCode == REQUEST_SELECT_CLASS && data != null) {
			finishWithResult(data.getExtras().getBoolean("selected", false));
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_btn_left:
			// Back sends a false result only when opened from settings.
			finishWithResult(false);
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
		setContentView(R.layout.act_select_school);

		RouteNavigator.inject(this);

		// Views, including tabIndicator, must exist before initPager starts loading.
		notifyFragmentsStateNotSaved();
		initPager();
		
	}

}
