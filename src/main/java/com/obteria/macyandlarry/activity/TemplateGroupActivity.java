/*
 * Lists template groups from the server in an expandable list and relays a template the user picks
 * back to the screen that started it. requestGroups runs from onCreate after initViews, appends
 * the result to the groups list that the adapter shares, and refreshes the adapter. Clicking a
 * child opens TemplateContentActivity for a result, passing that child as "template_group". When
 * that activity returns OK with data, the same intent is retargeted to SendNoticeActivity and set
 * as this activity's own result before it finishes.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.TemplateGroupAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.MessageApi.MessageReadReporter;
import com.obteria.macyandlarry.entity.TemplateGroup;

import java.util.ArrayList;
import java.util.List;

public class TemplateGroupActivity extends BaseActivity implements ExpandableListView.OnChildClickListener {

    /**
     * This same list instance is passed to the adapter, so handleGroups only adds to it and
     * notifies instead of handing over a new list.
     */
    private List<TemplateGroup> groups = new ArrayList<>();
    private TextView titleView;
    private ExpandableListView groupList;
    private TemplateGroupAdapter adapter;
    private RelativeLayout emptyView;

    /**
     * Request code for TemplateContentActivity; onActivityResult acts only on this code.
     */
    private static final int REQUEST_TEMPLATE = 0; // 模版选择

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_template_group);
        initViews();

        loadData(); // 加载数据
    }

    /**
     * 加载数据
     */
    private void loadData() {
        requestGroups(); // 请求模版
    }

    /**
     * 请求模版分组列表
     */
    private void requestGroups() {
        showProgressDialog3(R.string.waiting);
        Response.Listener<List<TemplateGroup>> listener = new Response.Listener<List<TemplateGroup>>() {

            @Override
            public void onResponse(List<TemplateGroup> result) {
                handleGroups(result);
            }

            private void handleGroups(List<TemplateGroup> result) {
                // Appends rather than replaces; if requestGroups ran again, the groups would
                // appear twice, since nothing clears the list first.
                groups.addAll(result);
                adapter.notifyDataSetChanged();
                dismissProgressDialog();
                // Set after the data arrives so the placeholder is not shown during loading.
                groupList.setEmptyView(emptyView);
            }
        };
        MessageReadReporter.getTemplateGroups(getContext(), listener, getErrorListener());
    }

    private void initViews() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (null != backBtn) {
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        this.titleView = (TextView) (findViewById(com.valrivel.qrcode.R.id.title));
        titleView.setText("模版");
        this.groupList = (ExpandableListView) findViewById(R.id.msg_list);
        this.emptyView = (RelativeLayout) findViewById(R.id.rl_no_content);
        initAdapter();
    }

    private void initAdapter() {
        // Null removes the default expand and collapse arrow from the group rows.
        groupList.setGroupIndicator(null);
        adapter = new TemplateGroupAdapter(getContext(), this.groups);
        groupList.setAdapter(adapter);
        groupList.setOnChildClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data leaves this screen open so the user can choose another
        // group.
        if (requestCode == REQUEST_TEMPLATE && resultCode == Activity.RESULT_OK && null != data) {
            // 转发模版, 到发送公告界面
            data.setClass(getContext(), SendNoticeActivity.class);
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int group, int child, long l) {
        Bundle extras = new Bundle();
        // The adapter's children are treated as TemplateGroup items, and each one opens its own
        // content list.
        TemplateGroup templateGroup = (TemplateGroup) adapter.getChild(group, child);
        extras.putSerializable("template_group", templateGroup);
        startActivityForResult(new Intent(getContext(), TemplateContentActivity.class).putExtras(extras), REQUEST_TEMPLATE);
        // Returning false leaves the click marked as not handled by this listener.
        return false;
    }
}
