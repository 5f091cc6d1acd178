/*
 * Manages the attachment area of a message composer: a text box capped at 500 characters, a
 * picture grid that ends in an "add" tile, a list of voice recordings and one small video. Gallery
 * and camera picks pass a permission request, then GalleryFinal, then SampleTask, which resamples
 * each file into an original and a thumbnail off the main thread before addPicList puts them ahead
 * of the add tile and, if enabled, uploads them. Pictures and recordings together are capped at
 * nine; the add tile is removed when the cap is reached and put back after removals. The host
 * activity must forward its results to onActivityResult, and with the two-argument constructor
 * setViewLayout must run before any view is used.
 */
package com.obteria.macyandlarry.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.messages.SmallVideoActivity;
import com.obteria.macyandlarry.activity.messages.VideoPreviewActivity;
import com.obteria.macyandlarry.adapter.AttachmentAdapter;
import com.obteria.macyandlarry.adapter.VoiceAttachAdapter;
import com.obteria.macyandlarry.business.AttachUploader;
import com.obteria.macyandlarry.business.ShareDialogHelper;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.entity.SampleResult;
import com.obteria.macyandlarry.widget.FixedGridView;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.galleryfinal.CoreConfig;
import com.valrivel.common.galleryfinal.FunctionConfig;
import com.valrivel.common.galleryfinal.GalleryFinal;
import com.valrivel.common.galleryfinal.listener.GlidePauseOnScrollListener;
import com.valrivel.common.galleryfinal.loader.GlideImageLoader;
import com.valrivel.common.galleryfinal.model.PhotoInfo;
import com.valrivel.common.permission.RxPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * 信息发送控制器
 */

