/*
 * Stage picker for a teacher. Tapping a row updates that stage in StageCache and redraws the list,
 * and StageAdapter reads each row's check back from the cache. The Next button stops while the
 * cached stage JSON holds no stage; otherwise it passes the injected areaId on to
 * SelectSchoolActivity. RouteNavigator.inject runs in onCreate, so areaId is filled before Next
 * can be clicked.
 */
package com.valrivel.register.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.valrivel.register.adapter.StageAdapter;
import com.valrivel.register.api.RouteNavigator;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.StageCache;
import com.valrivel.register.entity.StuStage;

import java.util.Arrays;

/**
 * 选择任教学段: a teacher's stages go to StageCache (SelectSchoolActivity shows only their schools, and
 * registerTeacher sends their codes); then the schools of the area chosen in SelectCityActivity.
 */
@Route(path = "/register/ChoseStageActivity")
public class ChoseStageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Filled by RouteNavigator.inject from the "areaId" extra of the route that opened this
     * screen, then forwarded unchanged.
     */
    @Autowired
    String areaId;

    private StageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.act_register_chosestage);
        // Must come before any use of areaId, because this is what fills the @Autowired field.
        RouteNavigator.inject(this);
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.registerchosestagetitle);
        initTitleBar();
        Button next = (Button) findViewById(R.id.btn_right);
        next.setText(R.string.next);
        next.setVisibility(View.VISIBLE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing "[]" makes an empty string and an empty JSON array both count as no
                // stage chosen; for example "[]" becomes "" and shows the tip.
                if (StageCache.getInstance().getStageJson(getContext()).replace("[]", "").isEmpty()) {
                    showToast(R.string.registerchosestageisnulltip);
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("areaId", areaId);
                RouteNavigator.navigate("/register/SelectSchoolActivity", bundle);
            }
        });
        ListView list = (ListView) findViewById(R.id.list_view);
        // One row per StuStage constant in declaration order, so positions 0, 1 and 2 are 小学, 初中
        // and 高中.
        adapter = new StageAdapter(this, Arrays.asList(StuStage.values()));
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows map one-to-one onto the adapter items, so the position picks the StuStage whose
        // name is stored.
        StageCache.getInstance().updateStage(this, ((StuStage) adapter.getItem(position)).getName());
        // A redraw is needed because the check state lives in StageCache, not in the adapter.
        adapter.notifyDataSetChanged();
    }
}
