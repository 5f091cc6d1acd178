/*
 * Only holds the dialog and the three TextViews the caller sets. The role-named getters are
 * aliases: getShareButton and getShareView return the forward view, getCancelButton and
 * getCancelView the copy view, and getConfirmButton the delete view. Setting each button once
 * serves both uses of the dialog.
 */
package com.obteria.macyandlarry.business;

import android.app.Dialog;
import android.widget.TextView;

/**
 * 长按消息弹出的操作框：复制、转发、删除。
 * 用作删除确认框时，转发即“分享”（隐藏），复制改作“取消”，删除即“确认”
 */
public class ShareDialogHelper {
    private Dialog dialog;
    private TextView copyButton;
    private TextView forwardButton;
    private TextView deleteButton;

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setCopyButton(TextView copyButton) {
        this.copyButton = copyButton;
    }

    public void setForwardButton(TextView forwardButton) {
        this.forwardButton = forwardButton;
    }

    public void setDeleteButton(TextView deleteButton) {
        this.deleteButton = deleteButton;
    }

    public TextView getCopyView() {
        return copyButton;
    }

    public TextView getForwardView() {
        return forwardButton;
    }

    public TextView getDeleteView() {
        return deleteButton;
    }

    /**
     * Same view as getForwardView, so a change made through one is seen through the other.
     */
    public TextView getShareButton() {
        return forwardButton;
    }

    public TextView getShareView() {
        return forwardButton;
    }

    public TextView getCancelButton() {
        return copyButton;
    }

    public TextView getCancelView() {
        return copyButton;
    }

    public TextView getDeleteButton() {
        return deleteButton;
    }

    public TextView getConfirmButton() {
        return deleteButton;
    }
}
