/*
 * Handles the city-then-district step of registration, or of a change made from settings, and ends
 * by navigating to a school or stage screen. onCreate injects the route extras. loadCurrentArea
 * then takes the current area id from the cached Domain or from the session and counts its
 * dot-separated parts: three parts skip the lists and go straight to the next step, and any other
 * count fills the left list through RegisterApi.queryCity. Choosing a city queries its districts
 * into the right list. The next button checks the choice, stores the city and district in
 * preferences and navigates on. In settings mode the school screen is opened for a result, and
 * that result is passed back to this screen's caller.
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
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.register.adapter.ChildAreaAdapter;
import com.valrivel.register.adapter.ParentAreaAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/register/SelectCityActivity")
public class SelectCityActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	// 市列表
	private ListView parentList;
	// 地区列表
	private ListView childList;

	private ParentAreaAdapter parentAdapter;
	private ChildAreaAdapter childAdapter;

	// 当前选中地区
	private Area previousArea;
	/**
	 * Null until a district is tapped and reset to null whenever a city is chosen, so a city that
	 * is not a node needs a fresh district choice.
	 */
	private Area selectedArea;

	// 当前选中城市
	private City selectedCity = new City();

	/**
	 * 是否来自设置页面
	 */
	@Autowired
	boolean isFromSetting = false;

	/**
	 * Request code used by both settings-mode launches of the school screen and matched in
	 * onActivityResult.
	 */
	private static final int REQUEST_SELECT_SCHOOL = 1542;


	/**
	 * Builds the left list from the area id of the logged-in user's Domain, or, when there is no
	 * user, from getCurrentAreaId and the cached Domain. When that id has exactly two
	 * dot-separated parts, the server response is ignored and the list holds one City built from
	 * the Domain with isNode "0", so a district must still be picked. Example: id a.b gives two
	 * parts and a one-row list, while a one-part or four-part id uses the response as is.
	 */
	private Response.Listener<List<City>> cityListener = new Response.Listener<List<City>>() {

		@Override
		public void onResponse(List<City> response) {
			dismissLoading();
			if (response != null && response.size() > 0) {
				User user = ProcessUtil.getUser(SelectCityActivity.this);
				if (user != null) {
					Domain domain = user.getDomain();
					int leavel = domain.getAreaId().split("\\.").length;
					if (leavel == 2) {
						City city = new City();
						city.areaCode = domain.getAreaCode();
						city.areaId = domain.getAreaId();
						city.areaname = domain.getAreaName();
						city.isNode = "0";
						List<City> list = new ArrayList<City>();
						list.add(city);
						parentAdapter = new ParentAreaAdapter(getContext(), list, parentList);
					} else {
						parentAdapter = new ParentAreaAdapter(getContext(), response, parentList);
					}
				} else {
					String currentAreaId = getCurrentAreaId();
					int leavel = currentAreaId.split("\\.").length;
					Domain domain = DomainCache.getInstance().getDomain(getContext());
					if (leavel == 2 && domain != null) {
						City city = new City();
						city.areaCode = domain.getAreaCode();
						city.areaId = domain.getAreaId();
						city.areaname = domain.getAreaName();
						city.isNode = "0";
						List<City> list = new ArrayList<City>();
						list.add(city);
						parentAdapter = new ParentAreaAdapter(getContext(), list, parentList);
					} else {
						parentAdapter = new ParentAreaAdapter(getContext(), response, parentList);
					}
				}

				parentList.setAdapter(parentAdapter);
				// Selecting the first row in code starts its district query at once, without a
				// tap.
				onParentItemSelected(0);
			}
		}

	};

	private Response.Listener<List<Area>> childAreaListener = new Response.Listener<List<Area>>() {
		@Override
		public void onResponse(List<Area> response) {
			dismissLoading();
			// A null or empty district list leaves the right list empty, because
			// onParentItemSelected already cleared it, and no click listener is attached.
			if (response != null && response.size() > 0) {
				childAdapter = new ChildAreaAdapter(getContext(), response);
				childList.setAdapter(childAdapter);
				childList.setOnItemClickListener(SelectCityActivity.this);
			}
		}

	};

	/**
	 * From settings the school screen is always opened for a result. Otherwise a cached account
	 * that passes isTeacher for its getJiaoyuka() value goes to the stage screen, and any other
	 * account, including a missing one, goes to the school screen; neither of these waits for a
	 * result.
	 */
	private void openNextStep(String areaId) {
		if (isFromSetting) {
			Bundle bundle = new Bundle();
			bundle.putString("areaId", areaId);
			bundle.putBoolean("isFromSetting", isFromSetting);
			RouteNavigator.navigateForResult(this, "/register/SelectSchoolActivity", bundle, REQUEST_SELECT_SCHOOL);
		} else {
			AcountInfo2 acountInfo = AccountCache.getInstance().getAccountInfo(this);
			if (acountInfo != null && acountInfo.isTeacher(acountInfo.getJiaoyuka())) {
				Bundle bundle = new Bundle();
				bundle.putString("areaId", areaId);
				RouteNavigator.navigate("/register/ChoseStageActivity", bundle);
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("areaId", areaId);
				RouteNavigator.navigate("/register/SelectSchoolActivity", bundle);
			}
		}
	}

	private void loadCurrentArea() {
		showLoading(R.string.waiting);
		// 根据当前session的areaid进行查询
		String areaId = getCurrentAreaId();
		// An empty id from getCurrentAreaId splits into one part, so it goes to queryCity instead
		// of the next step.
		int level = areaId.split("\\.").length;
		if (level == 3) {
			openNextStep(areaId);
		} else {
			RegisterApi.queryCity(getContext(), areaId, cityListener, getErrorListener());
		}
	}

	/**
	 * Tries the Domain from a new DomainCache instance first, then the area fid from the session's
	 * auth info. Returns an empty string when neither source is present or any step throws.
	 */
	private String getCurrentAreaId() {
		try {
			String areaId = "";
			DomainCache domainCache = new DomainCache();
			Domain domain = domainCache.getDomain(getContext());
			if (domain != null) {
				areaId = domain.getAreaId();
			} else {
				UserSessionManager sessionManager = new UserSessionManager(this);
				SSOAuthInfo authInfo = sessionManager.getAuthInfo();
				if (authInfo != null && authInfo.getAreaInfo() != null) {
					areaId = authInfo.getAreaInfo().fid;
				} else {
					return "";
				}
			}
			return areaId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private void initViews() {
		ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
		Button confirmBtn = (Button) findViewById(R.id.btn_right);
		backBtn.setVisibility(View.VISIBLE);
		confirmBtn.setVisibility(View.VISIBLE);
		confirmBtn.setText(R.string.next);
		backBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);

		TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		title.setText(R.string.select_city);

		parentList = (ListView) findViewById(R.id.lv_parent);

		childList = (ListView) findViewById(R.id.lv_child);

		parentList.setOnItemClickListener(this);
	}

	private void confirmSelection() {
		// A city whose isNode is "1" is final and its own id is used; otherwise a district must
		// also be selected. Example: a city with isNode "0" and no tapped district shows the toast
		// and stays on this screen.
		if (selectedCity == null || TextUtils.isEmpty(selectedCity.areaId)) {
			showToast("请选择地区");
			return;
		}
		String areaId;
		if (selectedCity.isNode.equals("1")) {
			areaId = selectedCity.areaId;
		} else {
			if (selectedArea == null || TextUtils.isEmpty(selectedArea.areaId)) {
				showToast("请选择地区");
				return;
			}
			areaId = selectedArea.areaId;
		}

		// Both values are stored even when selectedArea is null for a node city.
		PreferencesUtils.storeObject(getContext(), "regist_city", selectedCity);
		PreferencesUtils.storeObject(getContext(), "regist_area", selectedArea);
		// With isFromSetting false, openNextStep takes its account-based branch. The settings case
		// is built here inline with the same bundle openNextStep would use.
		if (!isFromSetting) {
			openNextStep(areaId);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("areaId", areaId);
			bundle.putBoolean("isFromSetting", isFromSetting);
			RouteNavigator.navigateForResult(this, "/register/SelectSchoolActivity", bundle, REQUEST_SELECT_SCHOOL);
		}
	}

	private void onParentItemSelected(int position) {
		// The adapter gets the new index, and the list is invalidated so it redraws with that
		// index.
		parentAdapter.setSelectedIndex(position);
		parentAdapter.notifyDataSetInvalidated();

		selectedCity = (City) parentAdapter.getItem(position);
		selectedArea = null;
		// The right list is emptied before the query so that the previous city's districts never
		// appear under the new city while the request runs.
		childList.setAdapter(null);

		RegisterApi.queryArea(getContext(), selectedCity.areaId, childAreaListener, getErrorListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == REQUEST_SELECT_SCHOOL) {
			if (data != null) {
				// In settings mode any returned data closes this screen; in registration mode only
				// a true selected flag does. The flag is put on this activity's own start intent
				// and returned with RESULT_CANCELED.
				boolean backHasChanged = data.getExtras().getBoolean("selected", false);
				if (backHasChanged || isFromSetting) {
					// 把有选择的消息传给用户所在的页面
					Intent intent = getIntent();
					intent.putExtra("selected", backHasChanged);
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_btn_left:
				finish();
				break;

			case R.id.btn_right:
				confirmSelection();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.act_select_city);
		RouteNavigator.inject(this);
		initViews();
		loadCurrentArea();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.lv_parent:
				onParentItemSelected(position);
				break;
			case R.id.lv_child:
				// Only one district keeps isChecked set: the one tapped before is cleared before
				// the new one is marked and the adapter refreshed.
				if (previousArea != null) {
					previousArea.isChecked = false;
				}

				selectedArea = (Area) parent.getItemAtPosition(position);
				selectedArea.isChecked = true;
				childAdapter.notifyDataSetChanged();

				previousArea = selectedArea;
				break;
		}
	}
}
