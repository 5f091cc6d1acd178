/*
 * Lets a user answer a homework message with text, recorded audio, gallery or camera photos and a
 * time spent, then send it as a new reply or as an edit. onCreate wires views, builds the
 * presenter, then reads the intent, which fills the read-only task area and restores a draft or an
 * edit target into messageTheme. Audio and picture attachments live in two separate lists that
 * syncAttachList merges into the shared attachments list before every limit check, draft save and
 * submit. Picked photos are resampled off the UI thread before joining the picture list. Drafts
 * are saved on leaving through the back key or the title-bar back button.
 */
package com.obteria.macyandlarry.activity.homework;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.BaseMsgActivity;
import com.obteria.macyandlarry.adapter.AttachmentAdapter;
import com.obteria.macyandlarry.adapter.VoiceAttachAdapter;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.HWCache;
import com.obteria.macyandlarry.business.ShareDialogHelper;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.business.homework.mvp.send.SendModel;
import com.obteria.macyandlarry.business.homework.mvp.send.SendPresenter;
import com.obteria.macyandlarry.business.homework.mvp.send.SendView;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SampleResult;
import com.obteria.macyandlarry.util.AudioPlayUtil;
import com.obteria.macyandlarry.util.CosttimeSelectPop;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.RecordPopupWindowUtil;
import com.obteria.macyandlarry.util.SendInfoManager;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.obteria.macyandlarry.widget.InnerButton;
import com.obteria.macyandlarry.widget.KeyboardLayout;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.galleryfinal.CoreConfig;
import com.valrivel.common.galleryfinal.FunctionConfig;
import com.valrivel.common.galleryfinal.GalleryFinal;
import com.valrivel.common.galleryfinal.listener.GlidePauseOnScrollListener;
import com.valrivel.common.galleryfinal.loader.GlideImageLoader;
import com.valrivel.common.galleryfinal.model.PhotoInfo;
import com.valrivel.common.permission.RxPermissions;
import com.obteria.macyandlarry.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

