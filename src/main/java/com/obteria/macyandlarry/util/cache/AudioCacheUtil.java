/*
 * Downloads audio attachments into a local cache. It parses a JSON list of file entries, skips
 * files already stored locally, and fetches the rest one at a time while a progress dialog shows
 * the file count and a percentage. downloadAudioFiles fills the singleton's shared fields, then
 * startDownloadTask picks the first entry not yet marked as uploaded. Each success marks that
 * entry and, after 150 ms, sends message 1 to the handler; onDownloadFinish then starts the next
 * file, or, when none are left, closes the dialog and reports success. A failure stops the batch
 * with error -1. downloadSingleAudio is a separate path that uses only the download helper and the
 * listener.
 */
package com.obteria.macyandlarry.util.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.entity.FileInfo;
import com.obteria.macyandlarry.pojo.ResFileEntity;
import com.obteria.macyandlarry.util.DownloadUtils;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.widget.DownloadProgressDialog;
import com.valrivel.common.utils.GsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * description：音频缓存
 */
public class AudioCacheUtil {

    private DownloadProgressDialog mDownloadDialog;

    /**
     * Shared download helper; both cancel paths stop transfers through it.
     */
    private DownloadUtils dlInstance = DownloadUtils.getInstance();

    private List<FileInfo> mDownloadList;

    private Context mContext;

    private FileInfo mDownloadFile;

    private BaseStatusListener mListener;

    /**
     * Sum of the declared sizes of the queued files, set by initData; it stays 0 when no sizes are
     * known.
     */
    private long mFileTotalSize = 0;

    /**
     * Files finished in the current batch. onStart resets the dialog's progress only while this is
     * still 0.
     */
    private int mDownLoadedNum = 0;

    private long mDownLoadedSize = 0;

    private static AudioCacheUtil mInstance;

    /**
     * Created on first call and reused afterwards, so the list, context, listener and counters
     * persist between batches.
     */
    public static AudioCacheUtil getInstance(){
        if (mInstance == null){
            mInstance = new AudioCacheUtil();
        }
        return mInstance;
    }

    /**
     * Message 0 dismisses the dialog; message 1 moves on to the next file via onDownloadFinish.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mDownloadDialog != null && mDownloadDialog.isShowing()){
                        mDownloadDialog.dismiss();
                    }
                    break;
                case 1:
                    onDownloadFinish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 解析音频附件URL字符串
     * @param urls json字符串
     * @return List<ResFileEntity>,失败返回null
     */
    public List<ResFileEntity> audioUrlParser(String urls){
        try {
            // The anonymous TypeToken keeps the generic element type so Gson can build a list of
            // ResFileEntity. Any parse exception yields null, which convertFileFormat treats like
            // an empty list.
            return GsonUtil.fromJson(urls, new TypeToken<List<ResFileEntity>>(){});
        } catch (Exception e) {
            LogUtil.e("audioUrlParser: parser error!");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将音频附件URL解析，然后添加到下载缓存文件夹中
     * @param ctx 上下文
     * @param urls json字符串，解析成经List<resFileEntity> 实体列表
     * @param listener 对外部结果回调监听
     * @return 操作提交状态，true：提交成功
     */
    public boolean downloadAudioFiles(Context ctx, String urls, BaseStatusListener listener){
        // An empty string returns false without calling the listener, unlike the
        // nothing-to-download case below.
        if (StringUtil.isEmpty(urls)) {
            LogUtil.e("downloadAudioFiles: params is error.");
            return false;
        }

        List<ResFileEntity> list = audioUrlParser(urls);
        mDownloadList = convertFileFormat(list);
        // When every file is already cached, the listener gets onSuccess but the method returns
        // false, so false here means nothing was submitted.
        if (mDownloadList == null || mDownloadList.size() == 0) {
            LogUtil.e("downloadAudioFiles: no download file.");
            listener.onSuccess();
            return false;
        }

        // Order matters: initData sums the sizes of the list set above, initUI hands that list to
        // the dialog, and only then does the first download start.
        mContext = ctx;
        mListener = listener;
        initData();
        initUI(ctx);

        startDownloadTask();

        return true;
    }

    /**
     * Dismissal goes through the handler as message 0; the listener is not notified of the cancel.
     */
    public void downloadCancel(){
        if (mHandler != null){
            mHandler.sendEmptyMessage(0);
        }
        if (dlInstance != null){
            dlInstance.cancle();
        }
    }

    /**
     * 将json格式的音频URL转换成FileInfo对象返回
     * @param list 解析后的音频附件列表
     * @return 需要下载的文件列表，参数为空时返回null
     */
    private List<FileInfo> convertFileFormat(List<ResFileEntity> list) {
        List<FileInfo> ret = null;

        if (list != null && list.size() > 0) {
            ret = new ArrayList<>();
            for(ResFileEntity res : list){
                FileInfo info = new FileInfo(false);
                info.setFileFormat(res.format);
                info.setFileName(res.name);
                try {
                    long size = 0;
                    // Empty sizes and the literal text "null" count as 0. For example, "2048"
                    // gives 2048, while "abc" throws, and then setFilesize is skipped for that
                    // entry.
                    if (!TextUtils.isEmpty(res.size) && !"null".equals(res.size)){
                        size = Long.parseLong(res.size);
                    }
                    info.setFilesize(size);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The path holds the remote URL, which startDownloadTask later passes to download.
                info.setFilePath(res.url);
                //若本地文件已存在，则不需要添加到下载列表中
                if (!TextUtils.isEmpty(res.url) && FileUtil.checkWebAudioByUrl(res.url)){
                    LogUtil.v("AudioCacheUtil: local file exist.");
                } else {
                    ret.add(info);
                }
            }
        }

        return ret;
    }

    /**
     * 下载线程启动
     * @return true：提交成功， false：提交失败
     */
    private boolean startDownloadTask(){
        // Entries are marked only on success, so the scan resumes at the first unfinished one.
        // With three entries and the first two done, it picks the third; with all done, it returns
        // false.
        for (FileInfo info : mDownloadList){
            if (!info.isUpload()){
                mDownloadFile = info;
                download(info.getFilePath());
                return true;
            }
        }

        return false;
    }

    /**
     * 对下载列表中的文件进行下载
     * @param url 文件URL
     */
    private void download(final String url){
        // The file is saved in the web audio folder under a name derived from the URL.
        String path = FileUtil.getWebAudioPath();
        String savePath = FileUtil.getFileNameByUrl(url);
        dlInstance.download(mContext, url, path, savePath, new DownloadUtils.CallBack() {
            @Override public void onStart(int downLoadStatus) {
                if (mDownloadDialog != null && mDownLoadedNum == 0) {
                    mDownloadDialog.updateProgress(0, 0);
                }
            }

            @Override public void onSuccess(File t) {
                LogUtil.i("onSuccess url: " + url);
                // mDownloadFile is the entry that startDownloadTask chose for this call.
                mDownloadFile.setUpload(true);
                mDownLoadedNum++;

                if (mDownloadDialog != null){
                    mDownloadDialog.updateProgress(0, mDownLoadedNum);
                }

                // Advancing runs through the handler after a 150 ms delay rather than inside this
                // callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(1);
                    }
                 }, 150);
            }

            @Override public void onFailure(String strMsg) {
                LogUtil.e("reason: " + strMsg);

                if (mDownloadDialog != null){
                    mDownloadDialog.dismiss();
                }

                //将下载错误的文件删除
                if (url != null && !url.isEmpty()) {
                    FileUtil.deleteFile(FileUtil.getWebAudioByUrl(url));
                }

                Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
                // Remaining entries are not attempted after a failure.
                if (mListener != null){
                    mListener.onError(-1);
                }
            }

            @Override public void onProcess(int progress) {
                if (mDownloadDialog != null){
                    // progress is added to the bytes of earlier files and divided by the total.
                    // For example, a total of 4000 with 1000 done gives 25. The multiplication is
                    // done in long before the int cast.
                    long allFinishSize = mDownLoadedSize + progress;

                    // 文件大小未知时总大小为0，避免除零
                    int curPercent = mFileTotalSize > 0 ? (int)(allFinishSize * 100/mFileTotalSize) : 0;
                    mDownloadDialog.updateProgress(curPercent, mDownLoadedNum);
                }
            }
        });
    }

