/*
 * After inflation, walks the whole child tree and attaches one shared listener to every
 * RadioButton at any depth, giving id-less ones a generated id. When a button becomes checked, the
 * listener unchecks the previously checked one by id, records the new id and then calls the group
 * listener. Only buttons present at inflation are bound.
 */
package com.obteria.macyandlarry.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit inside nested layouts (e.g. next to a badge): checking one
 * unchecks the others and reports the checked id.
 */
public class MyRadioGroup extends LinearLayout {

    public interface CheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private CheckedChangeListener checkedChangeListener;
    /**
     * Id of the checked button, or NO_ID when none; set from the inflated state when binding and
     * on every check.
     */
    private int checkedId = View.NO_ID;
    /**
     * True while the previous button is being unchecked, so the re-entrant call from that change
     * is ignored.
     */
    private boolean propagating;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecks are not reported; only the button that becomes checked drives the update.
            if (propagating || !isChecked) {
                return;
            }
            propagating = true;
            if (checkedId != View.NO_ID && checkedId != buttonView.getId()) {
                // findViewById searches the whole subtree, so the previous button is found at any
                // depth; ids must be unique within the group for it to find the right one.
                View previous = findViewById(checkedId);
                if (previous instanceof RadioButton) {
                    ((RadioButton) previous).setChecked(false);
                }
            }
            propagating = false;
            checkedId = buttonView.getId();
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(MyRadioGroup.this, checkedId);
            }
        }
    };

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bind(this);
    }

    private void bind(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                if (button.getId() == View.NO_ID) {
                    // A unique id is needed because the group tracks buttons only by id;
                    // View.generateViewId requires API 17.
                    button.setId(View.generateViewId());
                }
                button.setOnCheckedChangeListener(childListener);
                // If several buttons are checked in the layout, the last one found wins, and no
                // listener is called for it.
                if (button.isChecked()) {
                    checkedId = button.getId();
                }
            } else if (child instanceof ViewGroup) {
                bind((ViewGroup) child);
            }
        }
    }
}
