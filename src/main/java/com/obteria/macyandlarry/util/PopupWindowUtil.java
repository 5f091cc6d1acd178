/*
 * Builds and shows a popup menu for a list of items in one of two layouts. In fullscreen mode an
 * inflated layout holds a ListView backed by ActionAdapter; a touch outside that list closes the
 * popup. Otherwise getView stacks one TextView per item, with a divider image between rows, in a
 * fixed-width window just below the anchor view. Listeners, title and mode are read from fields
 * when the popup is built, so the setters must be called before showActionWindow.
 */
package com.obteria.macyandlarry.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obteria.macyandlarry.entity.BaseItem;
import com.valrivel.common.R;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.adapter.ViewHolder;

import java.util.List;

public class PopupWindowUtil<T> {
	/**
	 * Null until the first showActionWindow call, and replaced by a new window on each later call.
	 */
	public PopupWindow popupWindow;
	AdapterView.OnItemClickListener itemclickListener;
	private BaseAdapter actionAdapter;
	View.OnClickListener clickListener;
	private View.OnClickListener listener;
	
	/**
	 * Opaque value stored and returned for callers; nothing in this class reads it.
	 */
	Object mData;
	boolean mbFullscreen = false;
	ListView mContentListView = null;

	String mTitle = "";
	int width = 0;
	/**
	 * The popup is created from scratch on every call, so changes to mode, title or listeners take
	 * effect on the next show.
	 */
	public void showActionWindow(View v, Context ctx,List<T> appModules) {
		if (mbFullscreen) {
			final View viewFs = getFsView(ctx,appModules);

			popupWindow = new PopupWindow(viewFs, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);

			popupWindow
					.setAnimationStyle(com.ecom.jiaxiaoxinshi.R.style.AnimationPreview);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(
					Color.alpha(128)));
			// The listener returns true, so it consumes every touch on the root view; it closes
			// the popup only when the touch lands outside the list's bounds.
			viewFs.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					View viewContent = viewFs
							.findViewById(com.ecom.jiaxiaoxinshi.R.id.pop_content_list);
					if (!inRangeOfView(viewContent, event))
						popupWindow.dismiss();
					return true;
				}
			});
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		} else {
			// Here the local width, read from the dimension resource, sizes the window; its height
			// wraps the content.
			int[] location = new int[2];
			int width = ctx.getResources().getDimensionPixelOffset(
					com.ecom.jiaxiaoxinshi.R.dimen.popupWindow_width);
			v.getLocationOnScreen(location);

			View view = getView(ctx,appModules);
			popupWindow = new PopupWindow(view, width,
					LayoutParams.WRAP_CONTENT);
			popupWindow
					.setAnimationStyle(com.ecom.jiaxiaoxinshi.R.style.AnimationPreview);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			// ÁÁÇ°´Ë´¦£¬ÓÃÓÚ´ò¿ªpopwindow,Í¨¹ý×ó±ß¾àÀëÀ´ÉèÖÃ¾ßÌåÎ»ÖÃ
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			WindowManager manager = ((WindowManager) ctx
					.getSystemService(Context.WINDOW_SERVICE)); // »ñÈ¡ÊÖ»ú·Ö±æÂÊ
			// Horizontal position is the display width minus the margin dimension. For example, a
			// 1080 px display with a 300 px margin places the popup's left edge at x = 1080 - 300
			// = 780. Vertically, the popup starts at the anchor's bottom edge on screen.
			int x = (int) (manager.getDefaultDisplay().getWidth() - ctx
					.getResources().getDimension(
							com.ecom.jiaxiaoxinshi.R.dimen.popupWindow_margin)); // px

			popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x,
					location[1] + v.getHeight());
		}
	}

	/**
	 * Compares the event's x and y with the rectangle formed by the view's on-screen location plus
	 * its width and height. Points exactly on an edge count as inside.
	 */
	private boolean inRangeOfView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		if (ev.getX() < x || ev.getX() > (x + view.getWidth())
				|| ev.getY() < y || ev.getY() > (y + view.getHeight())) {
			return false;
		}
		return true;
	}

	@SuppressLint("ResourceAsColor")
	private View getFsView(Context ctx,List<T> appModules) {
		View v = ((LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				com.ecom.jiaxiaoxinshi.R.layout.act_popwindow_fullscreen, null);
		mContentListView = ((ListView) v
				.findViewById(com.ecom.jiaxiaoxinshi.R.id.pop_content_list));
		actionAdapter = new ActionAdapter(ctx,appModules);
		if (null != mTitle && mTitle.length() > 0) {
			View viewTitle = v
					.findViewById(com.ecom.jiaxiaoxinshi.R.id.title_section);
			viewTitle.setVisibility(View.VISIBLE);
			((TextView) viewTitle.findViewById(com.valrivel.qrcode.R.id.title)).setText(mTitle);
		}
		mContentListView.setAdapter(actionAdapter);
		// Takes the listener set by setOnItemClickListener before this call; a null value leaves
		// item clicks unhandled.
		mContentListView.setOnItemClickListener(itemclickListener);
		mContentListView.requestFocus();
		return v;
	}
	
	@SuppressLint("ResourceAsColor")
	public View getView(Context context,List<T> appModules) {
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(com.ecom.jiaxiaoxinshi.R.color.black);

		for (int i = 0; i < appModules.size(); i++) {
			String item = appModules.get(i).toString();
			int resDrawable = -1;
			if(appModules.get(i) instanceof BaseItem)
				resDrawable = ((BaseItem)appModules.get(i)).getDrawable();
			// A divider follows every row except the last, so n items give 2n - 1 children.
			if (i != appModules.size() - 1) {
				TextView textView = getTextView(context, item, resDrawable, i);
				ImageView imageView = getImageView(context);
				mainLayout.addView(textView);
				mainLayout.addView(imageView);
			} else {
				TextView textView = getTextView(context, item, resDrawable, i);
				mainLayout.addView(textView);
			}
		}
		return mainLayout;
	}
	
	private static ImageView getImageView(Context context) {
		ImageView imageView = new ImageView(context);
		imageView
				.setBackgroundResource(com.ecom.jiaxiaoxinshi.R.drawable.dis_popup_side);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		return imageView;
	}

	/**
	 * The tag is the item's index, so a shared click listener can use getTag() to tell which row
	 * was tapped.
	 */
	public TextView getTextView(Context context, String text, int drawableID,
			int tag) {
		TextView textView = new TextView(context);
		if (drawableID != -1) {
			Drawable drawable = context.getResources().getDrawable(drawableID);
			// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
			// minimum size first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			textView.setCompoundDrawables(drawable, null, null, null);
			textView.setCompoundDrawablePadding(5);
		}

		textView.setText(text);
		textView.setTag(tag);
		textView.setTextColor(context.getResources().getColor(R.color.white));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimension(com.ecom.jiaxiaoxinshi.R.dimen.pop_title_fontsize));
		Rect padding = new Rect();
		// Padding is 8 dp at the sides and 12 dp at the top and bottom, converted to pixels for
		// the current density.
		padding.left = DensityUtil.dip2px(context, 8);
		padding.top = DensityUtil.dip2px(context, 12);
		padding.right = DensityUtil.dip2px(context, 8);
		padding.bottom = DensityUtil.dip2px(context, 12);
		textView.setPadding(padding.left, padding.top, padding.right,
				padding.bottom);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setBackgroundColor(context.getResources().getColor(com.ecom.jiaxiaoxinshi.R.color.grey));
		// Uses the listener held when the view is built; a later setItemClickListener call does
		// not affect rows already created.
		textView.setOnClickListener(listener);
		return textView;
	}
	
	private Button getButton(Context context, String text, int tag) {
		Button button = new Button(context);
		button.setText(text);
		button.setTextColor(context.getResources().getColor(R.color.white));
		button.setTag(tag);
		Rect padding = new Rect();
		padding.left = DensityUtil.dip2px(context, 8);
		padding.top = DensityUtil.dip2px(context, 12);
		padding.right = DensityUtil.dip2px(context, 8);
		padding.bottom = DensityUtil.dip2px(context, 12);
		button.setPadding(padding.left, padding.top, padding.right,
				padding.bottom);
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		button.setBackgroundColor(0x0000000);
		button.setOnClickListener(listener);
		return button;
	}
	
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener itemclickListener) {
		this.itemclickListener = itemclickListener;
	}

	public void setFullscreenMode(boolean fs) {
		mbFullscreen = fs;
	}

	public void setTilte(String title) {
		mTitle = title;
	}

	/**
	 * Guards against calling dismiss before any show, and against a window that is already closed.
	 */
	public void dismiss() {
		if (popupWindow != null && popupWindow.isShowing())
			popupWindow.dismiss();
	}	
	
	public void setItemClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
	public void setItemData(Object obj) {
		this.mData = obj;
	}

	public Object getItemData() {
		return this.mData;
	}
	
	/**
	 * Stays null until the fullscreen view has been built, because only getFsView assigns it.
	 */
	public BaseAdapter getAdapter() {
		return actionAdapter;
	}
	
	private class ActionAdapter extends BaseListAdapter<T> {

		public ActionAdapter(Context ctx, List<T> entities) {
			super(ctx, entities);
		}

		@Override
		protected View bindView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						com.ecom.jiaxiaoxinshi.R.layout.popup_listview_item, null);
			}
			TextView txtTitle = (TextView) ViewHolder.get(convertView,
					android.R.id.text1);
			
			txtTitle.setText(getItem(position).toString());
			return convertView;
		}
	}
}
