/*
 * Builds the settings hub by pairing ROW_IDS with SCREENS by position, so each row's click opens
 * the screen at the same index. The student card arrives as the "student" intent extra, and its
 * name is added to the title.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

/**
 * Settings hub of a card type 5 (PeiQi) student card: one row per card setting screen, each opened with the
 * "student" extra (the safe-area list takes "cardid"); the card's number is shown first (DuLianKaActivity), which
 * opens its editor.
 */
public class PeiQiSettingMoreActivity extends BaseActivity {

    /**
     * Must match SCREENS entry for entry: row i opens SCREENS[i], and a shorter SCREENS would
     * throw during onCreate.
     */
    private static final int[] ROW_IDS = {R.id.peiqi_dulianka_rl, R.id.peiqi_familynum_rl, R.id.peiqi_whitelist_rl,
            R.id.peiqi_schtime_rl, R.id.peiqi_clock_rl, R.id.peiqi_important_rl, R.id.peiqi_interval_rl,
            R.id.peiqi_area_rl, R.id.peiqi_distance_rl, R.id.peiqi_elecphone_rl};
    private static final Class<?>[] SCREENS = {DuLianKaActivity.class, FamilyNumActivity.class,
            WhiteListActivity.class, SchTimeForbidActivity.class, ClockSettingActivity.class,
            ImportantThingsActivity.class, LocationIntervalActivity.class, CustomAreaListActivity.class,
            DistanceControlActivity.class, ElecPhoneNumActivity.class};

    private PingAnTongUserTable student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_peiqi_setting_more);
        // The extra is required; without a student the title line throws.
        student = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        title.setText(getString(R.string.dulian_set) + "(" + student.getCardname() + ")");
        initTitleBar();
        for (int i = 0; i < ROW_IDS.length; i++) {
            // Copied into a final local so the anonymous listener captures this row's screen and
            // not the loop index.
            final Class<?> screen = SCREENS[i];
            findViewById(ROW_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PeiQiSettingMoreActivity.this, screen);
                    intent.putExtra("student", student);
                    // Both extras go to every screen, so each one reads whichever it needs.
                    intent.putExtra("cardid", student.getCardid());
                    startActivity(intent);
                }
            });
        }
    }
}
