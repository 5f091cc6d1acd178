/*
 * Static helpers that take a caller's Context to open images, documents, audio, video and APK
 * files, launch app screens, and send tab-tip and chat-list broadcasts. The main path runs from
 * openFileWithNetCheck or openOrDownloadWithNetCheck. These sort the URL's extension with
 * isDocument or isAudioOrVideo, then open a local copy through openUri or openFile. Otherwise they
 * prompt the user or go straight to openOrDownloadFile or openOrDownloadUrl, which download with
 * the shared DownloadUtils instance behind a horizontal ProgressDialog and open the result on
 * success. The class keeps no state, but methods that launch screens cast the context to Activity,
 * BaseFragmentActivity or BaseActivity, so the caller must be one of those.
 */
package com.obteria.macyandlarry.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.ImageViewPagerActivity;
import com.obteria.macyandlarry.activity.RecommendDetail;
import com.obteria.macyandlarry.activity.messages.GalleryActivity;
import com.obteria.macyandlarry.activity.messages.GifActivity;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.ImageDetailEntity;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.TopicAttach;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.DownloadUtils;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.NetState;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.StringUtil;

import io.vov.vitamio.activity.UVideoPlayerActivity;
import io.vov.vitamio.activity.VideoPlayerActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no fields, so every call is independent apart from the shared
 * DownloadUtils singleton.
 */
public class AttachmentOpener {
    // 根据文件名取对应的图标
    public static int getFileIcon(String name) {
        // A null or empty name returns -1, which is not a drawable id, instead of the
        // resource_default icon that getFileIconByExt gives for unknown extensions.
        if (TextUtils.isEmpty(name)) return -1;

        // The extension comes from StringUtil.patternType; case is handled later, because
        // getFileIconByExt lower-cases it.
        String ext = StringUtil.patternType(name);
        return getFileIconByExt(ext);
    }

