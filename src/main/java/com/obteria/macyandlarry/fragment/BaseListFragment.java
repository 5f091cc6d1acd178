/*
 * Base for list screens built on a pull-to-refresh ListView. onAttach keeps the activity;
 * onCreateView then stores the inflater, calls the subclass's initViews, and only afterwards wires
 * pulls at the list end to onRefresh. initViews must therefore assign listView, and usually
 * rootView, before returning, or setupPullToRefresh dereferences a null view. pageSize is the
 * paging step that subclasses read when loading more rows.
 */
package com.obteria.macyandlarry.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.entity.Categorys;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public abstract class BaseListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {
	protected PullToRefreshListView listView;
	protected ListView contentList;
	protected Activity activity;

	protected Categorys category;
	protected View rootView;
	protected LayoutInflater inflater;

	/**
	 * Rows fetched per load; NewestFragment's LoadMoreTask passes it to the paged query.
	 */
	protected int pageSize = 5;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		initViews();
		setupPullToRefresh();

		// Fragment's default yields no view here, so subclasses such as NewestFragment override
		// this, call it for the setup above, and return rootView themselves.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void setupPullToRefresh() {
		// Only pulling up at the end of the list triggers onRefresh, which subclasses use to load
		// further rows.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.setOnRefreshListener(this);

		boolean pauseOnScroll = false;
		boolean pauseOnFling = false;
		// With both flags false, image loads keep running while the list scrolls or flings.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
	}

	public void showToast(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	abstract void initViews();
}
