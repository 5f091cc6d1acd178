/*
 * Shows a bottom popup with a wheel picker listing class names, preselects the entry whose classId
 * matches the given class, and on confirm passes the chosen index to a caller's click listener.
 * showActionWindow builds the whole view each time it is called, and dismiss closes the popup it
 * last created.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.SSOClassInfo;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class BJQClassPop {
    private Context context;
    PopupWindow popupWindow;
    private PopupWindow pop;
    private WheelView wheel;
    private SSOClassInfo curClassInfos;
    /**
     * Wheel index last reported by the change listener; it starts at 0 and is not reset between
     * showings.
     */
    private int currentValue;
    View.OnClickListener confirmListener;

    public BJQClassPop() {
    }

    /**
     * Compares by classId; returns false when no class was passed in.
     */
    private boolean isCurSelected(SSOClassInfo item) {
        return curClassInfos != null && curClassInfos.classId.equals(item.classId);
    }

    public void dismiss() {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }

    public void setConfimListener(View.OnClickListener clickListener) {
        confirmListener = clickListener;
    }

    public void showActionWindow(View parent, Context context, List<SSOClassInfo> mData, SSOClassInfo selected) {
        this.context = context;
        this.curClassInfos = selected;
        LayoutInflater ll = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View contentView = ll.inflate(R.layout.pop_select_wheel, null);
        Button cancle = (Button) contentView.findViewById(R.id.btn_cancle);
        Button confirm = (Button) contentView.findViewById(R.id.btn_confirm);
        cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a confirm listener the button does nothing and the popup stays open.
                // Otherwise the chosen index is boxed into the button's tag, so the listener reads
                // it with getTag and looks it up in the same list.
                if (confirmListener != null) {
                    dismiss();
                    v.setTag(currentValue);
                    confirmListener.onClick(v);
                }
            }
        });
        wheel = (WheelView) contentView.findViewById(R.id.wheel);
        wheel.setViewAdapter(new TextWheelAdapter(context, mData));
        // Shows eight rows of the wheel at once.
        wheel.setVisibleItems(8);
        wheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                currentValue = newValue;
            }
        });
        // Scans every item, so if several share the selected classId the last one wins; with no
        // match the wheel keeps its initial position.
        for (int i = 0; i < mData.size(); i++) {
            if (isCurSelected(mData.get(i))) {
                wheel.setCurrentItem(i);
            }
        }
        pop = new PopupWindow(context);
        pop.setContentView(contentView);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimBottom);
        // 设置弹出窗体的背景
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        pop.setBackgroundDrawable(dw);
        pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Supplies each row's text from className in the item_area layout; the row count follows the
     * list size.
     */
    private class TextWheelAdapter extends AbstractWheelTextAdapter {
        private List<SSOClassInfo> items;
        private int crurrentPos;

        protected TextWheelAdapter(Context context, List<SSOClassInfo> items) {
            super(context, R.layout.item_area, R.id.area_name);
            this.items = items;
        }

        @Override
        protected CharSequence getItemText(int pos) {
            this.crurrentPos = pos;
            return items.get(pos).className;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

    }

}