@SuppressLint("NewApi")
public class HWSubmitActivity extends BaseMsgActivity implements View.OnClickListener, SendView,
        RecordPopupWindowUtil.OnItemListener, BaseListAdapter.OnInternalClickListener,
        BaseListAdapter.OnInternalLongClickListener {
    /**
     * Request codes passed to the gallery library; the result callbacks compare against them to
     * accept only their own result.
     */
    private static final int GALLERY_REQUEST = 3;
    private static final int CAMERA_REQUEST = 4;
    /**
     * Created in initPresenters before the intent is read, because loadIntentData asks it for a
     * saved draft.
     */
    private SendPresenter sendPresenter;
    private AudioPlayUtil audioPlayer;

    private Context context;
    private ImageButton leftButton;

    private String title;//作业标题

    private FixedGridView audioGridView;//语音显示
    private FixedGridView picGridView;//图片显示
    private TextView contentText;//作业内容

    private FixedGridView submitAudioGrid;//阅读语音显示 可删除
    private FixedGridView submitPicGrid;//阅读图片显示 可删除

    /**
     * Not assigned anywhere in this class.
     */
    private InnerButton innerButton;
    private KeyboardLayout keyboardLayout;

    private RecordPopupWindowUtil recordPopup;

    private CosttimeSelectPop costTimePopup;
    private TextView contentHint;//拍照等引导
    private TextView costTimeText;//作业用时
    private VoiceAttachAdapter audioAdapter;//语音适配器
    private AttachmentAdapter photoAdapter;//图片适配器
    /**
     * Last keyboard state seen by the layout listener, so it reacts only when the state flips.
     */
    private boolean keyboardShown = false;//控制键盘的显示或隐藏
    /**
     * The message being written; replaced by the edit target or a stored draft in loadIntentData,
     * then filled by fillMessage before a draft save or a send.
     */
    private MessageTheme messageTheme = new MessageTheme();
    /**
     * True only when the intent carried a "modify_message" extra; submit then calls modify instead
     * of send.
     */
    private boolean isModify = false;

    /**
     * Opens multi-select with a cap equal to the remaining slots, then turns the chosen photos
     * into paths and hands them to ImageResampleTask. A cancelled or empty selection only shows a
     * toast.
     */
    private void openGallery() {
        if (hasRoomForAttach()) {
            FunctionConfig functionConfig = new FunctionConfig.Builder().setMutiSelectMaxSize(maxAttachCount())
                    .setEnableEdit(true).setEnableCrop(true).build();

            CoreConfig coreConfig = new CoreConfig.Builder(context, new GlideImageLoader(), null).setFunctionConfig(functionConfig).
                    setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true)).build();

            // The library is re-initialised on every open so it picks up the per-call selection
            // cap.
            GalleryFinal.init(coreConfig);

            GalleryFinal.openGalleryMuti(GALLERY_REQUEST, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
                @Override
                public void onHanlderSuccess(int requestCode, final List<PhotoInfo> resultList) {
                    if (requestCode == GALLERY_REQUEST && resultList != null && !resultList.isEmpty()) {
                        List<String> imagePaths = new ArrayList<String>();
                        for (PhotoInfo info : resultList) {
                            imagePaths.add(info.getPhotoPath());
                        }

                        new ImageResampleTask(imagePaths).execute();
                    } else {
                        showToast("选择图片失败");
                    }
                }

                @Override
                public void onHanlderFailure(int requestCode, String errorMsg) {
                    showToast("选择图片失败");
                }
            });
        } else {
            showToast("最多9个附件", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Remaining attachment slots out of 9 across both lists; for example, 2 audio clips and 3
     * pictures leave 4.
     */
    private int maxAttachCount() {
        return 9 - (audioAttachments.size() + picAttachments.size());
    }

    /**
     * The camera opens only after the permission request reports that every requested permission
     * was granted; otherwise a refusal toast is shown.
     */
    private void requestCameraPermission() {
        RxPermissions.getInstance(getActivityContext())
                .request(PermissionConfig.CAMERA_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            // 用户已经同意该权限
                            LogUtil.d("所有权限允许");
                            openCamera();

                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_camara_refuse_for_send);
                        }
                    }

                });
    }

    /**
     * Takes one photo; only the first result is used, and it must be a non-empty file no larger
     * than 20 MB before it is resampled.
     */
    private void openCamera() {
        if (hasRoomForAttach()) {
            FunctionConfig functionConfig = new FunctionConfig.Builder().setMutiSelectMaxSize(9)
                    .setEnableEdit(true).setEnableCrop(true).build();

            CoreConfig coreConfig = new CoreConfig.Builder(this, new GlideImageLoader(), null).setFunctionConfig(functionConfig).
                    setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true)).build();

            GalleryFinal.init(coreConfig);

            GalleryFinal.openCamera(CAMERA_REQUEST, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
                @Override
                public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
                    if (requestCode == CAMERA_REQUEST && resultList != null && !resultList.isEmpty()) {
                        File file = new File(resultList.get(0).getPhotoPath());
                        if (file != null && file.length() > 0) {
                            if (!isValidImage(file)) {
                                showToast(R.string.toast_img_max);
                                return;
                            }

                            List<String> imagePaths = new ArrayList<String>();
                            imagePaths.add(file.getAbsolutePath());
                            new ImageResampleTask(imagePaths).execute();

                        } else {
                            // An empty or zero-length photo file is reported together with the
                            // total and usable external storage sizes.
                            String str = "总空间:" + Environment.getExternalStorageDirectory().getTotalSpace() + " 可用空间:" + Environment.getExternalStorageDirectory().getUsableSpace() + " 路径:/unxin/images/origina/";
                            String msg = "照片保存失败(" + str + ")";
                            showToast(msg);
                        }
                    }
                }

                @Override
                public void onHanlderFailure(int requestCode, String errorMsg) {
                    com.obteria.macyandlarry.util.LogUtil.i("取消拍照");
                }
            });
        } else {
            showToast("最多9个附件");
        }
    }

    /**
     * Called by the record popup with a finished clip: tags it as audio type "1002", shows the
     * audio grid, which initAdapters hides when empty, and caches the audio list.
     */
    @Override
    public void saveRecord(AttachDescription audio) {
        if (audio != null) {
            audio.type = "1002";
            submitAudioGrid.setVisibility(View.VISIBLE);
            audioAttachments.add(audio);
            audioAdapter.notifyDataSetChanged();
            hwCache.cacheAttachments(audioAttachments);
        }
    }

    @Override
    public void onRecordStatus(int status) {

    }

    private List<AttachDescription> audioAttachments = new ArrayList<AttachDescription>();
    private List<AttachDescription> picAttachments = new ArrayList<AttachDescription>();

    /**
     * Keeps the answer at 500 characters: when the recorded sequence grows past 500, the
     * characters from index 500 to its end are deleted, so pasting to 520 characters leaves 500.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        private static final int MAX_LENGTH = 500;
        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (temp.length() > MAX_LENGTH) {
                showToast("最多输入500个字");
                s.delete(MAX_LENGTH, temp.length());
            }
        }
    };
    private EditText contentEdit;
    HWCache hwCache;

    /**
     * Click handler for the editable attachment grids: plays a clip or opens the viewer over
     * picAttachments, with 1 as the viewer's first argument, unlike the task grids' handler, which
     * passes 0.
     */
    private BaseListAdapter.OnInternalClickListener attachClickListener = new BaseListAdapter.OnInternalClickListener() {
        @Override
        public void OnInternalClick(View v, View view, Integer position, Object values) {
            AttachDescription attach = (AttachDescription) values;
            switch (view.getId()) {
                case R.id.ib_send_notice_audio:
                    audioPlayer.playMusic(attach.source_url, (ImageButton) view);
                    break;
                case R.id.iv_send_notice_img:
                    AttachmentOpener.openImageViewer(getActivityContext(), 1, picAttachments, position);
                    break;
                case R.id.ll_voice_layout:
                    ImageButton ib = (ImageButton) view.findViewById(R.id.ib_voice_anim);
                    audioPlayer.configResource(R.drawable.sound_con3, R.drawable.animation_voice);
                    audioPlayer.playMusic(attach.source_url, ib);
                    break;
            }
        }
    };

    /**
     * 修改作业标志
     */
    private String costTimeFlag;
    /**
     * Pictures of the homework task itself, shown read-only and opened by the activity's own
     * OnInternalClick.
     */
    private List<AttachDescription> selectedPics = new ArrayList<AttachDescription>();
    private ScrollView scrollView;
    private File photoFile;

    /**
     * 设置字体色
     */
    private SpannableString buildRedText(String text) {
        SpannableString ss = new SpannableString(text);//定义hint的值
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        ss.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置hint的颜色为红色
        return ss;
    }

    /**
     * 判断图片文件是否有效
     */
    private boolean isValidImage(File photo) {
        // Accepts an existing file of at most 20971520 bytes, which is 20 × 1024 × 1024.
        return photo != null && photo.exists() && photo.length() <= 20971520; //20M
    }

    /**
     * 设置字体色
     */
    private SpannableString buildGrayText(String text) {
        int color = context.getResources().getColor(R.color.low_gray);
        SpannableString ss = new SpannableString(text);//定义hint的值
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        ss.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置hint的颜色为灰色
        return ss;
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Watches layout passes of the window to detect the soft keyboard and scroll the answer field
     * into view when the keyboard covers it.
     */
    private void setupKeyboardListener() {
        keyboardShown = false;//键盘弹出标志
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                boolean isShow = false;
                // Example: with a 1920-pixel screen and a 1100-pixel visible frame, the gap of 820
                // exceeds 640, so the keyboard counts as shown.
                if (BaseActivity.screenHeight - (r.bottom - r.top) > BaseActivity.screenHeight / 3) {
                    // 如果屏幕高度和Window可见区域高度差值大于整个屏幕高度的1/3，则表示软键盘显示中，否则为隐藏状态。
                    isShow = true;
                }

                // Acts only on a change of keyboard state; repeated layout passes with the same
                // state are ignored.
                if (keyboardShown && !isShow || !keyboardShown && isShow) {
                    keyboardShown = isShow;//键盘弹出与否
                    final int distance = contentEdit.getHeight();
                    int[] location = new int[2];
                    contentEdit.getLocationOnScreen(location);
                    // Screen y of the field's bottom edge; if it still fits above the visible
                    // frame's bottom, no scroll is needed.
                    int bottom = location[1] + distance;
                    if (bottom <= r.bottom) {
                        return;
                    }
                    if (keyboardShown) {
                        // Scrolls by the field's height after 50 ms, once the resized layout has
                        // settled.
                        contentEdit.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollBy(0, distance);
                            }
                        }, 50L);
                    }
                }
            }

        };
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The removal method was renamed in API 16, so the version check picks the one the running
     * platform has.
     */
    private void removeKeyboardListener() {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * Runs only when the intent has extras, since loadIntentData is where the adapters are
     * created. Both editable grids get click handling through attachClickListener, and deletion
     * through this activity's long-click handler.
     */
    private void initAdapters() {
        if (getIntent().getExtras() != null) {
            loadIntentData();
            ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(title);
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setOnClickListener(this);
            audioAdapter.setOnInViewClickListener(R.id.ll_voice_layout, attachClickListener);
            audioAdapter.setOnInViewLongClickListener(R.id.ll_voice_layout, this);
            submitAudioGrid.setAdapter(audioAdapter);

            // An empty audio list hides its grid; saveRecord makes it visible again when a clip is
            // added.
            if (audioAttachments.isEmpty()) {
                submitAudioGrid.setVisibility(View.GONE);
            }

            photoAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, attachClickListener);
            photoAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, this);
            submitPicGrid.setAdapter(photoAdapter);
        }
    }

    private void initPresenters() {
        sendPresenter = new SendPresenter(new SendModel(), this);
        audioPlayer = new AudioPlayUtil(this);
    }

    private int messageType;

    /**
     * Fills the read-only task area from the "message" extra, then decides which messageTheme to
     * edit: the "modify_message" extra wins, otherwise a draft stored under the task's message_id,
     * otherwise the fresh object.
     */
    private void loadIntentData() {
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        costTimeFlag = extras.getString("costtimeflag");
        MessageTheme modifyMessage = null;
        HWContent data = (HWContent) extras.getSerializable("message");

        if (data != null) {
            messageType = data.message_type;
            messageTheme.message_id = data.message_id;
            messageTheme.subject = data.subject;
            contentText.setText(data.text);

            // The task's attachments are split by kind; a kind with no entries has its grid
            // hidden.
            if (data.getAttach_list() != null && data.getAttach_list().size() > 0) {
                List<AttachDescription> audios = new ArrayList<>();
                List<AttachDescription> pics = new ArrayList<>();

                for (AttachDescription attachDescription : data.getAttach_list()) {
                    if (attachDescription.isAudio()) {
                        audios.add(attachDescription);
                    } else if (attachDescription.isPic()) {
                        pics.add(attachDescription);
                    }
                }

                if (audios.size() > 0) {
                    VoiceAttachAdapter audioAdapter = new VoiceAttachAdapter(getActivityContext(), audios);
                    audioAdapter.setOnInViewClickListener(R.id.ll_voice_layout, this);
                    audioGridView.setAdapter(audioAdapter);
                } else {
                    audioGridView.setVisibility(View.GONE);
                }

                if (pics.size() > 0) {
                    // Kept so the task-picture click can open the viewer over this list.
                    selectedPics = pics;
                    AttachmentAdapter picsAdapter = new AttachmentAdapter(getActivityContext(), pics);
                    picsAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);
                    picGridView.setAdapter(picsAdapter);
                } else {
                    picGridView.setVisibility(View.GONE);
                }
            } else {
                audioGridView.setVisibility(View.GONE);
                picGridView.setVisibility(View.GONE);
            }
        }

        modifyMessage = (MessageTheme) extras.getSerializable("modify_message");
        if (modifyMessage != null) {
            messageTheme = modifyMessage;
            this.isModify = true;
        } else if (data != null) {
            MessageTheme messageTheme_ = sendPresenter.loadDraft(data.message_id);
            if (messageTheme_ != null) {
                messageTheme = messageTheme_;
            }
        }

        // A theme without an id gets a negative value built from the current time in milliseconds;
        // for example 5000 ms gives "-5000".
        if (messageTheme.id == null) {
            messageTheme.id = StringUtil.getNotNullStr("" + (-System.currentTimeMillis()));
            messageTheme.cost_time = 0;
        } else {
            // A stored negative id is replaced with a new negative timestamp, while a non-negative
            // id is kept.
            if (StringUtil.parseLong(messageTheme.id) < 0) {
                messageTheme.id = StringUtil.getNotNullStr("" + (-System.currentTimeMillis()));
            }
            String text = messageTheme.text;
            List<AttachDescription> oldAttachs = messageTheme.getAttach_list();

            if (!TextUtils.isEmpty(text)) {
                contentEdit.setText(text);
            }
            // A restored attachment list becomes attachments and is split into the audio and
            // picture lists that the editable grids show.
            if (oldAttachs != null && oldAttachs.size() > 0) {
                attachments = oldAttachs;
                for (AttachDescription attachDescription : attachments) {
                    if (attachDescription.isAudio()) {
                        audioAttachments.add(attachDescription);
                    } else if (attachDescription.isPic()) {
                        picAttachments.add(attachDescription);
                    }
                }
            }

            if (messageTheme.cost_time > 0) {
                costTimeText.setVisibility(View.VISIBLE);
                costTimeText.setText("作业用时：" + messageTheme.cost_time + "分钟");
            }
        }

        // The editable grids' adapters wrap the two working lists directly, so adding or removing
        // entries only needs notifyDataSetChanged.
        audioAdapter = new VoiceAttachAdapter(getActivityContext(), audioAttachments);
        photoAdapter = new AttachmentAdapter(getActivityContext(), picAttachments, scrollView);
        /**
         *  查看作业情况 ，需设置为 已读
         */
        HwContentDao hwDao = new HwContentDao();
        // Opening the page marks the task as read in the local homework table.
        hwDao.updateReadStatusById(messageTheme.message_id, 1);
    }

    /**
     * Creates a thumbnail and a resampled original for each picked path in the background, then
     * appends them as picture attachments on completion.
     */
    private class ImageResampleTask extends FixedAsyncTask<Void, Void, List<SampleResult>> {

        private List<String> imagePaths;

        public ImageResampleTask(List<String> imagePaths) {
            this.imagePaths = imagePaths;
        }

        @Override
        protected List<SampleResult> doInBackground(Void... params) {
            com.obteria.macyandlarry.util.LogUtil.i("开始图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));
            try {
                List<SampleResult> resampleResult = new ArrayList<SampleResult>();
                for (String path : imagePaths) {
                    File thumbnail = PictureUtil.getThumbnail(path);
                    File original = PictureUtil.getSampOriginalPic(path);
                    resampleResult.add(new SampleResult(original.getAbsolutePath(), thumbnail.getAbsolutePath()));
                }
                return resampleResult;
            } catch (Exception e) {
                e.printStackTrace();
                com.obteria.macyandlarry.util.LogUtil.e("图片重采样失败");
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<SampleResult> resample) {
            super.onPostExecute(resample);
            dismissProgressDialog();
            com.obteria.macyandlarry.util.LogUtil.i("完成图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));

            // The batch is rejected unless it produced one result per input path and
            // SendInfoManager reports no failed sample.
            if (resample == null || resample.size() != imagePaths.size() || SendInfoManager.isSampleFail(resample)) {
                showToast("图片重采样失败");
                return;
            }

            List<AttachDescription> pics = new ArrayList<AttachDescription>();

            for (SampleResult result : resample) {
                AttachDescription curpic = new AttachDescription();
                // "1001" is the picture type; saveRecord tags audio as "1002".
                curpic.type = "1001";
                curpic.setThumbImgUrl(result.thumbnail);
                curpic.setSourseImgUrl(result.origina);
                pics.add(curpic);
            }

            picAttachments.addAll(pics);//添加附件

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoAdapter.notifyDataSetChanged();
                    contentEdit.setHint(buildGrayText(context.getResources().getString(R.string.hw_submit_hint)));
                }
            });

            // The picture list is cached after each successful batch, as saveRecord does for
            // audio.
            hwCache.cacheAttachments(picAttachments);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the waiting dialog that onPostExecute dismisses.
            showProgressDialog(R.string.waiting);
        }

    }

    /**
     * Checks in a fixed order: merge attachments first, since isContentEmpty reads the merged
     * list; then require a time spent greater than zero; then require text or at least one
     * attachment; only then fill the message and send or modify it.
     */
    private void submit() {
        syncAttachList();
        if (messageTheme.cost_time <= 0) {
            showToast("请填写作业用时后再提交");

            AttachmentOpener.hideSoftInput(context, contentEdit);

            //修改作业已超时 不能修改用时
            if (costTimeFlag != null) {
                showToast(getResources().getString(R.string.hw_modify_costtime));
                return;
            }

            showCostTimePicker();
            return;
        }

        if (isContentEmpty()) {
            contentEdit.requestFocus();
            contentEdit.setHint(buildRedText(getResources().getString(R.string.hw_submit_hint)));
            AttachmentOpener.showSoftInput2(context, contentEdit);
            showToast("作业内容为空，请输入作业内容");
            return;
        }


        fillMessage();

        if (isModify) {
            sendPresenter.modify(messageTheme);
        } else {
            sendPresenter.send(messageTheme);
        }
    }

    /**
     * Rebuilds attachments as every audio clip followed by every picture, so its order and size
     * always follow the two working lists.
     */
    private void syncAttachList() {
        attachments.clear();
        attachments.addAll(audioAttachments);
        attachments.addAll(picAttachments);
    }

    /**
     * Empty only when the trimmed text is blank and no attachment exists; one picture with no text
     * counts as content.
     */
    private boolean isContentEmpty() {
        return TextUtils.isEmpty(contentEdit.getText().toString().trim()) && (attachments == null || attachments.size() == 0);
    }

    /**
     * Copies the trimmed text, merged attachments, current time formatted as yyyy-MM-dd HH:mm:ss,
     * and message type into messageTheme, marked as outgoing (is_come 0) and already read (is_read
     * 1).
     */
    private void fillMessage() {
        Map<String, Object> values;
        values = new ArrayMap<String, Object>();
        values.put("subject", MessageTypeUtil.getTypeTitle(messageType));
        values.put("content", contentEdit.getText().toString().trim());
        values.put("url", attachments);

        messageTheme.text = contentEdit.getText().toString().trim();
        messageTheme.setAttach_list(attachments);
        messageTheme.create_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
        messageTheme.message_type = messageType;
        messageTheme.is_come = 0;
        messageTheme.is_read = 1;
    }

    /**
     * Any open picker is dismissed before a new one is shown. The confirm view's tag carries the
     * chosen minutes, and only a value above zero is stored and displayed.
     */
    private void showCostTimePicker() {
        if (costTimePopup != null) {
            costTimePopup.dismiss();
        }
        costTimePopup = new CosttimeSelectPop();
        costTimePopup.setConfimListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int costTime = (Integer) view.getTag();
                if (costTime > 0) {
                    messageTheme.cost_time = costTime;
                    costTimeText.setVisibility(View.VISIBLE);
                    costTimeText.setText("作业用时：" + costTime + "分钟");
                }
            }
        });
        costTimePopup.showActionWindow(findViewById(R.id.tv_work_time), getActivityContext());
    }

    /**
     * Mirrors requestCameraPermission: the gallery opens only after storage access is granted.
     */
    private void requestStoragePermission() {
        RxPermissions.getInstance(getActivityContext())
                .request(PermissionConfig.READ_STORAGE_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            // 用户已经同意该权限
                            LogUtil.d("所有权限允许");
                            openGallery();

                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_store_refuse_for_send);
                        }
                    }

                });
    }

    /**
     * Click handler for the read-only task grids: plays audio or opens the viewer over the task
     * pictures in selectedPics.
     */
    @Override
    public void OnInternalClick(View v, View view, Integer position, Object item) {
        AttachDescription attach = (AttachDescription) item;
        switch (view.getId()) {
            case R.id.ib_send_notice_audio:
                audioPlayer.playMusic(attach.source_url, (ImageButton) view);
                break;
            case R.id.iv_send_notice_img:
                AttachmentOpener.openImageViewer(getActivityContext(), 0, selectedPics, position);
                break;
            case R.id.ll_voice_layout:
                ImageButton ib = (ImageButton) view.findViewById(R.id.ib_voice_anim);
                audioPlayer.configResource(R.drawable.sound_con3, R.drawable.animation_voice);
                audioPlayer.playMusic(attach.source_url, ib);
                break;
        }
    }

    @Override
    public void onSendStart() {
        showProgressDialog("正在发送...");
    }

    @Override
    public void onSendFinish() {
        dismissProgressDialog();
    }

    @Override
    public void onSendSuccess() {
        showToast(getResources().getString(R.string.hw_submit_ok));
        finish();
    }

    /**
     * Sets an "isRefresh" extra on the returned intent so the caller can reload its list after an
     * edit.
     */
    @Override
    public void onModifySuccess() {
        showToast(getResources().getString(R.string.hw_submit_ok));
        Intent intent = getIntent();
        intent.putExtra("isRefresh", true);
        setResult(RESULT_CANCELED, intent);//修改作业提交成功，刷新列表显示
        finish();
    }

    /**
     * The progress dialog is dismissed here too, and the toast appends the text ErrorMessageHelper
     * derives from the network error.
     */
    @Override
    public void onSendError(VolleyError error) {
        dismissProgressDialog();
        showToast(getActivityContext().getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(getActivityContext(), error));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_btn_left:
                // The title-bar back button saves a draft before closing, the same as the hardware
                // back key.
                saveDraft();
                finish();
                break;
            case R.id.btn_right:
                submit();
                break;
            case R.id.tv_work_photo:
                requestStoragePermission();
                break;
            case R.id.tv_work_camera:
                requestCameraPermission();
                break;
            case R.id.tv_work_record:
                showRecordPopup();
                break;
            case R.id.tv_work_time:
                //修改作业已超时 不能修改用时
                if (costTimeFlag != null) {
                    showToast(getResources().getString(R.string.hw_modify_costtime));
                    return;
                }
                showCostTimePicker();
                break;
        }
    }

    /**
     * Binds the task area, the answer field with its length limit, the editable grids and the four
     * action buttons. It must run before initAdapters, which uses these views.
     */
    @SuppressLint("NewApi")
    protected void initViews() {
        leftButton = (ImageButton) findViewById(R.id.image_btn_left);
        Button rightButton = (Button) findViewById(R.id.btn_right);
        rightButton.setText(R.string.hw_submit);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
        contentText = (TextView) findViewById(R.id.tv_hw_content);
        audioGridView = (FixedGridView) findViewById(R.id.fgv_send_hw_audio);
        picGridView = (FixedGridView) findViewById(R.id.fgv_send_hw_pics);
        contentEdit = (EditText) findViewById(R.id.et_edit_message);
        contentEdit.addTextChangedListener(contentWatcher);//文本框内容改变时调用的方法
        submitAudioGrid = (FixedGridView) findViewById(R.id.fgv_submit_audio);
        submitPicGrid = (FixedGridView) findViewById(R.id.fgv_submit_pics);

        findViewById(R.id.tv_work_photo).setOnClickListener(this);
        findViewById(R.id.tv_work_camera).setOnClickListener(this);
        findViewById(R.id.tv_work_record).setOnClickListener(this);
        findViewById(R.id.tv_work_time).setOnClickListener(this);

        recordPopup = new RecordPopupWindowUtil(context,
                this);
        contentHint = (TextView) findViewById(R.id.tv_content_hint);
        costTimeText = (TextView) findViewById(R.id.tv_costtime);
        scrollView = (ScrollView) findViewById(R.id.sv_parent);
    }

    /**
     * Saves only when there is text or an attachment; the toast shows only if the presenter
     * reports that the draft was stored.
     */
    protected void saveDraft() {
        syncAttachList();//保存草稿时，会用到
        if (!isContentEmpty()) {
            fillMessage();
            if (sendPresenter.saveDraft(messageTheme)) {
                String title = MessageTypeUtil.getTypeTitle(messageType);
                showToast(title + "草稿已保存");
            }
            com.obteria.macyandlarry.util.LogUtil.i("保存到草稿");
        }
    }

    public void showRecordPopup() {
        if (hasRoomForAttach()) {
            recordPopup.showActionWindow();
        } else {
            showToast("最多9个附件");
        }
    }

    /**
     * Merges the lists first so the count covers both kinds; with 9 attachments no more can be
     * added.
     */
    private boolean hasRoomForAttach() {
        syncAttachList();
        return attachments.size() < 9;
    }

    /**
     * Order matters: views must exist before the presenter and intent data are read, and the
     * presenter must exist before loadIntentData loads a draft. hwCache is created last, but it is
     * only used by callbacks that come later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_hw_submit);
        context = this;
        // Keeps the keyboard closed when the page opens; the layout listener handles it once the
        // user focuses the field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
        initViews();
        initPresenters();
        initAdapters();
        setupKeyboardListener();
        registerEvents();
        hwCache = new HWCache();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeat count 0 limits saving to the first event of a held back key; super still handles
        // the key and closes the page.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            saveDraft();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any clip that is playing when the page is no longer visible.
        audioPlayer.stopMusic();
        com.obteria.macyandlarry.util.LogUtil.d("hwsubmit onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the layout listener added in setupKeyboardListener and the event registration
        // made in onCreate.
        removeKeyboardListener();
        unregisterEvents();
        com.obteria.macyandlarry.util.LogUtil.d("hwsubmit onDestroy");
    }

    // 刷新上传进度
    public void onEventMainThread(MessageSender sender) {
        com.obteria.macyandlarry.util.LogUtil.d("上传进度:current" + sender.current + "--total=" + sender.total);
        if (progressDialog != null && progressDialog.isShowing()) {
            if (sender.finished) {
                progressDialog.setMessage(getString(R.string.waiting));
            } else {
                progressDialog.setMessage(("正在上传附件：" + sender.getProgressText()));
            }

        }
    }

    @Override
    public void onInternalLongClick(View v, final View view, final Integer position, Object values) {
        final ShareDialogHelper shareNoticeInfo = DialogUtil.getInstance()
                .shareNoticeInfo(this, view, com.valrivel.common.R.layout.share_dialog, "");
        final Dialog dialog = shareNoticeInfo.getDialog();
        shareNoticeInfo.getShareButton().setVisibility(View.GONE);
        shareNoticeInfo.getCancelButton().setText("取消");
        shareNoticeInfo.getConfirmButton().setBackgroundResource(com.valrivel.common.R.drawable.popup_side_l);
        shareNoticeInfo.getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        shareNoticeInfo.getConfirmButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (view.getId()) {
                    case R.id.ll_voice_layout:
                        audioAttachments.remove(position.intValue());//语音附件移除的
                        audioAdapter.notifyDataSetChanged();
                        if (audioAttachments.isEmpty()) {
                            submitAudioGrid.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.iv_send_notice_img:
                        picAttachments.remove(position.intValue());//图片附件移除的
                        photoAdapter.notifyDataSetChanged();
                        break;

                }
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            if (photoFile != null && photoFile.length() > 0) {
                if (!isValidImage(photoFile)) {
                    showToast(R.string.toast_img_max);
                    return;
                }
                List<String> imagePaths = new ArrayList<String>();
                imagePaths.add(photoFile.getAbsolutePath());
                new ImageResampleTask(imagePaths).execute();

            } else {
                String str = "总空间:" + Environment.getExternalStorageDirectory().getTotalSpace() + " 可用空间:" + Environment.getExternalStorageDirectory().getUsableSpace() + " 路径:/unxin/images/origina/";
                String msg = "照片保存失败(" + str + ")";
                showToast(msg);
            }
            return;
        }

        // Applies the image viewer's result by index: with 3 pictures and selection flags true,
        // false, true, the first and third are kept. The size check keeps get(i) inside
        // picAttachments.
        if (requestCode == 256 && resultCode == 256 && data != null) {
            List<ImageDetailEntity> imageList = (List<ImageDetailEntity>) data.getSerializableExtra("image_data");
            if (imageList != null && picAttachments.size() >= imageList.size()) {
                List<AttachDescription> newPics = new ArrayList<AttachDescription>();
                for (int i = 0; i < imageList.size(); i++) {
                    ImageDetailEntity param = imageList.get(i);
                    if (param.isSeleted) {
                        newPics.add(picAttachments.get(i));
                    }
                }

                picAttachments.clear();
                picAttachments.addAll(newPics);
                photoAdapter.notifyDataSetChanged();
            }
        }

    }
}
