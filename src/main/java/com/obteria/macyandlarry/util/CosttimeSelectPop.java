/*
 * Shows a bottom popup with two wheels, hours 0 to 23 and minutes 0 to 55 in steps of 5, and
 * reports the choice as a total number of minutes. The wheel change listeners keep the current
 * hour and minute in fields. The confirm button puts hour * 60 + minute into the clicked view's
 * tag and passes that view to the listener set with setConfimListener.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ecom.jiaxiaoxinshi.R;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * 选择使用时间
 */
public class CosttimeSelectPop  {
	/**
	 * The popup currently shown; dismiss closes it only while it is showing.
	 */
	private PopupWindow pop;
	private int currentValueLeft;
	private int currentValueRight;
	View.OnClickListener confirmListener;
	PopupWindow popupWindow;
	
	public void dismiss() {
		if (pop != null && pop.isShowing())
			pop.dismiss();
	}


	public void setConfimListener(View.OnClickListener confirmListener) {
		this.confirmListener = confirmListener;
	}


	
	public void showActionWindow(View parent, final Context context) {
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pop_double_select_area, null);
		
		Button mButton1 = (Button) view.findViewById(R.id.btn_cancle);
		Button  mButton2= (Button) view.findViewById(R.id.btn_confirm);
		
		mButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, confirm does nothing, not even closing the popup.
				if(null!=confirmListener){
					dismiss();
                    /**时间以分钟运算**/
                            v.setTag(currentValueLeft * 60 + currentValueRight);
					// The tag set just before holds minutes: for example, hour 2 and minute wheel
					// index 3 (15 minutes) give 2 * 60 + 15 = 135.
					confirmListener.onClick(v);
				}
			}
		});
		
		//小时list
		List<Integer> leftdata = new ArrayList<Integer>();
		for (int i = 0; i < 24; i++) {
			leftdata.add(i);
		}
		WheelView leftwv = (WheelView) view.findViewById(R.id.wheel_left);
		leftwv.setViewAdapter(new TextWheelAdapter(context,leftdata));
		leftwv.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The wheel index equals the hour because the list holds 0 to 23 in order.
				currentValueLeft = newValue;
			}
		});
		// Starts the hour wheel at index 1, that is 1 hour.
		leftwv.setCurrentItem(1);
		
		//分钟list
		List<Integer> rightdata = new ArrayList<Integer>();
		for (int i = 0; i < 12; i++) {
			rightdata.add(i*5);
		}
		WheelView rightwv = (WheelView) view.findViewById(R.id.wheel_right);
		rightwv.setViewAdapter(new TextWheelAdapter(context,rightdata));
		rightwv.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Index times 5 mirrors the list values, so index 11 gives 55 minutes.
				currentValueRight = newValue*5;
			}
		});
		
		pop = new PopupWindow(context);
		pop.setContentView(view);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.AnimBottom);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		pop.setBackgroundDrawable(dw);
		pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
	
	/**
     * The adapter for the time values
     */
    private class TextWheelAdapter extends AbstractWheelTextAdapter {
        private List<Integer> items;

        /**
         * Constructor
         */
        protected TextWheelAdapter(Context context, List<Integer> items) {
            super(context, R.layout.item_area, R.id.area_name);
            this.items = items;
        }


        @Override
        protected CharSequence getItemText(int index) {
        	// Shows the raw integer, so minutes appear as 0, 5 … 55 and hours as 0 … 23.
        	return "" + items.get(index);
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }
    }
	

}
