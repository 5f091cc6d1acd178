/*
 * Single-choice school list for one student stage. Schools come from the constructor or
 * setSchools, and onActivityCreated builds a SchoolAdapter over them. A tap marks that school
 * checked, tags it with the stage code and publishes it in the static
 * SchoolAdapter.selectedSchool. Because the selection lives in a static field, it is shared by
 * every SchoolFragment, and choosing in one list unchecks the school chosen in another. Becoming
 * visible redraws the list so that such changes show.
 */
package com.obteria.macyandlarry.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.register.adapter.SchoolAdapter;
import com.valrivel.register.adapter.StageAdapter;
import com.valrivel.register.entity.School;
import com.valrivel.register.entity.StuStage;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择学校列表 TODO: 加载model数据
 */
@SuppressLint("ValidFragment")
public class SchoolFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private School selectedSchool;
	public List<School> schools;
	private SchoolAdapter adapter;
	private ListView listView;
	private StageAdapter stageHelper;
	private StuStage stage;
	private Activity activity;

	public SchoolFragment(){
		super();
	}

	public SchoolFragment(StuStage stage, List<School> schools){
		super();
		this.stage = stage;
		this.stageHelper = stageHelper;
		this.schools = schools;
	}

	public void setSchools(List<School> schools) {
		this.schools = schools;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = getListView();
		// Without schools, the adapter gets an empty list instead of null.
		if (schools == null) {
			schools = new ArrayList<School>();
		}
		// activity was set by onAttach, which runs before onActivityCreated.
		adapter = new SchoolAdapter(activity, schools);

		setListAdapter(adapter);

		listView.setOnItemClickListener(this);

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
		super.onCreateView(inflater, container, savedInstanceState);

		// getListView in onActivityCreated looks the list up in this layout, so the layout must
		// contain a ListView with the id android:list.
		final View v = inflater.inflate(R.layout.fragment_school, null);
		LogUtil.i("SchoolFragment 初始化");
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long id) {
		// Unchecks whichever school was last chosen in any list before checking the new one. For
		// example, tapping B after A leaves only B checked.
		if (SchoolAdapter.selectedSchool != null) {
			SchoolAdapter.selectedSchool.isChecked = false;
		}
		selectedSchool = (School) adapter.getItem(idx);
		selectedSchool.isChecked = true;
		// Needs the stage given to the two-argument constructor; the empty constructor leaves it
		// null.
		selectedSchool.stage = stage.getCode();
		SchoolAdapter.selectedSchool = selectedSchool;
		adapter.notifyDataSetChanged();
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// adapter is still null if this is called before onActivityCreated, hence the check;
		// otherwise check marks changed from another page are redrawn.
		if (isVisibleToUser && (schools != null) && (adapter != null)) {
			adapter.notifyDataSetChanged();
		}
	}

}
