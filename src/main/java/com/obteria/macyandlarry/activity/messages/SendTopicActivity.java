/*
 * Lets the user write a topic with attachments, pick the target classes and post it. The class
 * list arrives as JSON in the "classInfo" extra, and the class the screen was opened for arrives
 * as the serializable "curClassItem". That class starts checked, and the class chooser grid is
 * shown only when there is more than one class. Sending takes one of two paths. With more than one
 * video attachment entry, the video is uploaded through SendInfoManager and posted later from
 * onEvent when the upload's MessageSender event reports success. Otherwise the text and attachment
 * thumbnails go straight to TopicApi.sendTopicWithAttachments. Each path finishes with RESULT_OK
 * when the server reports success.
 */
package com.obteria.macyandlarry.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.topic.TopicApi;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.BJQAttach;
import com.obteria.macyandlarry.entity.BJQCodeMsg;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.TopicAttach;
import com.obteria.macyandlarry.util.SendInfoManager;
import com.obteria.macyandlarry.util.ViewHolder;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 发动态，可附带图片、视频
 */
public class SendTopicActivity extends BaseActivity implements View.OnClickListener,
        SendInfoManager.SendInfoManagerListener, BaseListAdapter.OnInternalClickListener {

    private SendInfoManager sendInfoManager;
    /**
     * Sorted class list; the isChecked flag on each item is the selection state, read by the grid
     * adapter and by every send method.
     */
    private List<SSOClassInfo> classInfos;
    private SSOClassInfo currentClass;
    private TextView rangeText;
    private GridView rangeGrid;
    private SendRangeAdapter rangeAdapter;
    /**
     * Only decides which arrow icon the range label shows; the grid's visibility is toggled
     * separately.
     */
    private boolean rangeExpanded;
    private String classInfoJson;

    /**
     * Matches by classId rather than by object identity, because currentClass is deserialized
     * separately from the JSON list; it returns false when no current class was passed.
     */
    private boolean isCurrentClass(SSOClassInfo classInfo) {
        return currentClass != null && currentClass.classId.equals(classInfo.classId);
    }

    private void init() {

    }

    private void loadClassRange() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            classInfoJson = bundle.getString("classInfo");
            TypeToken<List<SSOClassInfo>> token = new TypeToken<List<SSOClassInfo>>() {};
            try {
                classInfos = GsonUtil.fromJson(classInfoJson, token);
                // Orders the classes by SSOClassInfo's own natural ordering, which is the order
                // the grid shows them in.
                Collections.sort(classInfos);
            } catch (DataParseError e) {
                e.printStackTrace();
            }
            currentClass = (SSOClassInfo) bundle.getSerializable("curClassItem");
            // Preselects the class the screen was opened from, so a user who never touches the
            // grid posts to that class.
            for (SSOClassInfo classInfo : classInfos) {
                if (isCurrentClass(classInfo)) {
                    classInfo.isChecked = true;
                }
            }
        }

        rangeText = (TextView) findViewById(R.id.tv_send_range);
        rangeGrid = (GridView) findViewById(R.id.lv_range);
        // With zero or one class the range views are not made visible and rangeAdapter stays null,
        // so the selection is just the preselected class.
        if (classInfos != null && classInfos.size() > 1) {
            rangeText.setVisibility(View.VISIBLE);
            rangeGrid.setVisibility(View.VISIBLE);
            rangeAdapter = new SendRangeAdapter(getContext(), classInfos);
            rangeGrid.setAdapter(rangeAdapter);
            // Taps on a cell's tv_class view are routed to OnInternalClick with the cell's
            // SSOClassInfo.
            rangeAdapter.setOnInViewClickListener(R.id.tv_class, this);
            rangeExpanded = false;
        }
    }

    protected void initTitleBar() {

        ImageButton btn_return = (ImageButton) findViewById(R.id.image_btn_left);
        btn_return.setVisibility(View.VISIBLE);
        btn_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendTopicActivity.this.finish();
            }
        });

        Button button = (Button) findViewById(R.id.btn_right);
        button.setText(R.string.send_topic);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);

        EditText editText = (EditText) findViewById(R.id.et_edit_message);
        editText.setHint(R.string.hint_send_topic);
        TextView hint = (TextView) findViewById(R.id.tv_input_hint);
        hint.setText("");
        // SendInfoManager owns the text input and the attachment lists under rl_main; the send
        // methods read text and attachments back from it.
        sendInfoManager = new SendInfoManager(this, findViewById(R.id.rl_main), this);
        sendInfoManager.setRecordHidden(true);
        sendInfoManager.setUploadAttach(false);
        // The flag is parsed with Boolean.valueOf, so any resource text other than "true" (in any
        // letter case) turns small-video mode off.
        sendInfoManager.setSmallVideoMode(Boolean.valueOf(getString(R.string.enable_small_video)));
    }

    /**
     * With more than one video attachment entry (for example two), the classes are checked first
     * and the upload starts under a waiting dialog; the post itself follows in onEvent. With one
     * entry or none, the direct path is taken.
     */
    private void sendTopic() {
        if (sendInfoManager.getVideoAttach().size() > 1) {
            if (hasCheckedClass()) {
                showWaitingDialog(R.string.waiting);
                sendInfoManager.uploadVideo();
            }
        } else
            sendTopicWithoutVideo();
    }

    /**
     * Classes are validated before text, so a post with no class and empty text shows only the
     * class warning.
     */
    private void sendTopicWithoutVideo() {
        String content = sendInfoManager.getTextContent();

        List<SSOClassInfo> rangeClasses = new ArrayList<>();

        for (SSOClassInfo classInfo : classInfos) {
            if (classInfo.isChecked)
                rangeClasses.add(classInfo);
        }
        if (rangeClasses.size() == 0) {
            showToast("请选择班级");
            return;
        }

        if (TextUtils.isEmpty(content)) {
            showToast("请勿发送空白文本");
            return;
        }
        showWaitingDialog(R.string.waiting);
        Response.Listener<BJQCodeMsg> listener = new Response.Listener<BJQCodeMsg>() {

            @Override
            public void onResponse(BJQCodeMsg bjqCodeMsg) {
                hideLoadingDialog();
                // On a non-success response the dialog closes but the screen stays open with no
                // message.
                if (bjqCodeMsg.isSuccess()) {
                    showToast(bjqCodeMsg.message);
                    setResult(RESULT_OK);
                    SendTopicActivity.this.finish();

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoadingDialog();
                ErrorMessageHelper errorMessage = new ErrorMessageHelper();
                String message = errorMessage.getErrorMessage(getContext(), volleyError);
                showToast(message);
            }
        };
        // Each attachment becomes a TopicAttach: the add placeholder keeps only its isAdd flag,
        // and every other entry carries its source image URL as the thumb.
        LinkedList<TopicAttach> attachList = new LinkedList<>();
        for (AttachDescription attachDescription : sendInfoManager.getAttachList()) {
            TopicAttach item = new TopicAttach();
            if (attachDescription.isAdd)
                item.isAdd = true;
            else
                item.thumb = attachDescription.getSourseImgUrl();
            attachList.add(item);
        }
        TopicApi.sendTopicWithAttachments(getContext(), sendInfoManager.getTextContent(),
                rangeClasses, attachList, listener, errorListener);
    }

    /**
     * Shows the missing-class toast itself, so sendTopic only has to skip the upload when this
     * returns false.
     */
    private boolean hasCheckedClass() {

        List<SSOClassInfo> rangeClasses = new ArrayList<>();

        for (SSOClassInfo classInfo : classInfos) {
            if (classInfo.isChecked)
                rangeClasses.add(classInfo);
        }
        if (rangeClasses.size() == 0) {
            showToast("请选择班级");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs only after a successful video upload, with the waiting dialog opened in sendTopic still
     * showing. Classes were already checked before the upload, and text is not checked on this
     * path.
     */
    private void sendVideoTopic() {
        String content = sendInfoManager.getTextContent();

        List<SSOClassInfo> rangeClasses = new ArrayList<>();

        for (SSOClassInfo classInfo : classInfos) {
            if (classInfo.isChecked)
                rangeClasses.add(classInfo);
        }

        List<AttachDescription> attachDescriptions = sendInfoManager.getVideoAttach();
        BJQAttach bjqAttach = new BJQAttach();
        String strAttachs = bjqAttach.getVideoAttachJson(attachDescriptions);
        // When no attachment JSON is produced, the post is abandoned here with a failure toast and
        // the waiting dialog is closed.
        if (TextUtils.isEmpty(strAttachs)) {
            showToastResource(R.string.send_failure_tip);
            hideLoadingDialog();
            return;
        }

        Response.Listener<BJQCodeMsg> listener = new Response.Listener<BJQCodeMsg>() {

            @Override
            public void onResponse(BJQCodeMsg bjqCodeMsg) {
                hideLoadingDialog();
                if (bjqCodeMsg.isSuccess()) {
                    showToast(bjqCodeMsg.message);
                    setResult(RESULT_OK);
                    SendTopicActivity.this.finish();

                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoadingDialog();
                ErrorMessageHelper errorMessage = new ErrorMessageHelper();
                String message = errorMessage.getErrorMessage(getContext(), volleyError);
                showToast(message);
            }
        };
        TopicApi.sendTopic(getContext(), content, rangeClasses, strAttachs, listener,
                errorListener);
    }

    @Override
    public void OnInternalClick(View v, View v1, Integer developerId, Object obj) {
        // Flips the checked flag on the shared SSOClassInfo item, so the next send sees the
        // change; the grid is then redrawn to recolour the cell.
        switch (v1.getId()) {
        case R.id.tv_class:
            ((SSOClassInfo) obj).isChecked = !((SSOClassInfo) obj).isChecked;
            rangeAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to SendInfoManager, so media picked or captured in other screens
        // reaches the attachment lists.
        sendInfoManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_right:
            sendTopic();
            break;
        case R.id.tv_send_range:
            rangeExpanded = !rangeExpanded;
            // The arrow bounds must be set explicitly, because setCompoundDrawables draws nothing
            // for a drawable without bounds.
            Drawable arrow = rangeExpanded ? getResources().getDrawable(R.drawable.arrow_down) : getResources().getDrawable(R.drawable.arrow_right);
            arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
            rangeText.setCompoundDrawables(null, null, arrow, null);

            if (rangeGrid.getVisibility() == View.VISIBLE) {
                rangeGrid.setVisibility(View.GONE);
            } else {
                rangeGrid.setVisibility(View.VISIBLE);
                // Showing the grid again builds a new adapter over the same classInfos; earlier
                // selections remain because the checked flags live on the items themselves.
                SendRangeAdapter rangeAdapter = new SendRangeAdapter(getContext(), classInfos);
                rangeGrid.setAdapter(rangeAdapter);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_topic);
        initTitleBar();
        loadClassRange();
        init();
        // Registration lets onEvent receive upload results; it is undone in onDestroy, so results
        // that arrive after destruction are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 视频上传结果：成功则发送动态，否则提示信息
     */
    public void onEvent(MessageSender event) {
        // A failed upload with an empty message gives no feedback here.
        if (event.success) {
            sendVideoTopic();
        } else {
            if (!TextUtils.isEmpty(event.message)) {
                showToast(event.message);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, including when another screen covers this one, not only when the
        // activity ends.
        sendInfoManager.release();
    }

    @Override
    public void smLoading() {
        // SendInfoManager calls this pair to show and hide a loading dialog during its own work.
        showLoadingDialog("请稍候...");
    }

    @Override
    public void smhideLoading() {
        hideLoadingDialog();
    }

    private class SendRangeAdapter extends BaseListAdapter<SSOClassInfo> {

        public SendRangeAdapter(Context context, List<SSOClassInfo> data) {
            super(context, data);
        }

        @Override
        protected View bindView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so both colour branches always set the text and the background;
            // a reused cell would otherwise keep the previous item's look.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_send_range, null);
            }
            TextView tvClass = ViewHolder.get(convertView, R.id.tv_class);
            if (getItem(position).isChecked) {
                tvClass.setTextColor(Color.WHITE);
                convertView.setBackgroundColor(mContext.getResources().getColor(com.valrivel.common.R.color.bg_title));
            } else {
                tvClass.setTextColor(mContext.getResources().getColor(R.color.business_gray));
                convertView.setBackgroundColor(Color.WHITE);
            }
            tvClass.setText(getItem(position).className);
            return convertView;
        }

    }

}
