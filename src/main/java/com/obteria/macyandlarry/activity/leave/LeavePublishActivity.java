/*
 * Builds and sends a leave request made of a text body, attachments, chosen receivers, and a start
 * and end time carried as message extensions. onCreate wires the views and SendInfoManager,
 * creates the SendPresenter with an optional preset receiver, then fills the shared MessageTheme
 * from a forwarded message or a saved draft. Times live as "yyyy-MM-dd HH:mm" text in two views
 * and become compact "yyyyMMddHHmm" strings only when prepareMessage writes the extensions.
 * Submitting checks receivers, content and times before the presenter sends, while leaving through
 * the toolbar back button or the back key saves a draft instead; upload progress arrives through
 * the event bus.
 */
package com.obteria.macyandlarry.activity.leave;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseMsgActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.business.sending.mvp.SendCallback;
import com.obteria.macyandlarry.business.sending.mvp.SendModel;
import com.obteria.macyandlarry.business.sending.mvp.SendPresenter;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.SendInfoManager;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.pickerview.TimePickerView;
import com.valrivel.common.utils.GsonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 请假
 */
public class LeavePublishActivity extends BaseMsgActivity implements
        View.OnClickListener, SendCallback, SendInfoManager.SendInfoManagerListener {
    private TextView receiverText, startTimeView, endTimeView;
    private ImageButton leftButton;
    private SendInfoManager sendInfoManager;
    /**
     * Message being edited. loadMessageTheme replaces it with a forwarded or draft message, and
     * prepareMessage fills it just before saving or sending.
     */
    private MessageTheme message = new MessageTheme();
    /**
     * Receiver selection. initReceivers seeds it with the presenter's preset friend, and
     * loadMessageTheme then swaps it for the selection stored on the message.
     */
    private SelectInfo selectInfo = new SelectInfo();
    /**
     * startTime and endTime hold display-format text, read from the time views before validation
     * and before prepareMessage. userId is the school id passed to the presenter when sending.
     */
    private String title, userId, startTime, endTime;
    private int messageType;
    private static final int MODE_DEFAULT = 3;
    private SendPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_leave_send);
        // The keyboard starts hidden, and resize mode shrinks the layout instead of letting the
        // keyboard cover it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Order matters here. The views and sendInfoManager must exist before loadMessageTheme
        // writes to them, and loadDraft needs the presenter that initReceivers creates.
        initViews();
        initReceivers();
        applyIntentExtras();
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerEventBus in onCreate, so onEventMainThread stops receiving upload
        // progress.
        unregisterEventBus();

    }

    private String toDisplayTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return time;
        }
        // Turns the stored twelve-digit compact form back into the dashed, spaced form with a
        // colon before the minutes. Null or empty input is returned unchanged.
        return DateUtil.dateFormatConvert(time, "yyyyMMddHHmm", "yyyy-MM-dd HH:mm");
    }

    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * The selected time is written into the given view, so the picked value lives only in that
     * view's text until submitMessage or saveDraft reads it.
     */
    private void showTimePicker(final TextView textView) {
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.Type.ALL);
        Calendar calendar = Calendar.getInstance();
        // The years offered run from twenty before to five after the current year, and the picker
        // opens on the current moment.
        pvTime.setRange(calendar.get(Calendar.YEAR) - 20, calendar.get(Calendar.YEAR) + 5);
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {

            @Override
            public void onTimeSelect(Date date) {
                // Uses the same pattern that isTimeRangeValid and toCompactTime expect.
                textView.setText(formatDateTime(date));
            }
        });
        pvTime.show();
    }

    private String toCompactTime(String formatedTime) {
        if (TextUtils.isEmpty(formatedTime)) {
            return formatedTime;
        }
        // Inverse of toDisplayTime. It drops the dashes, space and colon so that prepareMessage
        // can store the value as an extension.
        return DateUtil.dateFormatConvert(formatedTime, "yyyy-MM-dd HH:mm", "yyyyMMddHHmm");
    }

    private void initReceivers() {
        presenter = new SendPresenter(new SendModel(), this);
        // When the presenter supplies a preset friend, that user becomes both the selected user
        // and the only receiver. Otherwise selectInfo keeps its empty defaults.
        Friend param = presenter.getPresetFriend();
        if (param != null) {
            selectInfo.user_set = new HashSet<String>();
            selectInfo.user_set.add(param.getUserId());
            selectInfo.all_receiver_set = new HashSet<String>();
            selectInfo.all_receiver_set.add(param.getUserId());
        }
    }

    private boolean isTimeRangeValid() {
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            return false;
        }
        // Compares text, not dates. Both values share the fixed-width, zero-padded "yyyy-MM-dd
        // HH:mm" pattern, so string order equals time order: on the same day "… 09:30" sorts
        // before "… 10:00". Equal times fail the check because the result must be strictly greater
        // than zero.
        return endTime.compareTo(startTime) > 0;
    }

    private void applyIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded, the title and back button stay unset, and userId stays
        // null.
        if (extras != null) {
            loadMessageTheme();
            sendInfoManager.setTextHint(R.string.qingjia_content_input_hint);
            // 设置标题
            TextView titleText = (TextView) this.findViewById(com.valrivel.qrcode.R.id.title);
            titleText.setText(title);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);
        }
    }

    private void loadMessageTheme() {
        Bundle extras = getIntent().getExtras();
        MessageTheme forward = (MessageTheme) extras
                .getSerializable("forward_message");
        // A forwarded message is used as it is, keeping its own type and receiver selection.
        if (forward != null) {
            message = forward;
            messageType = message.message_type;
        } else {
            // Otherwise the type comes from the intent. A draft from the presenter is reused if
            // one exists, and the preset receivers from initReceivers are attached to it.
            messageType = getIntent().getExtras().getInt("message_type");// 可以携带特定的类型
            message = presenter.loadDraft();
            if (message == null) {
                message = new MessageTheme();
            }
            message.setSelectInfo(selectInfo);
            // Local ids are negative millisecond timestamps, which keeps them apart from positive
            // ids. deleteDraft relies on this sign.
            String currentTime = "" + (-System.currentTimeMillis());
            message.message_id = StringUtil.getNotNullStr(currentTime);
        }
        title = extras.getString("title");

        // 消息ID为正数时重新生成本地消息ID
        if (StringUtil.parseLong(message.message_id) > 0) {
            String currentTime = "" + (-System.currentTimeMillis());
            message.message_id = StringUtil.getNotNullStr(currentTime);
        }

        // From here on, the message's selection is the activity's selection, so later receiver
        // checks and displayed names use it.
        selectInfo = message.getSelect_info();
        String receiver = selectInfo.getSelectedName();

        String text = message.text;
        List<AttachDescription> mediaMessages = message.getAttach_list();

        if (selectInfo != null && !TextUtils.isEmpty(receiver)) {
            receiverText.setText(receiver);
        }

        if (!TextUtils.isEmpty(text)) {
            sendInfoManager.setTextContent(text);
        }

        // The attachments field inherited from BaseMsgActivity is replaced only when the message
        // has some, but the manager receives the list in either case.
        if (mediaMessages != null && mediaMessages.size() > 0) {
            attachments = mediaMessages;
        }
        sendInfoManager.setMediaData(attachments);
        Map<String, String> extensionList = message.getExtensionList();
        if (extensionList != null && extensionList.size() > 0) {
            // A missing key throws on toString and is swallowed, leaving the time fields as they
            // were. The views are then set from those values.
            try {
                startTime = toDisplayTime(extensionList.get("leavestarttime").toString());
                endTime = toDisplayTime(extensionList.get("leaveendtime").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            startTimeView.setText(startTime);
            endTimeView.setText(endTime);

        }

        // The id returned by GroupDao.getSchoolId is what send later passes to the presenter.
        userId = new GroupDao().getSchoolId(this);
    }

    private void updateReceiverCount() {
        if (selectInfo.getReceiverNum() > 0) {
            String subtitle = "共" + selectInfo.getReceiverNum() + "个";
            SpannableString ss = new SpannableString(subtitle);
            ss.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.RED), 1,
                    subtitle.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.BLACK),
                    subtitle.length() - 1, subtitle.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any click action, including opening a time picker.
        sendInfoManager.hideKeyboard();
        switch (v.getId()) {
        case R.id.image_btn_left:
            // The toolbar back button saves a draft, but only if there is content, and then closes
            // the screen.
            saveDraft();
            finish();
            break;
        case R.id.btn_right:
            submitMessage();
            break;
        case R.id.layout_leave_start_time://选择开始时间
            showTimePicker(startTimeView);
            break;
        case R.id.layout_leave_end_time://选择结束时间
            showTimePicker(endTimeView);
            break;
        default:
            break;
        }
    }

    @SuppressLint("NewApi")
    protected void initViews() {
        leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        Button selectLeaveBtn = (Button) findViewById(R.id.btn_right);
        selectLeaveBtn.setText(R.string.qingjia_list_title);
        selectLeaveBtn.setVisibility(View.VISIBLE);
        selectLeaveBtn.setOnClickListener(this);


        sendInfoManager = new SendInfoManager(LeavePublishActivity.this,
                findViewById(R.id.rl_main), this);

        findViewById(R.id.layout_leave_start_time).setOnClickListener(this);
        findViewById(R.id.layout_leave_end_time).setOnClickListener(this);

        startTimeView = (TextView) findViewById(R.id.tv_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_end_time);

        TextView action = (TextView) findViewById(R.id.tv_sc_name);
        action.setText("发送对象");
        receiverText = (TextView) findViewById(R.id.tv_sc_content);
    }

    /**
     * 保存为草稿
     */
    protected void saveDraft() {
        // Attachments are read again from the manager because the user may have added or removed
        // some since loading.
        attachments = sendInfoManager.getAttachList();
        // Nothing is saved when there is neither text nor an attachment.
        if (isContentEmpty()) {
            return;
        }
        startTime = startTimeView.getText().toString();
        endTime = endTimeView.getText().toString();
        prepareMessage();
        presenter.saveDraft(message);
        launchAction(MessageTypeUtil.getTypeTitle(messageType) + "草稿已保存");
        LogUtil.i("保存到草稿");
    }

    protected void deleteDraft() {
        // Only local messages, marked by a negative id, are deleted from the database. Any failure
        // is printed and otherwise ignored.
        if (StringUtil.parseLong(message.message_id) < 0) {
            try {
                new MessageDao().deleteByMessageId(getActivityContext(), message.message_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void submitMessage() {
        attachments = sendInfoManager.getAttachList();
        // The checks run in order: receiver, then content, then time range. The first one that
        // fails shows its message and stops the send.
        if (isReceiverMissing()) {
            showToastResource(R.string.tips_no_header);
            return;
        }
        if (isContentEmpty()) {
            launchAction("内容不能为空");
            return;
        }
        // The times are taken from the views, where showTimePicker wrote them.
        startTime = startTimeView.getText().toString();
        endTime = endTimeView.getText().toString();
        LogUtil.i(startTime + "," + endTime);
        if (!isTimeRangeValid()) {
            launchAction("未填写请假时间或结束时间早于开始时间");
            return;
        }

        prepareMessage();
        send(message);
    }

    private boolean isReceiverMissing() {
        return selectInfo == null || selectInfo.isNoSelected();
    }

    private boolean isContentEmpty() {
        return TextUtils.isEmpty(sendInfoManager.getTextContent())
                && (attachments == null || attachments.size() == 0);
    }

    private void prepareMessage() {
        Map<String, Object> map = new ArrayMap<String, Object>();
        map.put("subject", MessageTypeUtil.getTypeTitle(messageType));
        map.put("content", sendInfoManager.getTextContent());
        map.put("url", attachments);

        // Copies the current text and attachments into the message, then stamps the creation time,
        // sender, receivers and fixed type and status values. Drafts and sends both go through
        // this same path.
        message.text = sendInfoManager.getTextContent();
        message.setAttach_list(attachments);

        // The creation time has second precision and uses the China locale, unlike the minute-only
        // leave times.
        String time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA)).format(System.currentTimeMillis());

        message.create_at = time;
        message.send_info_json = GsonUtil.toJson(selectInfo);
        message.sender_id = ProcessUtil.getUser(this).getUserId();
        message.receiver_id = selectInfo.buildUserIds();
        message.message_type = 8;
        message.is_come = 0;
        message.is_read = 1;
        message.statu = 1;
        // An empty time is left out of the map rather than written as an empty value.
        Map<String, String> extensionList = new ArrayMap<String, String>();
        if (!TextUtils.isEmpty(startTime)) {
            extensionList.put("leavestarttime", toCompactTime(startTime));
        }
        if (!TextUtils.isEmpty(endTime)) {
            extensionList.put("leaveendtime", toCompactTime(endTime));
        }
        message.setExtensionList(extensionList);
    }

    @Override
    public void showSending() {
        showProgress("正在发送...");
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showSendError(VolleyError error) {
        launchAction(getActivityContext().getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(getActivityContext(), error));
    }

    @Override
    public void onSendSuccess() {
        // The success text ends with the names of the selected receivers, and then the screen
        // closes.
        launchAction(getResources().getString(R.string.leave_send_ok)
                + selectInfo.getSelectedName());
        finish();
    }

    /**
     * 发送
     */
    public void send(MessageTheme mt) {
        // userId comes from loadMessageTheme. The presenter reports back through showSending,
        // hideLoading, showSendError and onSendSuccess.
        presenter.send(userId, mt);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held back key saves a draft. The key is then passed on to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (sendInfoManager != null) {
            // Results go only to sendInfoManager, and only once it has been created.
            sendInfoManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // sendInfoManager is released on every stop. It is created only in initViews.
        sendInfoManager.release();
    }

    @Override
    public void smLoading() {
        showProgress("请稍候...");
    }

    @Override
    public void smhideLoading() {
        hideProgress();
    }

    /**
     * 上传附件进度
     */
    public void onEventMainThread(MessageSender messageSender) {

        LogUtil.d("上传进度:current" + messageSender.current + "--total="
                + messageSender.total);
        // Upload progress only changes a dialog that is already showing. Once the upload has
        // finished, the text switches to the waiting message.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (messageSender.finished) {
                progressDialog.setMessage(getString(R.string.waiting));
            } else
                progressDialog.setMessage("正在上传附件：" + messageSender.getProgressText());
        }

    }
}
