/*
 * Base ListActivity for friend-list screens. It gives subclasses a back button that also hides the
 * keyboard, search buttons that open FriendsSearchActivity with a type tag, scroll correction for
 * a PinnedSectionListView, and a side-bar toggle. Each instance registers with
 * ActivityStackManager on create and reports pause and resume to the Umeng analytics agent.
 */
package com.obteria.macyandlarry.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.ActivityStackManager;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.widget.SideBar;
import com.umeng.analytics.MobclickAgent;

public class FriendsAbstractActivity extends ListActivity {
	
	/**
	 * getCurrentFocus can return null when nothing has focus; the exception is caught, so pressing
	 * back still finishes the activity.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);        
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void setupBackButton(Context ctx) {
		ImageButton leftBtn = (ImageButton) findViewById(R.id.image_btn_left);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏键盘
				hideKeyboard();
				
				FriendsAbstractActivity.this.finish();
			}
		});
	}
	
	/**
	 * The tag is sent as the "type" extra, which lets FriendsSearchActivity know which list
	 * started the search.
	 */
	protected void bindSearchClick(final View button, final String tag) {
		try {
			button.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(FriendsAbstractActivity.this,
							FriendsSearchActivity.class);
					i.putExtra("type", tag);
					FriendsAbstractActivity.this.startActivity(i);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless both section nodes are non-null.
	 */
	protected void scrollToSection(PinnedSectionListView listView, Node sectionNode, Node currentSectionNode, int firstVisibleItem, int visibleItemCount) {
		if (currentSectionNode == null || sectionNode == null) {
			return;
		}

		// The current section lies below the target. With current position 10 and target 4: first
		// visible 3 and 8 visible selects 8-3=5, while first visible 9 and 8 visible jumps to 10.
		// Nothing happens when the list is already at the top.
		if (currentSectionNode.getSectionPosition() > sectionNode
				.getSectionPosition()) {
			if (firstVisibleItem > 0) {
				if (visibleItemCount >= firstVisibleItem) {
					listView.setSelection(visibleItemCount
							- firstVisibleItem);
				} else {
					listView.setSelection(currentSectionNode
							.getSectionPosition());
				}
			}
		} else if (currentSectionNode != null
				&& currentSectionNode.getSectionPosition() == sectionNode
						.getSectionPosition()) {
			// Same section: if the list has scrolled past that section's start (section at 6,
			// first visible 8), it snaps back to position 6.
			if (firstVisibleItem > 0
					&& listView.getFirstVisiblePosition() > currentSectionNode.getSectionPosition()) {
				listView.setSelection(currentSectionNode
						.getSectionPosition());
			}
		}
	}
	
	/**
	 * Any exception, such as a null sideBar, is printed and ignored.
	 */
	protected void setSideBarVisible(SideBar sideBar, boolean show) {
		try {
			if(show) {
				sideBar.setVisibility(View.VISIBLE);;
			} else {
				sideBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every friend-list screen is recorded in the shared activity stack as soon as it is
		// created.
		ActivityStackManager.getInstance().addActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics needs pause and resume calls in pairs for each screen.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
