/*
 * Dialog that reports upload progress for a list of files. nextFile steps through the list,
 * showing "n/total" and the file name and resetting the bar. setProgress updates the bar and a
 * percent label. Views are bound in onCreate, so these calls need the dialog shown first, and the
 * cancel label must be set before that to be applied.
 */
package com.obteria.macyandlarry.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class UploadProgressDialog extends Dialog {
    private TextView totalText;
    private TextView nameText;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView cancelText;

    private String cancelLabel;

    private List<FileInfo> fileList = new ArrayList<FileInfo>();

    /**
     * -1 means no file is current yet, so the first nextFile moves to index 0.
     */
    private int fileIndex = -1;
    public long startOffset = -1L;
    public long endOffset = -1L;

    public UploadProgressDialog(Context context) {
        super(context, R.style.upload_AertDialog_style);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // The label appends % to the raw value, so it reads as a percentage only while the bar's
        // max is 100.
        percentText.setText(progress + "%");
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        if (cancelText != null) {
            cancelText.setOnClickListener(listener);
        }
    }

    public void setCancelLabel(String label) {
        this.cancelLabel = label;
    }

    public void setFileList(List<FileInfo> fileList) {
        this.fileIndex = -1;
        this.fileList = fileList;
    }

    public boolean nextFile() {
        // Once the index passes the end it returns false and leaves the views unchanged, e.g. with
        // 2 files the third call returns false; setFileList restarts the sequence.
        fileIndex++;
        if (fileIndex < fileList.size()) {
            totalText.setText((fileIndex + 1) + "/" + fileList.size());
            nameText.setText(fileList.get(fileIndex).getFileName());
            progressBar.setProgress(0);
            percentText.setText("0%");
            return true;
        }
        return false;
    }

    public void setMaxProgress(int maxPrgress) {
        progressBar.setMax(maxPrgress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_upload_progress);

        totalText = (TextView) findViewById(R.id.tv_total);
        nameText = (TextView) findViewById(R.id.tv_name);
        progressBar = (ProgressBar) findViewById(R.id.pgb_upload);
        percentText = (TextView) findViewById(R.id.tv_progress);
        cancelText = (TextView) findViewById(R.id.tv_cancel);
        // An empty or unset label keeps the layout's own cancel text.
        if (!TextUtils.isEmpty(cancelLabel)) {
            cancelText.setText(cancelLabel);
        }
    }

}
