/*
 * Shows a bottom popup with a wheel of CommonType names and reports the chosen position to a
 * single confirm listener. Each call to showActionWindow builds a fresh view and PopupWindow and
 * stores it in pop, which dismiss acts on. The wheel's change listener keeps currentValue in step
 * with the wheel, and the confirm button hands that value on as the clicked view's tag. The
 * listener is read at click time, so setConfimListener must be called before the user confirms.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.CommonType;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class SubjectSelectPop {

    PopupWindow popupWindow;
    View.OnClickListener confirmListener;
    private PopupWindow pop = null;
    /**
     * An index into the data list, not a subject id. It starts at 0 and changes only when the
     * wheel reports a change.
     */
    private int currentValue;

    /**
     * Only the most recently shown popup is tracked; calling this before any show, or after the
     * popup has closed, does nothing.
     */
    public void dismiss() {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }

    public void setConfimListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void showActionWindow(View parent, final Context context,
                                 List<CommonType> data) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pop_select_wheel, null);
        Button cancleBtn = (Button) view.findViewById(R.id.btn_cancle);
        Button confimBtn = (Button) view.findViewById(R.id.btn_confirm);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
        confimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a confirm tap does nothing, not even closing the popup.
                if (confirmListener != null) {
                    dismiss();
                    // The listener reads the selection with v.getTag() as an Integer index and
                    // maps it back through the same list, e.g. index 2 of entries with ids [2,5,7]
                    // is subject 7.
                    v.setTag(currentValue);
                    confirmListener.onClick(v);
                }
            }
        });
        WheelView wheel = (WheelView) view.findViewById(R.id.wheel);
        wheel.setViewAdapter(new TextWheelAdapter(context, data));
        // Updates only on wheel changes, so the last reported position is what confirm sends.
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                currentValue = newValue;
            }
        });

        pop = new PopupWindow(context);
        pop.setContentView(view);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimBottom);
        // A translucent black background is set behind the inflated content.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        pop.setBackgroundDrawable(dw);
        pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Holds the caller's list by reference; the row count and each row's text come from its size
     * and each entry's name.
     */
    private class TextWheelAdapter extends AbstractWheelTextAdapter {

        private List<CommonType> items;

        protected TextWheelAdapter(Context context, List<CommonType> data) {
            super(context, R.layout.item_area, R.id.area_name);
            items = data;
        }

        @Override
        public int getItemsCount() {
            return items.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return items.get(index).getName();
        }

    }
}