public class SendInfoManager implements View.OnClickListener, BottomPopWindow.OnItemListener,
        RecordPopupWindowUtil.OnItemListener, BaseListAdapter.OnInternalClickListener, BaseListAdapter.OnInternalLongClickListener {


    private Context mContext;
    private Activity mActivity;
    private View mViewLayout;
    private AudioPlayUtil audioPlayUtil;
    private BottomPopWindow bottomPopWindow;
    private AttachmentAdapter mPicAdapter;
    private RecordPopupWindowUtil audioRecordUtil;
    private VoiceAttachAdapter mAudioAdapter;
    private EditText mEditText;
    private TextView mMediaHint;
    private FixedGridView mAudioListView;
    private FixedGridView mPicGridView;
    /**
     * File checked by the REQUEST_CAMERA branch of onActivityResult; it must be non-empty and
     * within the 20 MiB limit to be sampled.
     */
    private File tmpFile;
    /**
     * Voice recordings; given to the voice adapter in initView and counted toward the
     * nine-attachment limit.
     */
    private List<AttachDescription> mAudioData = new ArrayList<>();
    /**
     * Pictures followed by addAttachItem as the last entry while under the cap; inserts use size()
     * - 1 so new pictures land before that tile.
     */
    private List<AttachDescription> mPicData = new ArrayList<>();
    /**
     * Sentinel "add" tile (isAdd is set in initView); found with contains and remove, and left out
     * of the counts and of getAttachList.
     */
    private AttachDescription addAttachItem = new AttachDescription();
    private RelativeLayout mSmallVideoLayout;
    private ImageView mVideoFirstFrame;
    /**
     * Stays empty until a video result arrives; onClick only opens the preview when both entries
     * exist, and the result for request 100 with code 101 clears it.
     */
    private List<AttachDescription> videoData = new ArrayList<>();// 0存储视频地址,1存储首帧
    private AttachUploader mUploadImpl;
    /**
     * When false, saveRecord and addPicList skip the upload and attachments are only kept locally.
     */
    private boolean uploadAttach = true;

    /**
     * Builds the views and popups from viewLayout and creates the uploader used by saveRecord,
     * addPicList and uploadVideo.
     */
    public SendInfoManager(Context context, View viewLayout, SendInfoManagerListener listener) {
        this.mContext = context;
        // The context must be an Activity, otherwise this cast throws ClassCastException;
        // mActivity is needed to start SmallVideoActivity for a result.
        this.mActivity = (Activity) mContext;
        this.mViewLayout = viewLayout;
        this.mListener = listener;
        initView();
        mUploadImpl = new AttachUploader();
    }

    // 不初始化视图和上传
    public SendInfoManager(Context context, SendInfoManagerListener listener) {
        // Unlike the other constructor, this one builds no views, popups or uploader;
        // setViewLayout builds the views later.
        this.mContext = context;
        this.mActivity = (Activity) mContext;
        this.mListener = listener;

    }

    /**
     * Counts pictures without the add tile plus recordings, and returns true while the total is
     * below nine. Example: five pictures plus the tile (size 6) and three recordings give 8, so
     * true; one more attachment gives 9, so false.
     */
    private boolean checkAllAtach() {
        int attachNum = mPicData.size();// 不包括添加按钮
        if (mPicData.contains(addAttachItem)) {
            attachNum = attachNum - 1;
        }
        int audioNum = mAudioData.size();
        return (attachNum + audioNum) < 9;
    }

    // 图片检测不能超过20M
    private boolean checkImgSize(File f) {
        // 20 MiB is 20,971,520 bytes; a null or missing file fails the check as well.
        return f != null && f.exists() && f.length() <= 20 * 1024 * 1024;
    }

    /**
     * Slots still free under the nine-attachment cap, counted the same way as checkAllAtach.
     * Example: two pictures plus the tile and one recording give 9 - 3 = 6, which openPhotos uses
     * as the multi-select limit.
     */
    private int getMaxAttach() {
        int attachNum = mPicData.size();// 不包括添加按钮
        if (mPicData.contains(addAttachItem)) {
            attachNum = attachNum - 1;
        }
        int audioNum = mAudioData.size();
        return 9 - (attachNum + audioNum);
    }


    /**
     * The player, bottom popup and recorder popup are created before the layout check, so they
     * exist even without a layout; the views, adapters and add tile follow only when a layout is
     * present.
     */
    private void initView() {
        audioPlayUtil = new AudioPlayUtil(mContext);
        bottomPopWindow = new BottomPopWindow(mContext, this);
        audioRecordUtil = new RecordPopupWindowUtil(mContext, this);
        if (null == mViewLayout) {
            return;
        }
        mEditText = (EditText) mViewLayout.findViewById(R.id.et_edit_message);
        mEditText.addTextChangedListener(intpuTextWatcher);
        mMediaHint = (TextView) mViewLayout.findViewById(R.id.tv_input_hint);
        mAudioListView = (FixedGridView) mViewLayout.findViewById(R.id.lv_voice_list);
        mPicGridView = (FixedGridView) mViewLayout.findViewById(R.id.fgv_pic_list);
        mSmallVideoLayout = (RelativeLayout) mViewLayout.findViewById(R.id.rl_small_video);
        mVideoFirstFrame = (ImageView) mViewLayout.findViewById(R.id.iv_video_first_frame);
        mAudioAdapter = new VoiceAttachAdapter(mContext, mAudioData);
        mAudioAdapter.setOnInViewClickListener(R.id.ll_voice_layout, this);
        mAudioAdapter.setOnInViewLongClickListener(R.id.ll_voice_layout, this);
        // Taps on the video thumbnail go to onClick, which opens the preview.
        mSmallVideoLayout.setOnClickListener(this);
        if (null != mAudioListView) {
            mAudioListView.setAdapter(mAudioAdapter);
        }
        // The add tile is added before the adapter is created, so an empty grid shows only that
        // tile.
        addAttachItem.isAdd = true;
        mPicData.add(addAttachItem);
        mPicAdapter = new AttachmentAdapter(mContext, mPicData);
        mPicAdapter.setOnInViewClickListener(R.id.iv_send_notice_img, this);
        mPicAdapter.setOnInViewLongClickListener(R.id.iv_send_notice_img, this);
        mPicGridView.setAdapter(mPicAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_small_video:// 视频播放
                // Needs both the video (index 0) and its first frame (index 1), and
                // ClickUtil.isRepeatClick(v) must return true.
                if (videoData.size() > 1 && ClickUtil.isRepeatClick(v)) {
                    AttachDescription firstFrame = videoData.get(1);
                    String firstFramePath = firstFrame.source_url;
                    AttachDescription video = videoData.get(0);
                    String videoPath = video.source_url;
                    VideoPreviewActivity.startFromView(mContext, firstFramePath, videoPath, v);
                }
                break;
        }
    }

    // 资源图片 长按事件
    @Override
    public void onInternalLongClick(View convertView, final View view, final Integer position, Object object) {
        final Dialog dialog;
        if (((AttachDescription) object).isAdd) {
            return;
        }
        final AttachDescription data = (AttachDescription) object;
        final int pos = position;
        ShareDialogHelper helper = DialogUtil.getInstance().shareNoticeInfo(mContext, view, com.valrivel.common.R.layout.share_dialog, "");
        dialog = helper.getDialog();
        helper.getShareButton().setVisibility(View.GONE);
        helper.getCancelButton().setText("取消");
        helper.getDeleteButton().setBackgroundResource(com.valrivel.common.R.drawable.popup_side_l);
        helper.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        helper.getDeleteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id of the pressed view decides what is deleted; pictures and recordings both
                // go through removeAttach, which picks the list by the item's type.
                switch (view.getId()) {
                    case R.id.iv_send_notice_img:// 图片项删除
                    case R.id.ll_voice_layout:// 音频项删除
                        removeAttach(data, pos);
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    // 资源图片 单击事件
    @Override
    public void OnInternalClick(View convertView, View view, Integer position, Object object) {
        AttachDescription itemData;
        itemData = (AttachDescription) object;
        switch (view.getId()) {
            case R.id.ll_voice_layout:// 播放音频
                ImageButton imageButton = (ImageButton) view.findViewById(R.id.ib_voice_anim);
                audioPlayUtil.configResource(R.drawable.sound_con3, R.drawable.animation_voice);
                audioPlayUtil.playMusic(itemData.source_url, imageButton);
                break;
            case R.id.iv_send_notice_img:// 打开相册或者图片浏览
                if (itemData.isAdd) {
                    hideKeyboard();
                    bottomPopWindow.showActionWindow(mViewLayout, mContext);
                } else {
                    AttachmentOpener.openImageViewer(mContext, 1, mPicData, position);
                }
                break;
        }
    }

    /* 录音完成后回调接口 */
    @Override
    public void saveRecord(AttachDescription data) {
        // Tagging the recording "1002" makes removeAttach later route it to the voice list; when
        // uploading is enabled, the whole recording list is passed to the uploader, not just the
        // new item.
        if (data != null) {
            data.type = "1002";
            addAttach(data);
            // 上传录音
            if (uploadAttach) {
                mUploadImpl.upload(mAudioData);
            }
        }
    }

    // 添加单个附件
    public void addAttach(AttachDescription data) {
        if (data.isAudio() && mAudioListView != null) {
            mAudioListView.setVisibility(View.VISIBLE);
            if (mAudioAdapter != null) {
                mAudioAdapter.addItem(data);
            }
        } else if (data.isPic() && mPicAdapter != null) {
            // Example: [A, add] becomes [A, B, add].
            mPicData.add(mPicData.size() - 1, data);
        }
        if (!checkAllAtach()) {
            mPicData.remove(addAttachItem);
        }
        mPicAdapter.notifyDataSetChanged();
        if (mMediaHint != null) {
            mMediaHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRecordStatus(int status) {

    }

    /**
     * 展示本地拍照或选择图片
     */
    private static final int REQUEST_PHOTO = 3;
    private static final int REQUEST_CAMERA = 4;

    /* 底部弹窗回调 */
    @Override
    public void openAlbums() {
        processPhotos();
    }

    @Override
    public void openCamera() {
        processCamera();

    }

    @Override
    public void openRecord() {
        // Checks the cap before showing the recorder, so a recording can't push the total past
        // nine.
        if (!checkAllAtach()) {
            showToast("最多9个附件");
            return;
        }
        audioRecordUtil.showActionWindow();

    }

    @Override
    public void cancelPopup() {

    }

    // 小视频录制
    private static final int REQUEST_SMALL_VIDEO = 5;
    @Override
    public void openSmallVideo() {
        // A size above one means the grid holds at least one picture besides the add tile; this
        // chooses which of the two mode values is passed to SmallVideoActivity, and the result
        // comes back under REQUEST_SMALL_VIDEO.
        if (mPicData.size() > 1) {
            SmallVideoActivity.start(mActivity, 257, REQUEST_SMALL_VIDEO);
        } else {
            SmallVideoActivity.start(mActivity, 259, REQUEST_SMALL_VIDEO);
        }
    }

    private void processCamera() {
        // The cap is checked only after the camera permission is granted. GalleryFinal is set up
        // again with a new config on each call before the camera opens.
        RxPermissions.getInstance(mContext)
                .request(PermissionConfig.CAMERA_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            LogUtil.d("所有权限允许");
                            if (!checkAllAtach()) {
                                showToast("最多9个附件");
                                return;
                            }
                            FunctionConfig functionConfig = new FunctionConfig.Builder().setMutiSelectMaxSize(MAX_ATTACHMENT_NUM).setEnableEdit(true).setEnableCrop(true).build();
                            CoreConfig coreConfig = new CoreConfig.Builder(mContext, new GlideImageLoader(), null).setFunctionConfig(functionConfig)
                                    .setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
                                    .build();
                            GalleryFinal.init(coreConfig);
                            GalleryFinal.openCamera(REQUEST_CAMERA, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
                                @Override
                                public void onHanlderFailure(int requestCode, String errorMsg) {
                                    LogUtil.i("取消拍照");
                                }

                                @Override
                                public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                                    // The camera returns one photo, so only the first result is
                                    // used.
                                    if (reqeustCode == REQUEST_CAMERA && resultList != null && !resultList.isEmpty()) {
                                        PhotoInfo info = resultList.get(0);
                                        File tmpFile = new File(info.getPhotoPath());
                                        // A zero-length file means no photo was written; the toast
                                        // includes total and usable external storage to help
                                        // explain why.
                                        if (tmpFile != null && tmpFile.length() > 0) {
                                            if(!checkImgSize(tmpFile)){
                                                showToast(R.string.toast_img_max);
                                                return;
                                            }
                                            ArrayList<String> temp = new ArrayList<>();
                                            temp.add(tmpFile.getAbsolutePath());
                                            new SampleTask(temp).execute();
                                        } else {
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("总空间:" + Environment.getExternalStorageDirectory().getTotalSpace() + " 可用空间:" + Environment.getExternalStorageDirectory().getUsableSpace() + " 路径:" + "/unxin/images/origina/");
                                            String message = "照片保存失败(" + sb.toString() + ")";
                                            showToast(message);
                                        }
                                    }
                                }
                            });

                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_camara_refuse_for_send);
                        }
                    }
                });

    }

    /**
     * Asks for read-storage permission and opens the gallery only if it is granted; if it is
     * refused, a toast explains why.
     */
    private void processPhotos() {
        RxPermissions.getInstance(mContext)
                .request(PermissionConfig.READ_STORAGE_PERMISSIONS)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (aBoolean) {
                            LogUtil.d("所有权限允许");
                            openPhotos();
                        } else {
                            LogUtil.e("部分权限拒绝");
                            showToast(R.string.permission_store_refuse_for_send);
                        }
                    }
                });

    }


    /**
     * Resamples the chosen files on a background thread, bracketed by the listener's smLoading and
     * smhideLoading. A batch is all-or-nothing: if any file fails, nothing is added.
     */
    private class SampleTask extends FixedAsyncTask<Void, Void, List<SampleResult>> {

        private List<String> oldList;

        public SampleTask(List<String> oldList) {
            this.oldList = oldList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mListener.smLoading();
        }

        @Override
        protected List<SampleResult> doInBackground(Void... params) {
            LogUtil.i("开始图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));
            try {
                List<SampleResult> valueList = new ArrayList<>();
                for (String oldPath : oldList) {
                    // Each path gives a thumbnail file and a resampled original; an exception on
                    // any path drops the whole batch, and null is returned.
                    File thumbnailFile = PictureUtil.getThumbnail(oldPath);
                    File originalPicFile = PictureUtil.getSampOriginalPic(oldPath);
                    SampleResult sampleResult = new SampleResult(originalPicFile.getAbsolutePath(), thumbnailFile.getAbsolutePath());
                    valueList.add(sampleResult);
                }
                return valueList;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("图片重采样失败");
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<SampleResult> result) {
            super.onPostExecute(result);
            mListener.smhideLoading();
            LogUtil.i("完成图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));
            // Example: three paths that return only two results, or a result whose isSuccess is
            // false, show the failure toast and add no picture.
            if (result == null || result.size() != oldList.size() || isSampleFail(result)) {// 出现失败的，提示重采样失败
                showToast("图片重采样失败");
                return;
            }

            List<AttachDescription> valueList = new ArrayList<>();
            for (SampleResult sampleResult : result) {
                AttachDescription atmdMediaEntity = new AttachDescription();
                // "1001" marks the entry as a picture, so removeAttach later removes it from the
                // picture adapter.
                atmdMediaEntity.type = "1001";
                atmdMediaEntity.setThumbImgUrl(sampleResult.thumbnail);// 绑定原图和缩略图
                atmdMediaEntity.setSourseImgUrl(sampleResult.origina);
                valueList.add(atmdMediaEntity);
            }
            addPicList(valueList);
        }
    }


    /**
     * The cap is checked first, and then multi-select is limited to getMaxAttach(), so a gallery
     * pick can't exceed nine attachments.
     */
    private void openPhotos() {
        if (!checkAllAtach()) {
            showToast("最多9个附件");
            return;
        }
        //配置功能
        FunctionConfig functionConfig = new FunctionConfig.Builder().setMutiSelectMaxSize(getMaxAttach()).setEnableEdit(true).setEnableCrop(true).build();
        CoreConfig coreConfig = new CoreConfig.Builder(mContext, new GlideImageLoader(), null).setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
                .build();
        GalleryFinal.init(coreConfig);
        GalleryFinal.openGalleryMuti(REQUEST_PHOTO, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                showToast("选择图片失败");
            }

            @Override
            public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
                // All selected paths are resampled in one SampleTask; an empty or missing result
                // counts as a failed pick.
                if (reqeustCode == REQUEST_PHOTO && resultList != null && !resultList.isEmpty()) {
                    List<String> temp = new ArrayList<>();
                    for (PhotoInfo info : resultList) {
                        temp.add(info.getPhotoPath());
                    }
                    new SampleTask(temp).execute();
                } else {
                    showToast("选择图片失败");
                }
            }
        });
    }


    public static final int RESULT_CODE_PICTURE = 101;
    public static final int RESULT_CODE_VIDEO = 102;
    public static final int RESULT_CODE_ERROR = 103;


    /**
     * Handles the results of the camera, image viewer and small-video screens. It returns true
     * only when the camera branch queues sampling or the viewer branch rebuilds the grid; every
     * other path, including both video branches, returns false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            if (tmpFile != null && tmpFile.length() > 0) {
                if(!checkImgSize(tmpFile)){
                    showToast(R.string.toast_img_max);
                    return false;
                }
                ArrayList<String> temp = new ArrayList<>();
                temp.add(tmpFile.getAbsolutePath());
                new SampleTask(temp).execute();
            } else {
                showToast("照片保存失败");
                return false;
            }
            return true;
        } else if (requestCode == 256 && resultCode == 256 && data != null) {
            // The viewer returns one flag per picture in grid order. Only flagged pictures are
            // kept, and the grid is rebuilt from the add tile through addPicList, so the tile
            // check and upload run again. Example: [A, B, C, add] with flags [true, false, true]
            // becomes [A, C, add]. This branch requires that mPicData is at least as long as the
            // returned list.
            List<ImageDetailEntity> tempList = (List<ImageDetailEntity>) data.getSerializableExtra("image_data");
            if (tempList != null && mPicData.size() >= tempList.size()) {
                List<AttachDescription> selectList = new ArrayList<>();
                for (int i = 0; i < tempList.size(); i++) {
                    if (tempList.get(i).isSeleted) {
                        selectList.add(mPicData.get(i));
                    }
                }
                mPicData.clear();
                mPicData.add(addAttachItem);
                addPicList(selectList);
                return true;
            }
        } else if (requestCode == REQUEST_SMALL_VIDEO && resultCode == RESULT_CODE_VIDEO && data != null) {
            // The video is added first and its frame second, matching the indexes onClick reads.
            String videoPath = data.getStringExtra("videoPath");
            String videoFirstFrame = data.getStringExtra("picPath");
            AttachDescription video = new AttachDescription();
            video.source_url = videoPath;
            videoData.add(video);

            AttachDescription picVideo = new AttachDescription();
            picVideo.source_url = videoFirstFrame;
            picVideo.type = "1001";
            videoData.add(picVideo);


            // The first frame replaces the picture grid, so a video and pictures are not shown
            // together.
            if (null != mVideoFirstFrame) {
                mPicGridView.setVisibility(View.GONE);
                Bitmap videoBitmap = BitmapFactory.decodeFile(videoFirstFrame);
                mVideoFirstFrame.setImageBitmap(videoBitmap);
                mSmallVideoLayout.setVisibility(View.VISIBLE);
            }
        } else if(requestCode == REQUEST_SMALL_VIDEO && resultCode == RESULT_CODE_PICTURE && data != null){
            // The small-video screen returned a still photo; it is resampled and added like a
            // gallery pick.
            String videoFirstFrame = data.getStringExtra("picPath");
            ArrayList<String> temp = new ArrayList<>();
            temp.add(videoFirstFrame);
            new SampleTask(temp).execute();
        } else if(requestCode == 100 && resultCode == 101){
            // Clears the video and shows the picture grid again instead of the video thumbnail.
            videoData.clear();
            mPicGridView.setVisibility(View.VISIBLE);
            mSmallVideoLayout.setVisibility(View.GONE);
        }
        return false;
    }

    // 上传视频任务
    public void uploadVideo() {
        mUploadImpl.upload(videoData);
    }


    /**
     * Returns true at the first result whose isSuccess is false; an empty list returns false.
     */
    public static boolean isSampleFail(List<SampleResult> result) {
        for (SampleResult temp : result) {
            if (!temp.isSuccess()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Puts the new pictures before the add tile, drops the tile if the cap has been reached, hides
     * the hint and, when uploading is enabled, passes the whole picture list to the uploader.
     * SampleTask and the viewer branch of onActivityResult both end here.
     */
    public void addPicList(List<AttachDescription> datas) {
        if (mPicAdapter != null) {
            mPicData.addAll(mPicData.size() - 1, datas);
        }
        if (!checkAllAtach()) {
            mPicData.remove(addAttachItem);
        }
        mPicAdapter.notifyDataSetChanged();
        if (mMediaHint != null) {
            mMediaHint.setVisibility(View.GONE);
        }
        if(uploadAttach){
            mUploadImpl.upload(mPicData);
        }
    }


    // 设置附件内容
    public void setMediaData(List<AttachDescription> datas) {
        mPicData.clear();
        for (AttachDescription item : datas) {
            if (item.isPic()) {
                mPicData.add(item);
            } else if (item.isAudio()) {
                mAudioData.add(item);
            }
        }
        mAudioAdapter.setList(mAudioData);
        mPicAdapter.setList(mPicData);
        // 附件未满时补回添加按钮
        if (checkAllAtach() && !mPicData.contains(addAttachItem)) {
            mPicData.add(mPicData.size(), addAttachItem);
            mPicAdapter.notifyDataSetChanged();
        }
        if (mMediaHint != null) {
            mMediaHint.setVisibility(mPicData.size() == 1 ? View.VISIBLE : View.GONE);
        }
    }


    // 获取所有资源
    public List<AttachDescription> getAttachList() {
        // Builds a new list with the recordings first, then the pictures, without the add tile;
        // removing from it doesn't change the grid.
        List<AttachDescription> mediaDatas = new ArrayList<>();
        mediaDatas.addAll(mAudioData);// 添加音频
        mediaDatas.addAll(mPicData);// 添加图片
        mediaDatas.remove(addAttachItem);// 删除无用项
        return mediaDatas;
    }

    // 获取视频
    public List<AttachDescription> getVideoAttach() {
        // Returns the field itself, not a copy, so changes made by the caller also change what
        // uploadVideo sends.
        return videoData;
    }


    public String getTextContent() {
        // Trimmed text, or "" when no editor was built.
        return mEditText != null ? mEditText.getText().toString().trim() : "";
    }

    public void setTextHint(String resource) {
        if (mEditText != null) {
            mEditText.setHint(resource);
        }
    }

    public void setTextHint(int resource) {
        if (mEditText != null) {
            mEditText.setHint(resource);
        }
    }


    public void setTextContent(String content) {
        if (null != mEditText) {
            mEditText.setText(content);
        }
    }


    /**
     * 移除指定附件资源
     */
    public void removeAttach(AttachDescription attachDescription, int position) {
        // Uses the type to pick the adapter: "1001" for pictures and "1002" for recordings; other
        // types remove nothing. Afterwards the add tile is put back if the total is under the cap,
        // and the hint is shown once only the tile is left.
        switch (attachDescription.type) {
            case "1001":
                if (mPicAdapter != null) {
                    mPicAdapter.remove(position);
                }
                break;
            case "1002":
                if (mAudioAdapter != null && mAudioListView != null) {
                    mAudioAdapter.remove(position);
                    // Hides the voice list once the last recording has been removed.
                    if (mAudioData.size() == 0) {
                        mAudioListView.setVisibility(View.GONE);
                    }
                }
                break;
        }
        if (checkAllAtach() && !mPicData.contains(addAttachItem)) {
            mPicData.add(mPicData.size(), addAttachItem);
            mPicAdapter.notifyDataSetChanged();
        }
        if (mPicData.size() == 1 && mMediaHint != null) {
            mMediaHint.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Used after the two-argument constructor to build the views and popups through initView.
     */
    public void setViewLayout(View viewLayout) {
        this.mViewLayout = viewLayout;
        initView();
    }

    /*
     * 释放音频播放资源
     */
    public void release() {
        if (audioPlayUtil != null) {
            audioPlayUtil.stopMusic();
        }

    }

    public void setRecordHidden(boolean flag) {
        if (bottomPopWindow != null) {
            bottomPopWindow.setRecordHidden(flag);
        }
    }

    public void setSmallVideoMode(boolean recordHidden) {
        if (null != bottomPopWindow) {
            bottomPopWindow.setSmallVideoMode(recordHidden);
        }
    }

    private static final int MAX_ATTACHMENT_NUM = 9;
    /**
     * Caps the message at 500 characters: beforeTextChanged keeps the sequence, and
     * afterTextChanged deletes everything from index 500 to that sequence's length when it is
     * longer than 500, then shows a toast.
     */
    private TextWatcher intpuTextWatcher = new TextWatcher() {
        private static final int INPUT_NUM = 500;
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            temp = charSequence;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (temp.length() > INPUT_NUM) {
                showToast("最多输入" + INPUT_NUM + "个字");
                editable.delete(INPUT_NUM, temp.length());
            }
        }
    };

    /**
     * 隐藏输入键盘
     */
    public void hideKeyboard() {
        if (mEditText != null) {
            AttachmentOpener.hideSoftInput(mContext, mEditText);
        }
    }

    private void showToast(int content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String content) {
        Toast.makeText(mContext, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes effect only for later additions; attachments already added are not uploaded again or
     * withdrawn.
     */
    public void setUploadAttach(boolean uploadAttach) {
        this.uploadAttach = uploadAttach;
    }

    /**
     * Called by SampleTask before and after resampling, so the listener must be non-null whenever
     * pictures are sampled.
     */
    public interface SendInfoManagerListener {
        void smLoading();

        void smhideLoading();
    }

    private SendInfoManagerListener mListener;

    // 设置提示文字，获取焦点并弹出键盘
    public void onEmptyTextAction(SpannableString ss) {
        if (mEditText != null) {
            mEditText.setHint(ss);
            mEditText.requestFocus();
            AttachmentOpener.showSoftInput2(mContext.getApplicationContext(), mEditText);
        }
    }


}
