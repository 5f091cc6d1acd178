/*
 * Shows a bottom popup with a non-cyclic wheel listing the area names of the given Domain list,
 * and starts the wheel on the entry whose name matches the stored area_name preference. Cancel
 * closes the popup. Confirm closes it and hands the chosen wheel index to the registered listener
 * as the clicked view's tag. Each showActionWindow call builds a new popup and wheel, so dismiss
 * and confirm act on the most recent ones.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.Domain;

import java.util.List;

@SuppressWarnings("deprecation")
public class DDNSPop {
    private PopupWindow pop;
    private WheelView wheel;
    private int currentValue;
    PopupWindow popupWindow;
    OnClickListener confirmListener;
    private Context context;

    /**
     * Feeds the wheel each Domain's area name by position, reading the held list on every call.
     */
    private class TextWheelAdapter implements WheelAdapter{

        private List<Domain> areas ;

        protected TextWheelAdapter(Context context,List<Domain> areas){
            this.areas = areas ;
        }

        @Override
        public Object getItem(int i) {
            return areas.get(i).getAreaName();
        }

        @Override
        public int getItemsCount() {
            return areas.size();
        }

        @Override
        public int indexOf(Object o) {
            return 0;
        }
    }

    /**
     * True only when the stored area_name preference is non-empty and equals this domain's area
     * name, so a missing or empty preference matches nothing.
     */
    private boolean isDDNSSelected(Domain domain){
        String area_name = PreferencesUtils.getString(context,"area_name");
        if(!TextUtils.isEmpty(area_name) && area_name.equals(domain.getAreaName())){
            return true ;
        }
        return false ;
    }

    /**
     * Does nothing when no popup has been created yet or it is already hidden.
     */
    public void dismiss() {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }

    }

    public void setConfimListener(OnClickListener lis) {
        this.confirmListener = lis;
    }

    public void showActionWindow(View parent, Context context, List<Domain> areas) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = (View) inflater
                .inflate(R.layout.pop_select_area, null);

        final Button cancel = (Button) layout.findViewById(R.id.btn_cancle);
        final Button apply = (Button) layout.findViewById(R.id.btn_confirm);

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        apply.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Without a registered listener the confirm button does nothing, not even closing
                // the popup. The tag carries the wheel's current index, for example 3 for the
                // fourth area, and the listener reads the choice from the view it receives.
                if (confirmListener != null) {
                    dismiss();
                    arg0.setTag(wheel.getCurrentItem());
                    confirmListener.onClick(arg0);
                }
            }
        });

        wheel = (WheelView)layout.findViewById(R.id.wheel);
        wheel.setCyclic(false);
        wheel.setAdapter(new TextWheelAdapter(context,areas));
        wheel.setCurrentItem(8);
        wheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                DDNSPop.this.currentValue = index;
            }
        });

        // Every match moves the wheel, so with duplicate names the last one wins. With no match,
        // the earlier starting position stays.
        for(int i = 0 ; i < areas.size(); i++){
            if(isDDNSSelected(areas.get(i))){
                wheel.setCurrentItem(i);
            }
        }

        // The new popup replaces the reference dismiss uses. It spans the full width and is
        // anchored to the bottom of parent's window.
        pop = new PopupWindow(context);
        pop.setContentView(layout);
        pop.setWidth(LayoutParams.MATCH_PARENT);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        pop.setBackgroundDrawable(dw);

        pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

    }
}
