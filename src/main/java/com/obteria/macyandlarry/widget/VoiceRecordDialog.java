/*
 * Builds its whole content in code: a dark translucent vertical panel holding a volume text and a
 * hint text. setState swaps the hint between the recording look and the cancel-warning look, and
 * updateVolume cycles the bar. show resets both before displaying, so each recording starts from
 * level 0 and the recording hint.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The floating panel shown while a voice message is recorded: a volume bar and a hint that says
 * whether releasing sends (state 0) or cancels (state 4).
 */
public class VoiceRecordDialog extends Dialog {
    private static final int STATE_RECORDING = 0;
    private static final int STATE_WANT_CANCEL = 4;
    private static final int LEVELS = 7;

    private final TextView volumeView;
    private final TextView hintView;
    private int level;

    public VoiceRecordDialog(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // An alpha of 0xcc makes the black panel about 80 percent opaque.
        content.setBackgroundColor(0xcc000000);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        volumeView = new TextView(context);
        volumeView.setTextColor(Color.WHITE);
        volumeView.setTextSize(24);
        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        content.addView(volumeView);
        content.addView(hintView);
        setContentView(content);
        setCanceledOnTouchOutside(false);
        if (getWindow() != null) {
            // Clearing the window background leaves only the panel visible, instead of the default
            // dialog frame around it.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setState(STATE_RECORDING);
    }

    /**
     * Any state other than STATE_WANT_CANCEL shows the normal recording hint on a transparent
     * background.
     */
    public void setState(int state) {
        if (state == STATE_WANT_CANCEL) {
            hintView.setText("松开手指，取消发送");
            hintView.setBackgroundColor(Color.RED);
        } else {
            hintView.setText("手指上滑，取消发送");
            hintView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /** Steps the volume bar once per sound level report from the recorder. */
    public void updateVolume() {
        // The bar grows from 1 to 7 marks and then wraps: level 6 plus one gives 0, which draws a
        // single mark.
        level = (level + 1) % LEVELS;
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i <= level; i++) {
            bar.append('▮');
        }
        volumeView.setText(bar);
    }

    @Override
    public void show() {
        // After this reset, the first updateVolume moves level to 1 and draws two marks.
        level = 0;
        setState(STATE_RECORDING);
        super.show();
    }
}
