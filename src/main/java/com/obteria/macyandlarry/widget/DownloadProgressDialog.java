/*
 * Modal dialog that shows download progress: a progress bar, a "done n/total files" line, a
 * looping loading animation and a cancel area whose click handler the caller supplies. The views
 * are looked up only in onCreate, so the methods that touch them work only after the dialog has
 * been shown. setFileList supplies only the total that the text line reports.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadProgressDialog extends Dialog {
    private TextView progressText;
    private ProgressBar progressBar;
    private LinearLayout cancelLayout;

    /**
     * Starts as an empty list, so updateProgress reads 0/0 until setFileList is called.
     */
    private List<FileInfo> fileList = new ArrayList<FileInfo>();

    private int fileIndex = -1;
    Context context;
    ImageView progressImage;
    Animation loadingAnim;

    public DownloadProgressDialog(Context context) {
        super(context, R.style.downLoad_dialog_style);
        this.context = context;
    }

    /**
     * Restarts the loading animation; the null check skips it when onCreate has not run yet.
     */
    public void startLoadingAnim() {
        if (progressImage != null) {
            progressImage.startAnimation(loadingAnim);
        }
    }

    public void setMaxProgress(int maxPrgress) {
        progressBar.setMax(maxPrgress);
    }

    /**
     * 更新进度条和已下载文件数
     */
    public void updateProgress(int percent, int mFileIndex) {
        progressBar.setProgress(percent);
        // Clamps the shown count to the list size so the counter never passes the total, e.g.
        // index 5 with 3 files reads 3/3.
        int temp = (mFileIndex >= fileList.size()) ? fileList.size()
                : mFileIndex;
        progressText.setText("下载完成" + temp + "/" + fileList.size() + "个文件");
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        if (cancelLayout != null) {
            cancelLayout.setOnClickListener(listener);
        }
    }

    public void setFileList(List<FileInfo> fileList) {
        this.fileIndex = -1;
        this.fileList = fileList;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_download_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressText = (TextView) findViewById(R.id.download_progress_tv);
        cancelLayout = (LinearLayout) findViewById(R.id.download_cancel_layout);

        progressImage = (ImageView) findViewById(R.id.progress_img);
        // Loaded with the context kept by the constructor and started at once, so the animation
        // runs whenever the dialog is created.
        loadingAnim = AnimationUtils.loadAnimation(context, R.anim.progress_loading_anim);
        progressImage.startAnimation(loadingAnim);
    }

}
