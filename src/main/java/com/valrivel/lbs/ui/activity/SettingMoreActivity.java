/*
 * Shows a settings menu for one card holder passed in the "student" intent extra, titles it with
 * that holder's card name, and wires each row to its own settings screen, passing the holder along
 * to most of them. Before any view is set up, onCreate rebuilds the local family-number and
 * white-list tables so they start empty. The holder is also written to and read back from the
 * saved instance state under "stusave".
 */
package com.valrivel.lbs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.SettingFamilyActivity;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.lbs.datafactory.table.FamilyNum;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.datafactory.table.WhiteList;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.register.activity.ScanActivity;
import com.valrivel.register.cache.BusinessCache;

public class SettingMoreActivity extends BaseActivity {

    private PingAnTongUserTable student;

    /**
     * Dropping each table first and then creating it leaves both tables present but empty, so
     * every creation of this screen discards whatever rows they held.
     */
    private void initDatabase() {
        DatabaseHelper.getInstance(this);
        DatabaseHelper.getInstance(this).dropTable(FamilyNum.class); // 删除亲情号表
        DatabaseHelper.getInstance(this).dropTable(WhiteList.class); // 删除白名单表
        DatabaseHelper.getInstance(this).createTable(FamilyNum.class); // 创建亲情号表
        DatabaseHelper.getInstance(this).createTable(WhiteList.class); // 创建白名单表
    }

    private void initView() {
        // 获取数据
        Intent intent = getIntent();
        // Later lines use student without a null check (getCardname, getCardtype), so callers must
        // supply this extra.
        if (intent.hasExtra("student")) {
            student = (PingAnTongUserTable) intent
                    .getSerializableExtra("student");
        }
        String strStudName;
        strStudName = student.getCardname();
        TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        // The title is the settings label followed by the card name in parentheses, for example
        // label "Set" and card name "A" give "Set(A)".
        title.setText(getResources().getString(R.string.dulian_set) + "(" + strStudName + ")");
        super.initTitleBar();

        findViewById(R.id.dulianka_set_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentDL = new Intent();
                intentDL.setClass(SettingMoreActivity.this, DuLianKaEditActivity.class);
                intentDL.putExtra("student", student);
                startActivity(intentDL);
            }
        });

        findViewById(R.id.familynum_set_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent secondIntent = new Intent(SettingMoreActivity.this, SettingFamilyActivity.class);
                startActivity(secondIntent);
            }
        });
        findViewById(R.id.whitelist_set_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent secondIntent = new Intent();
                secondIntent.setClass(SettingMoreActivity.this, WhiteListActivity.class);
                secondIntent.putExtra("student", student);
                startActivity(secondIntent);
            }
        });
        // One intent object is shared by the mute-mode and monitor rows; each click rewrites its
        // target class and student extra just before starting it, so the class set by the latest
        // click is the one used.
        final Intent thirdIntent = new Intent();
        // Card type 1 gives the row the miandarao_set string and type 0 gives it the
        // school_mode_set_title string; any other type keeps the text from the layout.
        if (student.getCardtype() == 1) {
            ((TextView) findViewById(R.id.miandarao_set_rl_text)).setText(R.string.miandarao_set);
        } else if (student.getCardtype() == 0) {
            ((TextView) findViewById(R.id.miandarao_set_rl_text)).setText(R.string.school_mode_set_title);
        }
        findViewById(R.id.miandarao_set_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdIntent.putExtra("student", student);
                thirdIntent.setClass(SettingMoreActivity.this, MuteModeActivity.class);
                startActivity(thirdIntent);
            }
        });

        // Stores business type 1 in BusinessCache each time the view is built, then shows the
        // huanji row, which opens ScanActivity tagged with comefrom=huanji.
        BusinessCache.getInstance().saveBusinessType(this, 1);
        findViewById(R.id.huanji_set_rl).setVisibility(View.VISIBLE);
        findViewById(R.id.huanji_set_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(SettingMoreActivity.this, ScanActivity.class);
                startIntent.putExtra("comefrom", "huanji");
                startActivity(startIntent);
            }
        });

        findViewById(R.id.monitor_set_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdIntent.putExtra("student", student);
                thirdIntent.setClass(SettingMoreActivity.this, MonitorSwitch.class);
                startActivity(thirdIntent);
            }
        });

        // This row passes the student inside a Bundle added with putExtras, which gives the
        // receiving screen the same "student" extra as the other rows.
        findViewById(R.id.rl_msg_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("student", student);
                intent.setClass(SettingMoreActivity.this, PushHistoryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lbs_setting_more);

        // initDatabase runs before initView, so both tables are already empty before any row can
        // open a screen.
        initDatabase();
        initView();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the title and row label built from the intent's student
        // stay as they are, while later clicks read the field and use the restored object.
        student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key "stusave" must match the one read in onRestoreInstanceState.
        outState.putSerializable("stusave", student);
    }
}
