/*
 * ListFragment that keeps its activity and list view and logs its lifecycle. It sets no adapter of
 * its own and does nothing on item taps, so its content depends on what is set from outside.
 */
package com.obteria.macyandlarry.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obteria.macyandlarry.util.LogUtil;

/**
 * 选择学校列表 TODO: 加载model数据
 */
public class SchoolListFragment extends ListFragment implements AdapterView.OnItemClickListener {
	private ListView listView;

	private Activity activity;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Valid only because onCreateView returns ListFragment's built-in view, which contains the
		// list.
		listView = getListView();

		LogUtil.i("SchoolFragment onActivityCreated:加载数据");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Unlike SchoolFragment, this keeps ListFragment's default layout instead of inflating its
		// own.
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		LogUtil.i("SchoolFragment 初始化");
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long id) {
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

}