    /**
     * 下载完成处理
     */
    private void onDownloadFinish(){
        // false means no unfinished entry remains, so the batch is complete.
        if (!startDownloadTask()){
            if (this.mContext != null) {
                // The context is cast to Activity, and the dialog is dismissed only while that
                // activity is not finishing.
                if (!((Activity) this.mContext).isFinishing()) {
                    mDownloadDialog.dismiss();
                }
                Toast.makeText(this.mContext, "下载完成", Toast.LENGTH_SHORT).show();
            }

            if (mListener != null){
                mListener.onSuccess();
            }
        }
    }

    private void initUI(Context ctx) {
        // ctx must be an Activity. When it is finishing, no dialog is built or shown, and the
        // callbacks null-check mDownloadDialog.
        if (((Activity)ctx).isFinishing()){
            // the activity is finishing, no dialog to show
            return;
        }

        // The dialog is reused only for the same owner activity; otherwise a new one is created
        // for ctx.
        if (mDownloadDialog == null || mDownloadDialog.getOwnerActivity() != ctx) {
            mDownloadDialog = new DownloadProgressDialog(ctx);
            mDownloadDialog.setOwnerActivity((Activity) ctx);
            mDownloadDialog.setCanceledOnTouchOutside(false);
        }

        mDownloadDialog.setFileList(mDownloadList);
        mDownloadDialog.show();
        mDownloadDialog.startLoadingAnim();
        // Cancelling from the dialog stops the download and closes the dialog, but the listener is
        // not called.
        mDownloadDialog.setOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlInstance.cancle();
                mDownloadDialog.dismiss();
            }
        });

        mDownloadDialog.updateProgress(0, 0);
    }

    private void initData(){
        mFileTotalSize = 0;
        mDownLoadedNum = 0;
        mDownLoadedSize = 0;

        // Entries whose size is 0 add nothing, which can leave the total at 0 and the percentage
        // at 0.
        for (FileInfo info :mDownloadList){
            mFileTotalSize += info.getFilesize();
        }
    }

    /**
     * 下载单个音频文件到缓存文件夹中
     * @param ctx  上下文
     * @param url 音频文件URL
     * @param listener 下载状态监听
     */
    public void downloadSingleAudio(Context ctx,String url,final BaseStatusListener listener){
        // A file already in the cache succeeds at once, with no download and no dialog.
        if (FileUtil.checkFilePathExists(FileUtil.getWebAudioByUrl(url))){
            listener.onSuccess();
            return;
        }
        String path = FileUtil.getWebAudioPath();
        String savePath = FileUtil.getFileNameByUrl(url);
        dlInstance.download(ctx, url, path, savePath, new DownloadUtils.CallBack() {
            @Override public void onStart(int downLoadStatus) {

            }
            @Override public void onProcess(int progress) {

            }
            @Override public void onSuccess(File t) {
                listener.onSuccess();
            }

            // Reports the same error code, -1, as the batch path.
            @Override public void onFailure(String strMsg) {
                listener.onError(-1);
            }
        });
    }
}