    //震动
    public static void vibrate2(Activity activity, long milliseconds) {
        // The caller is an Activity only for getSystemService; the vibration length is passed
        // through unchanged in milliseconds.
        Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    public static void openGallery(Context context) {
        // Any context that is neither base activity type fails the BaseActivity cast in the else
        // branch with a ClassCastException.
        if (context instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) context).launchActivity(GalleryActivity.class);
        } else {
            ((BaseActivity) context).launchActivity(GalleryActivity.class);
        }
    }

    public static void broadcastTabChecked(Context context, int checkbox) {
        // Shares the "showtabtip" action with showChatTab and showContactsTab; this one carries
        // "checkedId", while the others carry "info".
        context.sendBroadcast(new Intent("showtabtip").putExtra("checkedId", checkbox));
    }

    // action 为 0、1 时 value 是消息或附件列表（1 时可选择），为 2 时 value 是单张图片地址
    public static void openImageViewer(Context context, int action, Object value, int position) {
        // The list is filled according to action, then the same four extras are sent to the viewer
        // whatever branch ran.
        List<ImageDetailEntity> data = new ArrayList<ImageDetailEntity>();
        boolean absolute_path = true;
        boolean select_action = false;
        switch (action) {
            case 0:
            case 1:
                // A single Message gives exactly one entry, taken from source_image_url without
                // the empty check the list branches apply.
                if (value instanceof Message) {
                    ImageDetailEntity entity = new ImageDetailEntity();
                    Message current = (Message) value;
                    entity.url = current.source_image_url;
                    data.add(entity);
                } else {
                    // Anything that is not a Message is cast to a List, and the type of the first
                    // element alone picks the branch; a later element of another type throws
                    // ClassCastException in the loop. A null, empty or unrecognised list leaves
                    // data empty, but the viewer is still started.
                    List<?> messages = (List<?>) value;
                    if (messages != null && messages.size() > 0) {
                        if (messages.get(0) instanceof AttachDescription) {
                            for (Object obj : messages) {
                                ImageDetailEntity entity = new ImageDetailEntity();
                                AttachDescription msg = (AttachDescription) obj;
                                entity.url = msg.source_url;
                                entity.thumbnail = msg.thumb_url;

                                // Entries with an empty source URL are dropped, so three
                                // attachments with an empty middle URL give a two-image list.
                                if (!TextUtils.isEmpty(entity.url)) {
                                    data.add(entity);
                                }
                            }
                        } else if (messages.get(0) instanceof TopicAttach) {
                            for (Object obj : messages) {
                                ImageDetailEntity entity = new ImageDetailEntity();
                                TopicAttach attach = (TopicAttach) obj;
                                // A thumb ending in ".thumb" is treated as a thumbnail, so the
                                // full image comes from getSource(). For example, "a.jpg.thumb"
                                // uses getSource(), while "a.jpg" is used as-is. A null thumb
                                // throws here.
                                if (attach.thumb.endsWith(".thumb")) {
                                    entity.url = attach.getSource();
                                } else {
                                    entity.url = attach.thumb;
                                }

                                if (!TextUtils.isEmpty(entity.url)) {
                                    data.add(entity);
                                }
                            }
                        }else if(messages.get(0) instanceof VcomResourse){
                            for (Object obj : messages) {
                                ImageDetailEntity entity = new ImageDetailEntity();
                                VcomResourse vcomResourse = (VcomResourse) obj;
                                // The resource path is used directly as the image URL, with no
                                // thumbnail set.
                                entity.url = vcomResourse.path;
                                if (!TextUtils.isEmpty(entity.url)) {
                                    data.add(entity);
                                }
                            }
                        }
                    }
                }
                // List-based actions mark the URLs as not absolute paths; only action 1 turns on
                // selection in the viewer.
                absolute_path = false;
                select_action = action == 1;
                break;
            // Action 2 is the only case that leaves absolute_path true; value must be a String, or
            // the cast throws.
            case 2:
                ImageDetailEntity entity = new ImageDetailEntity();
                entity.url = (String) value;
                data.add(entity);
                break;
            // Unknown actions send an empty list with absolute_path false and selection off.
            default:
                absolute_path = false;
                break;
        }//end switch

        // The viewer is started for result with request code 256, so the answer arrives in the
        // calling Activity's onActivityResult; a non-Activity context fails the cast.
        Intent intent = new Intent(context, ImageViewPagerActivity.class);
        intent.putExtra("image_data", (Serializable) data);
        intent.putExtra("select_action", select_action);
        intent.putExtra("select_position", position);
        intent.putExtra("absolute_path", absolute_path);
        ((Activity) context).startActivityForResult(intent, 256);
    }//end method

    public static void showSoftInput2(Context context, View focused) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard without forcing it; the view should already have focus, or
        // the request is ignored.
        imm.showSoftInput(focused, 0);
    }

    public static void hideSoftInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly; the window
        // token comes from the given field.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void openRecommendDetail(Context context, Message message) {
        // A null message, or one without detail, returns silently without opening anything.
        if (message == null) return;
        if (message.getDetail() == null) return;

        Bundle extras = new Bundle();
        // The whole message is passed as a Serializable under "forward_msg" for the detail screen
        // to read.
        extras.putSerializable("forward_msg", message);
        if (context instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) context).launchActivity(RecommendDetail.class, extras);
        } else {
            ((BaseActivity) context).launchActivity(RecommendDetail.class, extras);
        }
    }

    //安装应用的逻辑(写安装apk的方法)
    public static void installApk(Context context, File file) {
        Intent intent = new Intent();
        // NEW_TASK lets this start from a non-Activity context, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        // The fixed APK MIME type routes the intent to the system package installer.
        intent.setDataAndType(uri, type);
        context.startActivity(intent);
    }

    /**
     * Uses the same URI choice as installApk; the MIME type comes from the given extension through
     * StringUtil.getMimeType, not from the file itself.
     */
    public static void openFile(Context context, File file, String type) {
        Intent intent1 = null;
        try {
            intent1 = new Intent();
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent1.setAction(Intent.ACTION_VIEW);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                intent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent1.setDataAndType(uri, StringUtil.getMimeType(type));
            context.startActivity(intent1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (context instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) context).showMessageDialog("提示", "请安装Office软件");
            } else {
                ((BaseActivity) context).showMessageDialog("提示", "请安装Office软件");
            }
        }
    }

    //如果有的手机没有默认安装那个软件，那么这里做下提示
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public static void openUri(Context context, String uri) {
        try {
            // The MIME type is derived from the extension of the whole URI string, so a remote URL
            // and a file URL are typed the same way.
            String type = StringUtil.patternType(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Uri data = Uri.parse(uri);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uri.startsWith("file://")) {
                data = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(uri.substring("file://".length())));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(data, StringUtil.getMimeType(type));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (context instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) context).showMessageDialog("提示", "请安装多媒体软件");
            } else {
                ((BaseActivity) context).showMessageDialog("提示", "请安装多媒体软件");
            }
        }
    }

    /**
     * 打开url连接对应的文件，本地没有时先下载
     *
     * @param context
     * @param url
     * @param fileName
     */
    public static void openOrDownloadFile(final Context context, final String url, final String fileName) {

        // The format comes from the URL, not from fileName, and it alone decides whether the file
        // is played or opened as a document.
        final String format = StringUtil.patternType(url);
        final boolean play = isAudioOrVideo(format);//音视频直接播放

        // A local copy is looked up by decoded URL plus fileName; when one exists, it opens
        // without a download or network prompt.
        if (FileUtil.checkFileByUrl(FileUtil.gbkStrDecode(url), fileName)) {
            if (play) {// 语音,直接播放
                // Media is opened by the path from getFilePathByUrl, while documents use the File
                // from createFileByName; both rely on fileName to find the saved copy.
                openUri(context, "file://" + FileUtil.getFilePathByUrl(url,fileName));
            } else {// 文档
                openFile(context, FileUtil.createFileByName(fileName), format);
            }
        } else {
            // The downloader is a shared singleton, so the cancel listener stops whatever download
            // that instance is running.
            final DownloadUtils downloader = DownloadUtils.getInstance();
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置进度条的形式为水平进度条
            dialog.setTitle("资源链接");
            dialog.setMessage("下载中...");
            dialog.setIndeterminate(false);// 设置进度条是否为不明确
            // Touches outside do not cancel, so cancel comes from the back key, which removes the
            // partial file and stops the download.
            dialog.setCanceledOnTouchOutside(false);// 设置是否点击Dialog以外地方取消
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    //删除下载的文件
                    FileUtil.deleteFile(AppConstants.EXTERNAL_STORAGE_ROOT + "/unxin/resources/" + fileName);
                    downloader.cancle();
                }
            });
            dialog.show();
            // The file is saved under the caller's fileName in the resource folder, which is the
            // same name the local check above looks for next time.
            downloader.download(context, url, FileUtil.getResourcePath(),fileName, new DownloadUtils.CallBack() {
                @Override
                public void onStart(int max) {
                    try {
                        if (dialog != null) {
                            // Sizes are shown in KB by integer division. A 5,242,880-byte file
                            // gives max 5120, and 1,048,576 bytes received gives progress 1024. A
                            // file under 1024 bytes gives max 0.
                            dialog.setMax(max / 1024);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }

                }

                @Override
                public void onSuccess(File file) {
                    // Exceptions from the dialog or from opening the file are logged, not thrown
                    // back into the downloader's callback.
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // play was fixed from the URL's extension when the method started, so the
                        // downloaded file is opened the same way a local copy would be.
                        if (play) {// 语音,直接播放
                            AttachmentOpener.openUri(context, "file://" + file.getAbsolutePath());
                        } else {// 文档
                            AttachmentOpener.openFile(context, file, format);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }

                }

                @Override
                public void onProcess(int size) {
                    try {

                        if (dialog != null) {
                            dialog.setProgress(size / 1024);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }

                }

                @Override
                public void onFailure(String msg) {
                    // The dialog is dismissed and a toast shown first; the file delete sits
                    // outside the try, so it still runs if the toast throws.
                    try {

                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(context, "资源打开失败，请您重试或联系客服400-0000000",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }

                    //失败后删除文件
                    FileUtil.deleteFile(AppConstants.EXTERNAL_STORAGE_ROOT + "/unxin/resources/" + fileName);
                }
            });
        }
    }

    /**
     * 带网络判断的用文件打开或下载
     *
     * @param context
     * @param url      原始URL
     * @param fileName 含后缀的文件名
     * @return none
     */
    public static void openFileWithNetCheck(final Context context, final String url, final String fileName) {
        try {
            // Boolean.valueOf is true only for the text "true" in any case; any other resource
            // text turns the network prompt off.
            boolean networkCheck = Boolean.valueOf(context.getString(R.string.show_not_wifi_download_tip));
            final String format = StringUtil.patternType(url); // 文件格式

            // Listeners are built only on the audio/video path that shows the prompt; other paths
            // leave them null.
            DialogInterface.OnClickListener openListener = null;
            DialogInterface.OnClickListener downloadListener = null;
            // Documents skip the network prompt and go straight to open-or-download; formats in
            // neither list do nothing.
            if (isDocument(format)) {//文档
                AttachmentOpener.openOrDownloadFile(context, url, fileName);
            } else if (isAudioOrVideo(format)) {//语音
                // This local check uses the URL alone, without fileName, unlike the check inside
                // openOrDownloadFile.
                if (FileUtil.checkFileByUrl(FileUtil.gbkStrDecode(url))) {
                    openUri(context, "file://" + FileUtil.getFilePathByUrl(url));
                } else {
                    if (networkCheck) {
                        // "Open" streams the remote URL in a video player activity, while
                        // "download" saves the file first through openOrDownloadFile.
                        openListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                openVideo(context, fileName, url);
                            }
                        };
                        downloadListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                openOrDownloadFile(context, url, fileName);
                            }
                        };
                        int msgId;
                        // The prompt appears on both Wi-Fi and mobile data; only its wording
                        // changes.
                        if (NetState.getInstance().isWifiConnected(context)) {
                            msgId = R.string.hint_download_wifi;
                        } else {
                            msgId = R.string.hint_download_not_wifi;
                        }

                        if (context instanceof BaseFragmentActivity) {
                            ((BaseFragmentActivity) context).showAlertDialogWithButtons("提示", context.getString(msgId), "打开", "下载", openListener, downloadListener, null);
                        } else {
                            ((BaseActivity) context).showAlertDialogWithButtons("提示", context.getString(msgId), "打开", "下载", openListener, downloadListener, null);
                        }

                    } else {
                        // With the prompt turned off, media is streamed at once, with no download.
                        openVideo(context, fileName, url);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(e);
        }
    }

    /**
     * 显示聊天tab的提示红点
     */
    public static void showChatTab(Context context) {
        // Uses the shared "showtabtip" action; receivers tell this request apart by its "info"
        // value.
        context.sendBroadcast(new Intent("showtabtip").putExtra("info", "main_tab_chat"));
    }

    // 取消状态栏的通知
    public static void cancelNotification(Context context, int notification_id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one the notification was posted with; cancelling an id that is not
        // showing has no effect.
        manager.cancel(notification_id);
    }

    /**
     * 带网络判断的用网络打开或下载
     *
     * @param context
     * @param url
     * @return none
     */
    public static void openOrDownloadWithNetCheck(final Context context, final String url) {
        try {
            // Mirrors openFileWithNetCheck. Here "open" hands the remote URL to openUri instead of
            // a video player, and downloads name the file from the URL through openOrDownloadUrl.
            boolean networkCheck = Boolean.valueOf(context.getString(R.string.show_not_wifi_download_tip));
            final String format = StringUtil.patternType(url); // 文件格式

            DialogInterface.OnClickListener openListener = null;
            DialogInterface.OnClickListener downloadListener = null;
            if (isDocument(format)) {//文档
                AttachmentOpener.openOrDownloadUrl(context, url);
            } else if (isAudioOrVideo(format)) {//语音
                // newUrl is used only to open the local copy; the listeners capture the original
                // URL.
                String newUrl = url;
                if (FileUtil.checkFileByUrl(FileUtil.gbkStrDecode(url))) {
                    newUrl = "file://" + FileUtil.getFilePathByUrl(url);
                    openUri(context, newUrl);
                } else {
                    if (networkCheck) {
                        final String mUrl = url;
                        openListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                openUri(context, mUrl);
                            }
                        };
                        downloadListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                openOrDownloadUrl(context, mUrl);
                            }
                        };
                        // 根据是否连接wifi选择提示文本
                        int msgId;
                        // The message resource is picked by Wi-Fi state; both buttons are offered
                        // in either case.
                        if (NetState.getInstance().isWifiConnected(context)) {
                            msgId = R.string.hint_download_wifi;
                        } else {
                            msgId = R.string.hint_download_not_wifi;
                        }
                        if (context instanceof BaseFragmentActivity) {
                            ((BaseFragmentActivity) context).showAlertDialogWithButtons("提示", context.getString(msgId), "打开", "下载", openListener, downloadListener, null);
                        } else {
                            ((BaseActivity) context).showAlertDialogWithButtons("提示", context.getString(msgId), "打开", "下载", openListener, downloadListener, null);
                        }
                    } else {
                        openUri(context, url);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(e);
        }
    }

    /**
     * 打开url连接对应的文件，本地没有时先下载
     *
     * @param context
     * @param url
     */
    public static void openOrDownloadUrl(final Context context, final String url) {

        // The same open-or-download flow as openOrDownloadFile, except that every path and name is
        // derived from the URL instead of a given fileName.
        final String format = StringUtil.patternType(url);
        final boolean play = isAudioOrVideo(format);//音视频直接播放

        // When a local copy for this URL exists, it is opened directly: media by file URI,
        // documents by the File from createFileByUrl.
        if (FileUtil.checkFileByUrl(FileUtil.gbkStrDecode(url))) {
            if (play) {// 语音,直接播放
                openUri(context, "file://" + FileUtil.getFilePathByUrl(url));
            } else {// 文档
                openFile(context, FileUtil.createFileByUrl(url), format);
            }
        } else {
            final DownloadUtils downloader = DownloadUtils.getInstance();
            final ProgressDialog dialog = new ProgressDialog(context);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置进度条的形式为水平进度条
            dialog.setTitle("资源链接");
            dialog.setMessage("下载中...");
            dialog.setIndeterminate(false);// 设置进度条是否为不明确
            dialog.setCanceledOnTouchOutside(false);// 设置是否点击Dialog以外地方取消
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    //删除下载的文件
                    FileUtil.deleteFile(FileUtil.getFilePathByUrl(url));
                    downloader.cancle();
                }
            });
            dialog.show();
            // The saved name is the URL's last part, decoded with gbkStrDecode, so the check above
            // can find it on the next call.
            downloader.download(context, url, FileUtil.getResourcePath(), FileUtil.gbkStrDecode(FileUtil.getFileNameByUrl(url)), new DownloadUtils.CallBack() {
                @Override
                public void onStart(int max) {
                    try {
                        if (dialog != null) {
                            // Progress is kept in KB as in openOrDownloadFile, with integer
                            // division.
                            dialog.setMax(max / 1024);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }
                }

                @Override
                public void onSuccess(File file) {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // A successful download opens through the same media or document route as
                        // an existing local copy.
                        if (play) {// 语音,直接播放
                            AttachmentOpener.openUri(context, "file://" + file.getAbsolutePath());
                        } else {// 文档
                            AttachmentOpener.openFile(context, file, format);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }
                }

                @Override
                public void onProcess(int size) {
                    try {
                        if (dialog != null) {
                            dialog.setProgress(size / 1024);
                        }
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String msg) {
                    try {
                        if (dialog != null) {
                            // A failed download dismisses the dialog, shows a toast, and then
                            // deletes the partial file.
                            dialog.dismiss();
                        }
                        Toast.makeText(context, "资源打开失败，请您重试或联系客服400-0000000",
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        LogUtil.e(e.getMessage());
                    }
                    //失败后删除文件
                    FileUtil.deleteFile(FileUtil.getFilePathByUrl(url));
                }
            });
        }
    }

    /**
     * 从SharePreference中依次按三个key取关联账号信息，只取第一个非空的值
     *
     * @param mIsMainAccount
     * @param mNowAccountId
     */
    public static String getRelationAccountInfo(Context context, String mNowAccountId, String mIsMainAccount) {
        // Three keys are tried in order, and the first non-empty value wins. With account id "42"
        // and main flag "1", the keys are "relation_account_info", then "relation_account_info42",
        // then "relation_account_info1".
        String key = "relation_account_info";
        String info = PreferencesUtils.getString(context, key, "");
        if (!TextUtils.isEmpty(info)) {
            return info;
        }

        key += mNowAccountId;
        info = PreferencesUtils.getString(context, key, "");
        if (!TextUtils.isEmpty(info)) {
            return info;
        }

        // The key is reset because the previous step appended the account id; without the reset,
        // the third key would carry both suffixes.
        key = "relation_account_info";
        key += mIsMainAccount;
        info = PreferencesUtils.getString(context, key, "");
        if (!TextUtils.isEmpty(info)) {
            return info;
        }

        // When all three lookups are empty, the value from the last lookup is returned.
        return info;
    }

    /**
     * 通知联系人tab是否显示提示
     */
    public static void showContactsTab(Context context, boolean isShow) {
        // isShow is sent as the string "1" or "0", not as a boolean extra, so receivers must read
        // a string.
        context.sendBroadcast(new Intent("showtabtip").putExtra("info", "main_tab_contacts_show").putExtra("isshow", isShow ? "1" : "0"));
    }

    /**
     * 根据文件后缀取对应的图标
     *
     * @param ext 文件后缀
     */

    public static int getFileIconByExt(String ext) {
        // Lower-casing lets "PDF" and "pdf" map to the same icon; null or empty input falls
        // through to resource_default.
        ext = !TextUtils.isEmpty(ext) ? ext.toLowerCase() : "";

        // Old and new Office formats share one icon each: doc with docx, xls with xlsx, ppt with
        // pptx.
        if ("doc".equals(ext)) return R.drawable.ico_docx;
        if ("xls".equals(ext)) return R.drawable.ico_xlsx;
        if ("ppt".equals(ext)) return R.drawable.ico_pptx;
        if ("txt".equals(ext)) return R.drawable.ico_txt;
        if ("pdf".equals(ext)) return R.drawable.ico_pdf;
        if ("docx".equals(ext)) return R.drawable.ico_docx;
        if ("pptx".equals(ext)) return R.drawable.ico_pptx;
        // Only "htm" gets the HTML icon; "html" falls through to the default, although isHtml
        // accepts both.
        if ("htm".equals(ext)) return R.drawable.html;
        if ("xlsx".equals(ext)) return R.drawable.ico_xlsx;

        if ("mp3".equals(ext)) return R.drawable.ico_mp3;
        if ("mp4".equals(ext)) return R.drawable.ico_mp4;

        // GIF shares the generic image icon here, although isImage excludes it and isGif handles
        // it separately.
        if ("png".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "bmp".equals(ext) || "gif".equals(ext)) {
            return R.drawable.ico_image;
        }

        return R.drawable.resource_default;
    }

    public static boolean isDocument(String ext) {

        // The match is case-sensitive, unlike getFileIconByExt, so "PDF" is not a document. jpg,
        // jpeg and png count as documents and go through download-and-open, while bmp and gif do
        // not.
        return "doc".equals(ext) || "xls".equals(ext) || "ppt".equals(ext) || "pdf".equals(ext) || "docx".equals(ext)
                || "jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext) || "pptx".equals(ext) || "xlsx".equals(ext) || "txt".equals(ext);
    }

    public static boolean isAudioOrVideo(String ext) {
        // This decides both the playback route in the open-or-download methods and the network
        // prompt; 3gp is included, although it has no icon of its own.
        return "mp4".equals(ext) || "3gp".equals(ext) || "mp3".equals(ext);
    }

    public static boolean isSwf(String ext) {
        return "swf".equals(ext);
    }

    public static boolean isMp3(String ext) {
        return "mp3".equals(ext);
    }

    public static boolean isImage(String ext) {
        return "jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext) || "bmp".equals(ext);
    }

    public static boolean isGif(String ext) {
        return "gif".equals(ext);
    }

    public static boolean isHtml(String ext) {
        return "htm".equals(ext) || "html".equals(ext);
    }

    public static boolean isMp3OrMp4(String path) {
        // Takes a full path or URL and extracts the extension itself, unlike the other checks,
        // which take an extension.
        String ext = StringUtil.patternType(path);

        return "mp3".equals(ext) || "mp4".equals(ext);
    }

    public static void openVideo(Context context, String fileName, String url) {
        Intent intent;
        // mp3 and mp4 go to UVideoPlayerActivity; other media, such as 3gp, go to
        // VideoPlayerActivity.
        if (AttachmentOpener.isMp3OrMp4(url)) {
            intent = new Intent(context, UVideoPlayerActivity.class);
        } else {
            intent = new Intent(context, VideoPlayerActivity.class);
        }
        // The player receives the URL unchanged as "path", so a remote URL is streamed; request
        // code 4096 returns to the calling Activity.
        intent.putExtra("path", url);
        intent.putExtra("title", fileName);
        ((Activity) context).startActivityForResult(intent, 4096);
    }

    public static void openGif(Context context) {
        // As with openGallery, a context of neither base type fails the cast.
        if (context instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) context).launchActivity(GifActivity.class);
        } else {
            ((BaseActivity) context).launchActivity(GifActivity.class);
        }
    }

    /**
     * 发送广播刷新聊天列表
     */
    public static void refreshChatList(Context context, int old_page) {
        // Sends the current page number with isRecommend set to true, so the chat list can reload
        // that page.
        context.sendBroadcast(new Intent("com.obteria.macyandlarry.activity.CHATLIST").putExtra("isRecommend", true).putExtra("pageNum", old_page));
    }

}
