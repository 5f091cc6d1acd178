/*
 * Shows whether a newer app version is available and, on request, downloads the package and hands
 * it to the system installer. onCreate finds the download button and calls loadVersionInfo, which
 * reads the UxinVersion extra. Only when that version reports a new release does initViews give
 * the button a click listener and load the release page into the WebView. A click builds the
 * download URL, and startDownload streams the file to disk on a background thread. Each stage is
 * posted as a DownloadEntity through postMessage to the handler, which updates the button text on
 * the main thread and, on finish, calls installApk.
 */
package com.obteria.macyandlarry.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.entity.UxinVersion;
import com.obteria.macyandlarry.util.DownloadEntity;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UpdateUtil;
import com.obteria.macyandlarry.util.UriUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VersionUpdateDetailActivity extends BaseActivity {

    private String apkPath;
    /**
     * Holds this activity, set in onCreate; buildInstallIntent uses it for the FileProvider lookup
     * and the package name.
     */
    private Context context;
    /**
     * Null until loadVersionInfo reads the extra; the download click listener checks it again
     * before building the URL.
     */
    private UxinVersion version;
    private Button downloadButton;
    private WebView webView;

    /* 下载状态 */
    private static final int STATUS_START = 0;
    /**
     * These codes are stored in a DownloadEntity with setCaozuo by the download thread and
     * switched on in the handler.
     */
    private static final int STATUS_PROGRESS = 1;
    private static final int STATUS_FINISH = 2;
    private static final int STATUS_FAILED = 3;

    /**
     * The handler is created while the activity is constructed on the main thread, so it is bound
     * to the main looper. That lets handleMessage change views even though the messages are sent
     * from the download thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DownloadEntity entity = null;
            try {
                // A message that does not carry a DownloadEntity fails the cast, leaves entity
                // null and is ignored.
                entity = (DownloadEntity) msg.obj;
            } catch (Exception e) {
            }
            if (entity != null) {
                switch (entity.getCaozuo()) {
                    case STATUS_START:
                        downloadButton.setText("正在下载");
                        break;
                    case STATUS_PROGRESS:
                        long total = entity.getTotal();
                        // A zero total would divide by zero, so no percentage is shown in that
                        // case.
                        if (total != 0) {
                            // Multiplying by 100L keeps the product in long, so large files do not
                            // overflow int before the division. Example: 512000 of 1024000 bytes
                            // gives 51200000 / 1024000 = 50. Values above 100 are capped on the
                            // next line.
                            int precent = (int) (entity.getXiazaichangdu().intValue() * 100L / total);
                            precent = precent > 100 ? 100 : precent;
                            downloadButton.setText("已下载：" + precent + "%");
                        }
                        break;
                    case STATUS_FAILED:
                        downloadButton.setText("下载失败，请重试");
                        // startDownload disabled the button, so it is enabled again here to allow
                        // a retry.
                        downloadButton.setEnabled(true);
                        break;
                    case STATUS_FINISH:
                        entity.setXiazaichangdu(0);
                        downloadButton.setText("下载完成");
                        try {
                            // The finish entity already holds the local path. getApkSavePath keeps
                            // only the text after the last slash, so it returns the same path
                            // again: dir/app.apk becomes dir + / + app.apk.
                            installApk(getApkSavePath(entity.getDownloadurl()));/* 打开文件 */
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    private void postMessage(DownloadEntity obj) {
        try {
            Message msg = Message.obtain();
            msg.obj = obj;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disabling the button first stops a second tap from starting another download into the same
     * file.
     */
    private void startDownload(final String url) {
        downloadButton.setText("正在下载");
        downloadButton.setEnabled(false);
        Thread thread = new Thread() {
            public void run() {
                DownloadEntity entity = new DownloadEntity();
                entity.setDownloadurl(url);
                InputStream is = null;
                FileOutputStream fileOutputStream = null;
                try {
                    URL url = new URL(entity.getDownloadurl());
                    URLConnection conn = url.openConnection();
                    // Requesting an uncompressed transfer keeps getContentLength equal to the
                    // bytes actually read, so the progress percentage stays meaningful.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.connect();
                    is = conn.getInputStream();
                    int total = conn.getContentLength();
                    entity.setTotal(total);
                    // getContentLength returns -1 when the server sends no length. That case is
                    // reported as a failure, so no file is written.
                    if (total < 1 || is == null) {
                        entity.setCaozuo(STATUS_FAILED);
                        postMessage(entity);
                        return;
                    } else {
                        entity.setCaozuo(STATUS_START);
                        entity.setXiazaichangdu(0);
                        postMessage(entity);
                        // The file is named after the last segment of the URL, so a later download
                        // with the same name overwrites it.
                        fileOutputStream = new FileOutputStream(getApkSavePath(entity.getDownloadurl()));
                        int read = 0;
                        byte[] buffer = new byte[1024];
                        while ((read = is.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, read);
                            // Adds each chunk to the running byte count. The same entity object is
                            // posted again after every chunk, and the handler reads this count to
                            // compute the percentage.
                            entity.setXiazaichangdu(StringUtil.parseInt(entity.getXiazaichangdu()) + read);
                            entity.setCaozuo(STATUS_PROGRESS);
                            postMessage(entity);
                        }
                        is.close();
                        fileOutputStream.close();
                        // A new entity whose download url field holds the local file path, not the
                        // remote URL.
                        DownloadEntity finished = new DownloadEntity();
                        finished.setDownloadurl(getApkSavePath(entity.getDownloadurl()));
                        finished.setCaozuo(STATUS_FINISH);
                        postMessage(finished);
                    }
                } catch (Exception e) {
                    entity.setCaozuo(STATUS_FAILED);
                    postMessage(entity);
                    e.printStackTrace();
                } finally {
                    // 安全退出
                    try {
                        // Closes the streams on every exit, including the early return and any
                        // exception; the normal path has already closed them once.
                        if (is != null) {
                            is.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

        };
        thread.start();
    }

    private String getApkSavePath(String downloadurl) {
        // The directory comes from FileUtil.setMkdir. The URL is cut after its last slash, so one
        // ending in /files/app.apk gives that directory plus /app.apk.
        return FileUtil.setMkdir(this) + File.separator + downloadurl.substring(downloadurl.lastIndexOf("/") + 1);
    }

    private void loadVersionInfo() {

        // With no extras nothing here runs, and the button stays visible but has no click
        // listener.
        Bundle bundle = getIntent().getExtras();
        String version_name = UpdateUtil.getVersionName(this);
        UpdateUtil.getCurSetupVersionId(this);
        if (bundle != null) {
            version = (UxinVersion) bundle.get("uxinVersion");
            if (version == null) {
                ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("版本更新");
                ((TextView) findViewById(R.id.version_tip)).setText("暂无新版本，当前版本:" + version_name);
                downloadButton.setVisibility(View.GONE);
                return;
            }
            // Only this branch calls initViews, so the button can start a download only when a new
            // version is reported.
            if (version.hasNewVersion) {
                ((TextView) findViewById(R.id.version_tip)).setText("已有新版本：" + version.getVersion_no());
                downloadButton.setEnabled(true);
                initViews();
            } else {
                ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("版本更新");
                ((TextView) findViewById(R.id.version_tip)).setText("暂无新版本，当前版本:" + version_name);
                downloadButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.version_update_detail);

        ImageButton leftbtn = (ImageButton) findViewById(R.id.image_btn_left);
        if (leftbtn != null) {
            leftbtn.setVisibility(View.VISIBLE);
            leftbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = getIntent().getExtras();
                    // When the screen was opened with the extra from equal to launcher,
                    // LauncherActivity is started before finishing. getNotNullStr keeps a missing
                    // extra from failing the equals call.
                    if (extras != null && StringUtil.getNotNullStr(extras.getString("from")).equals("launcher")) {
                        startActivity(new Intent(VersionUpdateDetailActivity.this, LauncherActivity.class));
                    }
                    finish();
                }
            });
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        downloadButton = (Button) findViewById(R.id.button_lijigengxin);
        loadVersionInfo();
    }

    private void initViews() {
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("版本更新");
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (version == null) {
                    Toast.makeText(VersionUpdateDetailActivity.this, "检查失败，请稍候重试...", Toast.LENGTH_SHORT).show();
                } else {
                    // The base and relative download path are joined, then every backslash is
                    // replaced with a forward slash; the regex "\\\\" matches a single backslash.
                    String url = UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), version.getDownload_url())
                            .replaceAll("\\\\", "/");

                    startDownload(url);
                }
            }
        });
        webView = (WebView) findViewById(R.id.webview);
        if (version != null) {
            // The release page URL is built from the same base URL as the download.
            String urL = UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), version.getRelease_url());
            webView.loadUrl(urL);
        }

    }

    /**
     * 调用 android 系统自带方法
     *
     * @param filePath
     */
    private void installApk(String filePath) {
        try {
            // A null or empty path only shows a toast asking the user to download, and no intent
            // is sent.
            if (filePath == null || filePath.equals("")) {
                Toast.makeText(this, "请下载", Toast.LENGTH_SHORT).show();
            } else {
                this.startActivity(buildInstallIntent(filePath, "application/vnd.android.package-archive"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Intent buildInstallIntent(String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 7.0 系统 适配fileProvider
        Uri uri;
        // From Android 7.0 a file URI cannot be passed to another app. A content URI from the
        // FileProvider under the authority packageName.provider is used instead, and read
        // permission is granted to the installer. Older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(path));
        }

        intent.setDataAndType(uri, type);
        // The NEW_TASK flag lets the installer start outside this activity's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
