/*
 * Shows the template texts of one template group in a list and returns the one the user picks to
 * the caller. onCreate builds the views and adapter first, then reads the group from the intent
 * extras, then asks the server for that group's contents only when a group arrived. The response
 * listener fills the adapter that initViews created, so that order matters. Tapping a row opens a
 * dialog with the full text, and confirming sets an OK result carrying the text under
 * "template_content" and closes; TemplateGroupActivity then forwards that result.
 */
package com.obteria.macyandlarry.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.TemplateContentAdapter;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.MessageApi.MessageReadReporter;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.TemplateGroup;

import java.util.ArrayList;
import java.util.List;

public class TemplateContentActivity extends BaseActivity {
    /**
     * Null until loadExtras finds a "template_group" extra; when the activity opens without one it
     * stays null, no request is made and the list stays empty.
     */
    private TemplateGroup group;
    /**
     * Handed to the adapter at creation; later results reach the adapter through setList, not
     * through this field.
     */
    private List<TemplateContent> contents = new ArrayList<>();
    private ListView listView;
    private TemplateContentAdapter adapter;
    private TextView titleView;
    private RelativeLayout emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_template_content);
        // initViews must run before fetchContents, because the response listener uses the adapter,
        // listView and emptyView that it assigns.
        initViews(); // 加载视图
        loadExtras(); // 获取传入参数
        fetchContentsIfSelected(); // 已选择分组时, 获取列表
    }

    /**
     * 获取模版列表
     */
    private void fetchContentsIfSelected() {
        if (null != group) {
            fetchContents(group);
        }
    }

    /**
     * 加载携带的参数
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            group = (TemplateGroup) extras.getSerializable("template_group");
        }
    }

    /**
     * 加载视图
     */
    private void initViews() {
        // Shows the header's image button, which closes the screen without setting a result.
        ImageButton rightBtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (null != rightBtn) {
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText("模版详情");
        listView = (ListView) findViewById(R.id.lv_msg);
        emptyView = (RelativeLayout) findViewById(R.id.rl_no_content);

        initAdapter();
    }

    /**
     * 初始化适配器
     */
    private void initAdapter() {
        // itemListener is set by an instance field initializer, so it is already non-null when
        // onCreate reaches here.
        adapter = new TemplateContentAdapter(getContext(), contents, itemListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A plain tap is routed to onItemLongClick, so choosing a row by tap first shows
                // the confirmation dialog instead of returning at once.
                itemListener.onItemLongClick(view);
            }
        });
    }

    /**
     * 获取模版详情列表
     *
     * @param group 分组
     */
    private void fetchContents(TemplateGroup group) {
        // Stays up until handleContents dismisses it after the list arrives.
        showProgressDialog3(R.string.waiting);
        Response.Listener<List<TemplateContent>> listener = new Response.Listener<List<TemplateContent>>() {
            @Override
            public void onResponse(List<TemplateContent> contentList) {
                handleContents(contentList);
            }

            private void handleContents(List<TemplateContent> contentList) {
                adapter.setList(contentList);
                // The empty view is attached only after the response, so the "no content" layout
                // does not appear while the request is pending; it becomes visible when the
                // returned list is empty.
                listView.setEmptyView(emptyView);
                dismissProgressDialog();
            }
        };
        Response.ErrorListener errorListener = getErrorListener();
        // The request is keyed only by group.id; group is non-null here because
        // fetchContentsIfSelected checks it first.
        MessageReadReporter.getTemplateContents(getContext(), group.id, listener, errorListener);
    }

    /**
     * 条目点击监听器
     */
    private TemplateContentAdapter.OnTemplateClickListener itemListener = new TemplateContentAdapter.OnTemplateClickListener() {
        @Override
        public void onItemClick(View view) {
            // Reads the row's default tag; the returned intent targets TemplateGroupActivity,
            // whose onActivityResult retargets it to SendNoticeActivity.
            TemplateContent content = (TemplateContent) view.getTag();
            setResult(Activity.RESULT_OK, new Intent(getContext(), TemplateGroupActivity.class)
                    .putExtra("template_content", content.content));
            finish();
        }

        @Override
        public boolean onItemLongClick(View view) {
            // Reads the tag stored under R.id.btn_confrim, not the default tag that onItemClick
            // uses, so the row view must carry the TemplateContent under that key; it is final so
            // the positive-button listener can capture it.
            final TemplateContent content = (TemplateContent) view.getTag(R.id.btn_confrim);
            DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_OK, new Intent(getContext(), TemplateGroupActivity.class)
                            .putExtra("template_content", content.content));
                    finish();
                }
            };
            DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissAlertDialog();
                }
            };
            DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // The "关闭" button and any other dismissal of the dialog both go through
                    // dismissAlertDialog.
                    dismissAlertDialog();
                }
            };
            // The positive button "使用本模版" returns the full text; returning true marks the long
            // press as consumed.
            showAlertDialogWithButtons("模版详情", content.content, "使用本模版", "关闭", posListener, negListener, onDismiss);
            return true;
        }
    };
}
