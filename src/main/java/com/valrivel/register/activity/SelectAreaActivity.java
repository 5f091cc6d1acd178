/*
 * Lets the user pick a region by drilling down through up to three nested levels, then returns the
 * choice to the caller. loadAreas fills the top level from RegisterApi.queryYxAreaList. Tapping an
 * item whose getArea() list is non-empty shows those children and moves level down one step.
 * Tapping an item with no children ends the activity with RESULT_OK and the item as JSON. The
 * three header views switch back to a level that is already loaded, and every list change goes
 * through displayedAreas, the list the adapter was built on.
 */
package com.valrivel.register.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.qrcode.R;
import com.valrivel.register.adapter.AreaAdapter;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.entity.SelectArea;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/register/SelectAreaActivity")
public class SelectAreaActivity extends BaseActivity implements View.OnClickListener {

	TextView titleView;
	CheckedTextView provinceView, cityView, countryView;
	ListView areaList;
	AreaAdapter adapter;
	/**
	 * Last item tapped at any level and the value returnResult serialises, so it can be a
	 * top-level entry when that entry has no children.
	 */
	SelectArea selectedArea;
	private static final int PROVINCE_LEVEL = 0, CITY_LEVEL = 1, COUNTRY_LEVEL = 2;

	/**
	 * Shared with AreaAdapter by reference, so it is always cleared and refilled in place,
	 * followed by notifyDataSetChanged, and never reassigned.
	 */
	List<SelectArea> displayedAreas = new ArrayList<>();

	List<SelectArea> provinces = new ArrayList<>();

	List<SelectArea> cities = new ArrayList<>();

	List<SelectArea> countries = new ArrayList<>();

	/**
	 * Chooses which of provinces, cities or countries a tapped position indexes into.
	 */
	int level = PROVINCE_LEVEL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.ecom.jiaxiaoxinshi.R.layout.act_select_area);
		initViews();
	}

	private void initViews() {
		initTitleBar();
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText("选择区域");
		provinceView = (CheckedTextView) findViewById(com.ecom.jiaxiaoxinshi.R.id.ctv_province);
		cityView = (CheckedTextView) findViewById(com.ecom.jiaxiaoxinshi.R.id.ctv_city);
		countryView = (CheckedTextView) findViewById(com.ecom.jiaxiaoxinshi.R.id.ctv_country);
		provinceView.setOnClickListener(this);
		cityView.setOnClickListener(this);
		countryView.setOnClickListener(this);
		areaList = (ListView) findViewById(com.ecom.jiaxiaoxinshi.R.id.areaList);
		adapter = new AreaAdapter(this, displayedAreas);
		areaList.setAdapter(adapter);
		areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemSelected(position);
			}
		});
		loadAreas();
	}

	private void loadAreas() {
		showLoadingMessage("获取信息中");
		RegisterApi.queryYxAreaList(this, new Response.Listener<List<SelectArea>>() {
			@Override
			public void onResponse(List<SelectArea> response) {
				dismissLoading();
				// An empty response leaves the list blank with no message; only the error path
				// shows a toast.
				if (response.size() > 0) {
					provinces.addAll(response);
					displayedAreas.addAll(provinces);
					adapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissLoading();
				showToast("获取区域信息失败");
			}
		});
	}

	private void updateSelectionUi() {
		if (level == CITY_LEVEL) {
			cityView.setVisibility(View.VISIBLE);
			cityView.setChecked(true);
			provinceView.setChecked(false);
			// The header of the level just left shows the chosen name and the next header shows a
			// prompt. At CITY_LEVEL the third header is hidden because no children have been
			// loaded for the new choice yet.
			provinceView.setText(selectedArea.getName());
			cityView.setText("请选择");
			countryView.setVisibility(View.GONE);
		} else if (level == COUNTRY_LEVEL) {
			countryView.setVisibility(View.VISIBLE);
			provinceView.setChecked(false);
			cityView.setChecked(false);
			countryView.setChecked(true);
			cityView.setText(selectedArea.getName());
			countryView.setText("请选择");
		}
	}

	/**
	 * Does nothing while no item is selected; otherwise the result extra holds the Gson JSON of
	 * the selected SelectArea.
	 */
	private void returnResult() {
		if (selectedArea != null) {
			Intent data = new Intent();
			data.putExtra("result", new Gson().toJson(selectedArea));
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Example: tapping a province with two cities fills cities with them, shows them and sets
	 * CITY_LEVEL. Tapping a city whose getArea() is null or empty skips the drill-down and falls
	 * through to returnResult with that city.
	 */
	private void onItemSelected(int position) {
		if (level == PROVINCE_LEVEL) {
			selectedArea = provinces.get(position);
			if (selectedArea.getArea() != null && selectedArea.getArea().size() > 0) {
				cities.clear();
				cities.addAll(selectedArea.getArea());
				displayedAreas.clear();
				displayedAreas.addAll(cities);
				adapter.notifyDataSetChanged();
				level = CITY_LEVEL;
				updateSelectionUi();
				return;
			}
		} else if (level == CITY_LEVEL) {
			selectedArea = cities.get(position);
			if (selectedArea.getArea() != null && selectedArea.getArea().size() > 0) {
				countries.clear();
				countries.addAll(selectedArea.getArea());
				displayedAreas.clear();
				displayedAreas.addAll(countries);
				adapter.notifyDataSetChanged();
				level = COUNTRY_LEVEL;
				updateSelectionUi();
				return;
			}
		} else if (level == COUNTRY_LEVEL) {
			selectedArea = countries.get(position);
		} else {
			return;
		}
		// 没有发现新的子地区列表，则返回选中的地区
		returnResult();
	}

	@Override
	public void onClick(View v) {
		// Jumping to a header reuses the list loaded earlier and leaves selectedArea unchanged, so
		// the next tap decides what is returned. If that level's list was never filled, the list
		// shows nothing.
		switch (v.getId()) {
			case com.ecom.jiaxiaoxinshi.R.id.ctv_city:
				cityView.setChecked(true);
				provinceView.setChecked(false);
				countryView.setChecked(false);
				displayedAreas.clear();
				displayedAreas.addAll(cities);
				adapter.notifyDataSetChanged();
				level = CITY_LEVEL;
				break;
			case com.ecom.jiaxiaoxinshi.R.id.ctv_province:
				provinceView.setChecked(true);
				cityView.setChecked(false);
				countryView.setChecked(false);
				displayedAreas.clear();
				displayedAreas.addAll(provinces);
				adapter.notifyDataSetChanged();
				level = PROVINCE_LEVEL;
				break;
			case com.ecom.jiaxiaoxinshi.R.id.ctv_country:
				countryView.setChecked(true);
				provinceView.setChecked(false);
				cityView.setChecked(false);
				displayedAreas.clear();
				displayedAreas.addAll(countries);
				adapter.notifyDataSetChanged();
				level = COUNTRY_LEVEL;
				break;
		}
	}

}
