/*
 * Builds and sends a homework message made of recipients, text and attachments, a deadline, a
 * course and a homework name. onCreate binds the views, creates the SendPresenter, and fills the
 * form from either a forwarded HWContent or a saved draft. It then restores the default offline
 * course from preferences or requests it from the server. The send button runs the checks in
 * submitHomework, then populateContent copies the form into homeworkContent and the presenter
 * sends it, reporting back through the SendCallback methods. Child screens return their results
 * through onActivityResult, and leaving the screen saves a draft when there is content.
 */
package com.obteria.macyandlarry.activity.homework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.GroupTreeActivity;
import com.obteria.macyandlarry.activity.TemplateGroupActivity;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.BaseMsgActivity;
import com.obteria.macyandlarry.activity.leave.LeavePublishActivity;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.message.HomeworkMessageApi;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.business.event.OpenPageEvent;
import com.obteria.macyandlarry.business.homework.send.mvp.HomeworkSendModel;
import com.obteria.macyandlarry.business.homework.send.mvp.SendCallback;
import com.obteria.macyandlarry.business.homework.send.mvp.SendPresenter;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CommonType;
import com.obteria.macyandlarry.entity.CourseChapterContent;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.SendInfoManager;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.SubjectSelectPop;
import com.obteria.macyandlarry.widget.MyRadioGroup;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.pickerview.TimePickerView;
import com.valrivel.common.utils.DateUtil;
import com.valrivel.common.utils.GsonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class HWSendActivity extends BaseMsgActivity implements View.OnClickListener, SendCallback, SendInfoManager.SendInfoManagerListener {

    /**
     * These request codes are matched in onActivityResult. REQUEST_CHAPTER is accepted only with
     * result code 5, while the others expect RESULT_OK.
     */
    private static final int REQUEST_GROUP_TREE = 1;
    private static final int REQUEST_TEMPLATE = 2;
    private static final int REQUEST_CHAPTER = 3;
    private static final int REQUEST_RENAME = 20170808;

    protected String extraInfo;

    private ImageButton backButton;
    private TextView contactTextView;
    private TextView deadlineView;
    private TextView courseNameView;
    private TextView homeworkNameView;

    private MyRadioGroup timeRadioGroup;
    private HomeworkSendModel sendModel;
    private SendPresenter sendPresenter;
    /**
     * Starts as an empty selection and is replaced by the select info stored in the loaded content
     * or returned by the contact tree. isContactMissing reads it.
     */
    private SelectInfo selectInfo = new SelectInfo();

    private CourseChapterContent courseChapter;
    private View templateLayout;
    private int messageType;
    private String pageTitle;
    private String userId;
    /**
     * lessionId comes from the course catalogue result and offlineLessionId from preferences.
     * populateContent uses lessionId first, then offlineLessionId, then courseChapter.
     */
    private String lessionId;
    private String offlineLessionId;
    private String subjectCode;

    /**
     * This is the object that is sent or saved as a draft. readExtras may replace it with a
     * forwarded message or a loaded draft.
     */
    private HWContent homeworkContent = new HWContent();
    private SendInfoManager sendInfoManager;
    private View extraView;

    private SubjectSelectPop subjectPopup;
    private Integer subjectId = 0;

    private boolean isContentEmpty() {
        // Counts as empty only when both the text and the attachment list are empty. An attachment
        // with no text therefore passes.
        return TextUtils.isEmpty(sendInfoManager.getTextContent()) && (attachments == null || attachments.size() == 0);
    }


    /**
     * Fill the homwork content using the input fields and the selection info.
     */
    private void populateContent() {
        homeworkContent.setText(sendInfoManager.getTextContent());
        homeworkContent.setAttach_list(attachments);

        // The creation time is the current moment, formatted as "yyyy-MM-dd HH:mm:ss".
        String createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
        homeworkContent.create_at = createTime;
        // The recipients are stored as JSON in the content, and readExtras parses them back from a
        // draft through getSend_info_json.
        homeworkContent.send_info_json = GsonUtil.toJson(selectInfo);
        homeworkContent.message_type = 9;
        homeworkContent.receiver_type = selectInfo.getReceiveType();
        homeworkContent.is_come = (0);
        homeworkContent.is_read = (1);
        homeworkContent.is_correct = (0);
        homeworkContent.statu = 1;
        homeworkContent.submit_num = (0);
        // The subject is set only when a subject code is known, from preferences, the server or
        // the course catalogue.
        if (!TextUtils.isEmpty(subjectCode)) {
            homeworkContent.setSubject(StringUtil.parseInt(subjectCode));
        }
        Map<String, String> extensionMap = new ArrayMap<>();
        // endTime holds the deadline in milliseconds as a string. If the deadline text is empty
        // the key is left out. Text that does not parse is stored as "0".
        if (!TextUtils.isEmpty(deadlineView.getText().toString())) {
            extensionMap.put("endTime", getDeadlineMillis() + "");
        }
        // The course id source is chosen by priority. If neither id is set, a fresh server request
        // is started, and the check below reads courseChapter as it stands at that moment.
        if (!TextUtils.isEmpty(lessionId)) { //在线课程
            String courseId = lessionId;
            extensionMap.put("lessionId", courseId);
        } else if (!TextUtils.isEmpty(offlineLessionId)) { //离线课程
            String courseId = offlineLessionId;
            extensionMap.put("lessionId", courseId);
        } else {
            requestCourseInfo();
            if (courseChapter != null && courseChapter.getValue() != null) {
                String courseId = courseChapter.getValue().getLessionId();
                extensionMap.put("lessionId", courseId);
            }
        }
        // The homework name shown on screen is sent under the "subject" extension key.
        if (!TextUtils.isEmpty(homeworkNameView.getText().toString())) {
            extensionMap.put("subject", homeworkNameView.getText().toString());
        }
        homeworkContent.setExtensionList(extensionMap);
    }

    /**
     * @return The deadline in milliseconds.
     */
    private long getDeadlineMillis() {
        // Parses the text with the "yyyy-MM-dd HH:mm" pattern. Empty text or a parse failure
        // returns 0, which isDeadlineValid then treats as a past time.
        String selectTime = deadlineView.getText().toString();
        if (!TextUtils.isEmpty(selectTime)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date d = sdf.parse(selectTime);
                return d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private void openTemplateSelector() {
        Intent g = new Intent(getContext(), TemplateGroupActivity.class);
        startActivityForResult(g, REQUEST_TEMPLATE);
    }

    private void openContactSelector() {
        Intent g = new Intent(getContext(), GroupTreeActivity.class);
        // The current message type is passed on to the contact tree screen.
        g.putExtra("message_type", messageType);
        startActivityForResult(g, REQUEST_GROUP_TREE);
    }

    /**
     * Restore the original attachment URLs.
     *
     * @return List of attachments including the original remote URLs if available.
     */
    private List<AttachDescription> restoreAttachUrls() {
        // Builds maps from each original attachment's local_url to its remote source and thumb
        // URLs, skipping entries without a local_url. Any current attachment whose source_url
        // equals one of those local paths gets the original remote URLs back, changed in place in
        // the list. If a local_url appears more than once, the later entry wins. With no raw list,
        // the current list is returned unchanged.
        List<AttachDescription> newList = sendInfoManager.getAttachList();
        List<AttachDescription> originList = homeworkContent.getRawAttachList();

        if (originList != null) {
            Map<String, String> originUrlMap = new HashMap<>();
            Map<String, String> originThumbUrlMap = new HashMap<>();
            for (AttachDescription aa : originList) {
                if (StringUtil.isEmpty(aa.local_url)) {
                    continue;
                }
                originUrlMap.put(aa.local_url, aa.source_url);
                originThumbUrlMap.put(aa.local_url, aa.thumb_url);
            }

            for (AttachDescription aa : newList) {
                String originSource = originUrlMap.get(aa.source_url);
                String originThumb = originThumbUrlMap.get(aa.source_url);
                // An attachment is rewritten only when both the source and the thumb URL are
                // known. Otherwise it keeps its local path.
                if (StringUtil.isEmpty(originSource) || StringUtil.isEmpty(originThumb)) {
                    continue;
                }
                aa.source_url = originSource;
                aa.thumb_url = originThumb;
            }
        }

        return newList;
    }

    private void showCourseName(String chapter) {
        // Empty input clears both the course and the homework name, which makes isCourseMissing
        // fail the send.
        if (TextUtils.isEmpty(chapter)) {
            courseNameView.setText("");
            homeworkNameView.setText("");
        } else {
            // Wraps the name in 《》 unless it already contains 《. For example, Math becomes 《Math》.
            if (!chapter.contains("《")) {
                chapter = "《" + chapter + "》";
            }
            courseNameView.setText(chapter);
            // The default homework name is the course name, a fixed label and the current date
            // text, separated by spaces. The rename screen can change it later.
            homeworkNameView.setText(chapter + " " + getResources().getString(R.string.lixian_zuoye) + " " + DateUtil.getCurDateOther(new Date().getTime()));
        }

    }

    private void showSubjectPicker(final List<CommonType> subjects) {
        if (subjectPopup != null) {
            subjectPopup.dismiss();
        }
        // Any open picker is dismissed first, so at most one is shown at a time.
        subjectPopup = new SubjectSelectPop();

        subjectPopup.setConfimListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The confirm button's tag holds the chosen index into subjects. After the choice
                // the content is populated and sent straight away.
                int position = (int) v.getTag();
                subjectId = subjects.get(position).getId();
                subjectPopup.dismiss();
                populateContent();
                sendPresenter.send(homeworkContent);
            }
        });
        subjectPopup.showActionWindow(findViewById(R.id.btn_right), getContext(), subjects);

    }

    private SpannableString highlightRed(String text) {
        SpannableString spannableString = new SpannableString(text);
        // Colours the whole text opaque red, from 0 to its length.
        spannableString.setSpan(new ForegroundColorSpan(0xffff0000), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void setDeadlineOffset(int id) {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // The one-day button adds 1 day, the two-day button adds 2, and any other id adds 3.
        // Calendar.add carries into the next month, so 3 days added to the 30th of a 31-day month
        // gives the 2nd. The current time of day is kept.
        int daysToAdd = (id == R.id.id_time_oneday) ? 1 : ((id == R.id.id_time_twoday) ? 2 : 3);
        calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);

        deadlineView.setText(DateUtil.getCurDateOther(calendar.getTimeInMillis()));
    }

    private void restoreOfflineCourse() {
        // The preference keys end with userId, so each user keeps their own default offline
        // course.
        String offlineCourseName = PreferencesUtils.getString(getContext(), "offline_course_name" + userId);
        offlineLessionId = PreferencesUtils.getString(getContext(), "offline_default_lessionid" + userId);
        subjectCode = PreferencesUtils.getString(getContext(), "offline_default_subjectCode" + userId);
        // If any of the three values is missing, the course is fetched from the server.
        // offlineLessionId and subjectCode are assigned even when they are empty.
        if (TextUtils.isEmpty(offlineCourseName) || TextUtils.isEmpty(offlineLessionId) || TextUtils.isEmpty(subjectCode)) {
            requestCourseInfo();
        } else {
            showCourseName(offlineCourseName);
        }
    }

    /**
     * 打开课程目录选择
     */
    private void openCourseCatalogue() {
        Bundle mbundle = new Bundle();
        String thedir = BaseApi.getUrl(R.string.url_open_course_catalogue);
        // The page URL is the configured catalogue address with the user token added as the ut
        // parameter.
        String url = thedir + "&ut=" + getUserToken();
        mbundle.putString("url", url);
        // The waiting dialog is shown here, before the session manager opens the page.
        showWaitingDialog(R.string.waiting);
        UserSessionManager singleton = new UserSessionManager(getContext(), mbundle);
        singleton.open();
    }

    /**
     * 作业离线课程接口
     */
    private void requestCourseInfo() {

        HomeworkMessageApi.loadCourseChapters(getContext(), new Response.Listener<CourseChapterContent>() {

            @Override
            public void onResponse(CourseChapterContent result) {

                // Only a result with a value is used. It updates the screen and caches the name,
                // lesson id and subject code for this user, so restoreOfflineCourse can skip the
                // request next time. A null result, or an error, leaves the state unchanged.
                if (result != null && result.getValue() != null) {
                    courseChapter = result;
                    showCourseName(courseChapter.getValue().getLessionName());
                    PreferencesUtils.putString(getContext(), "offline_course_name" + userId, courseChapter.getValue().getLessionName());
                    PreferencesUtils.putString(getContext(), "offline_default_lessionid" + userId, courseChapter.getValue().getLessionId());
                    PreferencesUtils.putString(getContext(), "offline_default_subjectCode" + userId, courseChapter.getValue().getSubjectCode());
                    subjectCode = courseChapter.getValue().getSubjectCode();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("getCourseInfo", "getCourseInfo==onErrorResponse=================");
            }
        });
    }

    /**
     * 从缓存中获取用户登录信息
     *
     * @return 登录令牌 ut，没有时为 null
     */
    private String getUserToken() {
        SSOAuthInfo mSSOAuthInfo = CacheManager.getAuthorInfo();
        // Returns the token only when cached auth info exists and its ut is non-empty, otherwise
        // null.
        if (mSSOAuthInfo != null && !TextUtils.isEmpty(mSSOAuthInfo.getUt())) {
            return mSSOAuthInfo.getUt();
        } else {
            return null;
        }
    }

    /**
     * 时间选择器
     */
    private void showTimePicker() {
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.Type.ALL);
        Calendar calendar = Calendar.getInstance();
        // The picker allows one year before to one year after the current year and starts at now.
        // Years do not wrap around.
        pvTime.setRange(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.YEAR) + 1);
        pvTime.setTime(new Date());
        pvTime.setCyclic(false);
        pvTime.setCancelable(true);
        //时间选择后回调
        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The chosen date is written as text, and getDeadlineMillis later parses it back
                // with the "yyyy-MM-dd HH:mm" pattern.
                deadlineView.setText(LeavePublishActivity.formatDateTime(date));
            }
        });
        pvTime.show();
    }


    private void createPresenter() {
        sendModel = new HomeworkSendModel();
        // This must run before configureViews, because readExtras calls sendPresenter.loadDraft.
        sendPresenter = new SendPresenter(sendModel, this);
    }

    /**
     * Configure all views and other components.
     */
    private void configureViews() {
        // Without intent extras nothing is read, the title and back button stay unset, and the
        // form keeps its defaults.
        if (getIntent().getExtras() != null) {
            readExtras();
            // Check-in related message types show the template picker and the notice hint. All
            // other types hide it and use the homework hint.
            if (MessageTypeUtil.isCheckinRelated(messageType)) {
                templateLayout.setVisibility(View.VISIBLE);
                sendInfoManager.setTextHint(R.string.hint_notice_send);
            } else {
                templateLayout.setVisibility(View.GONE);
                sendInfoManager.setTextHint(R.string.hint_home_work_send);
            }
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(pageTitle);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this);
        }
    }

    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        HWContent mContent = (HWContent) bundle.getSerializable("forward_message");
        // A forwarded message takes precedence over a draft and supplies its own message_type.
        if (mContent != null) {
            homeworkContent = mContent;
            messageType = homeworkContent.message_type;
        } else {
            messageType = getIntent().getExtras().getInt("message_type");

            // Falls back to a saved draft, then to empty content. The message id becomes the
            // negated current time in milliseconds, so a time of 1000 gives "-1000".
            homeworkContent = sendPresenter.loadDraft();
            if (homeworkContent == null) {
                homeworkContent = new HWContent();
            }
            String negativeId = "" + -System.currentTimeMillis();
            homeworkContent.message_id = StringUtil.getNotNullStr(negativeId);
            try {
                // Restores the recipients from the stored JSON. A parse error is only printed, and
                // the select info is left as it was.
                homeworkContent.setSelectInfo(GsonUtil.fromJson(homeworkContent.getSend_info_json(), SelectInfo.class));
            } catch (DataParseError e) {
                e.printStackTrace();
            }
        }
        pageTitle = bundle.getString("title");
        // Any content whose id parses below zero gets a fresh negative id, while a positive id
        // from a forwarded message is kept.
        if (StringUtil.parseLong(homeworkContent.message_id) < 0) {
            String negativeId = "" + -System.currentTimeMillis();
            homeworkContent.message_id = StringUtil.getNotNullStr(negativeId);
        }
        if (homeworkContent.getSelect_info() != null) {
            selectInfo = homeworkContent.getSelect_info();
        }
        String textContent = homeworkContent.getText();

        List<AttachDescription> mAttachList = homeworkContent.getAttach_list();
        if (selectInfo != null && !TextUtils.isEmpty(selectInfo.getSelectedName())) {
            contactTextView.setText(selectInfo.getSelectedName());
        }
        if (!TextUtils.isEmpty(textContent)) {
            sendInfoManager.setTextContent(textContent);
        }
        // The attachment list is replaced only when the content has attachments. The media view is
        // filled with whatever attachments now holds.
        if (mAttachList != null && mAttachList.size() > 0) {
            attachments = mAttachList;
        }
        sendInfoManager.setMediaData(attachments);
    }

    private void submitHomework() {
        // Restore original attachment paths.
        attachments = restoreAttachUrls();

        // The checks run in order and the first failure stops the send with a toast. A missing
        // contact or empty content also marks the prompt red.
        if (isContactMissing()) {
            showToast("请选择联系人");
            contactTextView.setText(highlightRed(getResources().getString(R.string.click_to_select_contacts)));
        } else if (isContentEmpty()) {
            showToast("内容不能为空");
            sendInfoManager.onEmptyTextAction(highlightRed(getResources().getString(R.string.hint_home_work_send)));
        } else if (!isDeadlineValid()) {
            showToast("请选择有效时间");
        } else if (isCourseMissing()) {
            showToast("请选择课程");
        } else {
            populateContent();
            sendPresenter.send(homeworkContent);
        }
    }

    /**
     * 作业名称、课程名称 check
     */
    private boolean isCourseMissing() {
        // Trimming makes text that is only whitespace count as missing.
        return TextUtils.isEmpty(courseNameView.getText().toString().trim()) || TextUtils.isEmpty(homeworkNameView.getText().toString().trim());
    }

    private boolean isDeadlineValid() {
        long inputDeadline = getDeadlineMillis();
        long now = new Date().getTime();
        return inputDeadline > now;
    }

    private boolean isContactMissing() {
        return selectInfo == null || selectInfo.isNoSelected();
    }

    @Override
    public void onSendStart() {
        showLoadingDialog("正在发送...");
    }

    @Override
    public void onSendError(VolleyError error) {

        String errorTips = new ErrorMessageHelper().getErrorMessage(getContext(), error);
        // The toast shows the failure text followed by the error message that ErrorMessageHelper
        // derives from the Volley error.
        showToast(getContext().getString(R.string.send_failure_tip) + ":" + errorTips);
    }

    @Override
    public void onSendFinish() {
        dismissLoadingDialog();
    }

    @SuppressLint("NewApi")
    protected void bindViews() {
        backButton = (ImageButton) findViewById(R.id.image_btn_left);

        Button btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setText(R.string.send);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setOnClickListener(this);

        // 课程
        courseNameView = (TextView) findViewById(R.id.id_show_course_name);
        // 作业名称
        homeworkNameView = (TextView) findViewById(R.id.id_show_hw_name);

        // SendInfoManager manages the text and media inside rl_main. This activity is also its
        // listener, through smLoading and smhideLoading.
        sendInfoManager = new SendInfoManager(this, findViewById(R.id.rl_main), this);

        findViewById(R.id.layout_select_contact).setOnClickListener(this);
        contactTextView = (TextView) findViewById(R.id.tv_sc_content);

        templateLayout = findViewById(R.id.layout_select_template);
        templateLayout.setOnClickListener(this);


        deadlineView = (TextView) findViewById(R.id.id_show_deadline);
        timeRadioGroup = (MyRadioGroup) findViewById(R.id.id_hw_send_radiogroup);

        timeRadioGroup.setOnCheckedChangeListener(new MyRadioGroup.CheckedChangeListener() {

                                                      @Override
                                                      public void onCheckedChanged(MyRadioGroup group, int checkedId) {

                                                          // The custom option opens the time picker, and the
                                                          // fixed options set the deadline relative to now.
                                                          switch (checkedId) {
                                                              case R.id.id_time_define:
                                                                  showTimePicker();
                                                                  break;
                                                              case R.id.id_time_oneday:
                                                              case R.id.id_time_twoday:
                                                              case R.id.id_time_threeday:
                                                                  setDeadlineOffset(checkedId);
                                                                  break;
                                                          }
                                                      }
                                                  }
        );
        findViewById(R.id.id_time_define).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the custom option directly also opens the picker, not only a change of
                // the checked button.
                showTimePicker();
            }
        });
        // Checking the three-day option here, after the listener is attached, makes it the
        // starting deadline choice.
        RadioButton rb = (RadioButton) timeRadioGroup.findViewById(R.id.id_time_threeday);
        rb.toggle();
        // 在线课程
        findViewById(R.id.rl_hw_course).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCourseCatalogue();
            }
        });
        // 重命名 离线
        findViewById(R.id.offline_homework_name_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), HWRenameActivity.class);
                // Sends the current homework name to the rename screen. The edited name comes back
                // under the same key with REQUEST_RENAME.
                intent.putExtra("homework_name", homeworkNameView.getText().toString());
                startActivityForResult(intent, REQUEST_RENAME);
            }
        });
    }

    protected void saveDraft() {
        // URLs are restored before the emptiness check, which matches submitHomework. A screen
        // with no text and no attachments saves nothing and shows no toast.
        attachments = restoreAttachUrls();
        if (!isContentEmpty()) {
            populateContent();
            sendPresenter.saveDraft(homeworkContent);
            showToast("作业草稿已保存");
            LogUtil.i("保存到草稿");
        }
    }

    @Override
    public void onSendSuccess() {
        // The success toast names the selected recipients, and then the screen closes.
        showToast(getResources().getString(R.string.hw_send_ok) + selectInfo.getSelectedName());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("onActivityResult begin");
        if (requestCode == REQUEST_GROUP_TREE && resultCode == Activity.RESULT_OK && null != data) {
            // The new selection is read from the application cache under "select_info" rather than
            // from the intent. It is stored both in the field and in homeworkContent.
            if (null != data.getExtras()) {
                UxinApplication mApplication = (UxinApplication) getApplication();
                selectInfo = (SelectInfo) mApplication.getCache().get("select_info");
                homeworkContent.setSelectInfo(selectInfo);
                contactTextView.setText(selectInfo.getSelectedName());
            }
        } else if (requestCode == REQUEST_TEMPLATE && resultCode == Activity.RESULT_OK && null != data) {
            String templateContent = data.getExtras().getString("template_content");
            sendInfoManager.setTextContent(templateContent);
        } else if (requestCode == REQUEST_CHAPTER && resultCode == 5 && null != data) {
            // The chapter JSON may carry lessionId, ksName and courseId, and each is applied only
            // if present. courseId becomes the subject code. Invalid JSON is only printed.
            String chapterJson = data.getExtras().getString("chapterJson");
            try {
                JSONObject chapterObject = new JSONObject(chapterJson);
                if (chapterObject.has("lessionId")) {
                    lessionId = chapterObject.getString("lessionId");
                }
                if (chapterObject.has("ksName")) {
                    showCourseName(chapterObject.getString("ksName").toString());
                }
                if (chapterObject.has("courseId")) {

                    subjectCode = chapterObject.getString("courseId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (requestCode == REQUEST_RENAME && resultCode == Activity.RESULT_OK && data != null) {
            homeworkNameView.setText(data.getStringExtra("homework_name"));
        }
        // Every result is also passed to sendInfoManager, including the ones handled above, so
        // that media results reach it.
        sendInfoManager.onActivityResult(requestCode, resultCode, data);

        LogUtil.d("onActivityResult end");

    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any of these clicks is handled.
        sendInfoManager.hideKeyboard();
        switch (v.getId()) {
            case R.id.image_btn_left:
                // The back button in the title bar saves a draft before closing, like the hardware
                // back key.
                saveDraft();
                finish();
                break;
            case R.id.btn_right:
                submitHomework();
                break;
            case R.id.layout_select_contact:
                openContactSelector();
                break;
            case R.id.layout_select_template:
                openTemplateSelector();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hw_send);
        com.obteria.macyandlarry.util.LogUtil.d("on create");
        // The soft keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // userId must be set before restoreOfflineCourse and requestCourseInfo, which use it in
        // their preference keys.
        userId = ProcessUtil.getUser(getContext()).getUserId();
        // Views are bound first and the presenter created before configureViews, which uses both.
        bindViews();
        createPresenter();
        configureViews();
        // Registered here and unregistered in onDestroy. Events reach onEvent and
        // onEventMainThread.
        registerEventBus();

        // Runs last, after any draft has been loaded, and may start a server request.
        restoreOfflineCourse();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    public void onEvent(OpenPageEvent openPageEvent) {
        dismissLoadingDialog();
        // A successful event with data opens the web page using REQUEST_CHAPTER, whose result is
        // read in onActivityResult with result code 5. Otherwise only its message is shown, when
        // it has one.
        if (openPageEvent.success && openPageEvent.data != null) {
            openActivityForResult(UXinPublicWebActivity.class, openPageEvent.data, REQUEST_CHAPTER);
        } else {
            if (!TextUtils.isEmpty(openPageEvent.message)) {
                showToast(openPageEvent.message);
            }
        }
    }

    public void onEventMainThread(MessageSender messageSender) {
        LogUtil.d("上传进度:" + "current" + messageSender.current + "--total=" + messageSender.total);
        // The dialog text changes only while the progress dialog is showing. When the upload
        // finishes it switches back to the waiting text.
        if (progressDialog != null && progressDialog.isShowing()) {
            if (messageSender.finished) {
                progressDialog.setMessage(getString(R.string.waiting));
            } else {
                progressDialog.setMessage("正在上传附件：" + messageSender.getProgressText());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking that the repeat count is 0 means a held back key saves the draft only once. The
        // default handling then runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The manager is released every time the screen stops.
        sendInfoManager.release();
    }

    @Override
    public void smLoading() {
        // Called through the SendInfoManager listener to show a generic wait dialog, which
        // smhideLoading dismisses.
        showLoadingDialog("请稍候...");
    }

    @Override
    public void smhideLoading() {
        dismissLoadingDialog();
    }

}
