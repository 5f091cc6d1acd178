/*
 * Connects a WebView's JavaScript to native Android features: each @JavascriptInterface method
 * forwards to the hosting page's JsCallbackListener, posts an EventBus event, starts an activity,
 * or returns stored data as a string. Photo cropping and QR scanning take two calls: a JS call
 * stores state (cropArea, scanResultType) and starts an activity, and the host must later pass the
 * result to onActivityResult, which picks a path by request code and answers through a javascript:
 * URL or the listener. Homework-completion calls refresh records on a background task, then mark
 * them read and close the page. Payment results come back through Handlers to the listener.
 */
package com.obteria.macyandlarry.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.obteria.macyandlarry.activity.ExitFromSettings;
import com.obteria.macyandlarry.activity.SyncLearnActivity;
import com.obteria.macyandlarry.activity.UXinPublicWebActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.qrcode.QrFinderResultActivity;
import com.obteria.macyandlarry.api.wechat.WeChatShare;
import com.obteria.macyandlarry.business.AdInfoManager;
import com.obteria.macyandlarry.business.AppManager;
import com.obteria.macyandlarry.business.RcodeDownloader;
import com.obteria.macyandlarry.business.event.JsBridgeEvent;
import com.obteria.macyandlarry.business.event.ResetContactsEvent;
import com.obteria.macyandlarry.business.event.SyncLearnCloseEvent;
import com.obteria.macyandlarry.business.event.WxLoginEvent;
import com.obteria.macyandlarry.business.homework.HomeworkInfoFetcher;
import com.obteria.macyandlarry.business.homework.HomeworkJobFetcher;
import com.obteria.macyandlarry.business.homework.WeiKeHomeworkFetcher;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.business.pay.AlipayTask;
import com.obteria.macyandlarry.business.pay.PayResult;
import com.obteria.macyandlarry.business.pay.WxPayTask;
import com.obteria.macyandlarry.convert.RcodeListParser;
import com.obteria.macyandlarry.convert.WebTitleParamsParser;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.entity.WebTitleParamsEntity;
import com.obteria.macyandlarry.util.CookeiUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.http.HttpResult;
import com.valrivel.qrcode.zxing.IntentResult;
import com.valrivel.qrcode.zxing.QrcodeBuilder;
import com.valrivel.register.cache.DomainCache;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * @description: JS通用接口类
 */
public class UXinJSInterface {

    /**
     * Set by onCropPhoto before the crop activity starts and read again in processCropImg when the
     * result arrives, because the area and the image come back in two separate calls; passed
     * unchanged to onImageSaved.
     */
    protected String cropArea;
    /**
     * Cast to Activity for runOnUiThread, startActivityForResult and the QR builder, so those
     * paths need an Activity context.
     */
    private Context context;
    private WebView webView;

    private AlertDialog mAlertDialog;
    /**
     * Most bridge methods do nothing when it is null, but processCropImg,
     * openNewProgressControllerFromJson and the finish tasks call it without a check.
     */
    private JsCallbackListener listener;
    /**
     * Set by scanRcodeImage: 1 sends the scanned text back into the page, any other value shows it
     * in QrFinderResultActivity.
     */
    int scanResultType = 0;

    /**
     * Last JSON given by getAppClickTip, handed to AppManager on every onAppItemClick; null until
     * the page sends one.
     */
    String mTipJson;

    public UXinJSInterface(Context context, WebView webView, JsCallbackListener listener) {
        this.context = context;
        this.webView = webView;
        this.listener = listener;
    }


    /**
     * 解析扫描结果
     */
    private void parseScanResult(int requestCode, int resultCode, Intent data) {

        // Gives null for results that don't belong to the scanner, and then nothing happens.
        IntentResult result = QrcodeBuilder.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (1 == scanResultType) {
                if (webView != null) {
                    // 转义扫描内容，避免注入脚本
                    String contents = result.getContents();
                    if (contents != null) {
                        // Backslashes are doubled first so the backslashes added by the later
                        // replacements aren't doubled again; quotes, CR/LF and U+2028/U+2029 would
                        // end the single-quoted JS literal, and % becomes \x25 so it isn't read as
                        // a URL escape in the javascript: URL. Example: it's → it\'s.
                        contents = contents.replace("\\", "\\\\").replace("'", "\\'")
                                .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25")
                                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                    }
                    // A null content is concatenated as the text null inside the quotes.
                    webView.loadUrl("javascript:vcom_rcode_result('" + contents + "')");
                }
            } else {
                // 处理扫描结果(在界面上显示)
                if (TextUtils.isEmpty(result.getContents())) {
                    LogUtil.e("扫描结果为空");
                } else {
                    // Non-empty content in any mode other than 1 opens a result screen instead of
                    // going back to the page.
                    Intent intent = new Intent(context, QrFinderResultActivity.class);
                    intent.putExtra("result", result.getContents());
                    context.startActivity(intent);
                }


            }
        }

    }

    /**
     * 处理图片
     */
    private void processCropImg(final Intent picdata) {
        // Loading is shown before the chain starts and hidden in both onNext and onError, so every
        // outcome clears it.
        listener.showLoading();

        // Emitting cropArea only triggers the chain; the steps read the field itself. Work runs on
        // the io scheduler and the subscriber on the main thread, where the listener is called.
        rx.Observable.just(cropArea)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // A null or empty area turns into the "区域信息为空" error in the next step.
                        return !TextUtils.isEmpty(cropArea);
                    }
                })
                .flatMap(new Func1<Boolean, rx.Observable<String>>() {

                    @Override
                    public rx.Observable<String> call(Boolean isAreaValid) {
                        if (isAreaValid) {
                            // The crop activity reports the saved file path in the "filename"
                            // extra; an empty name ends the chain with an error.
                            Bundle extras = picdata.getExtras();
                            String fileName = (String) extras.get("filename");
                            LogUtil.i(fileName);
                            if (!TextUtils.isEmpty(fileName)) {
                                return rx.Observable.just(fileName);
                            } else {
                                return rx.Observable.error(new Exception("照片不存在!"));
                            }
                        } else {
                            return rx.Observable.error(new Exception("区域信息为空!"));
                        }
                    }
                })
                .flatMap(new Func1<String, rx.Observable<String>>() {
                    @Override
                    public rx.Observable<String> call(String filename) {
                        // An empty string from PictureUtil counts as failure.
                        String imgStr = PictureUtil.getCropImgStr(filename);
                        if (!TextUtils.isEmpty(imgStr)) {
                            return rx.Observable.just(imgStr);
                        } else {
                            return rx.Observable.error(new Exception("照片重采样失败!"));
                        }
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String imgStr) {
                        listener.hideLoading();
                        // The image string is passed in the argument the interface calls ucode.
                        listener.onImageSaved(cropArea, imgStr);
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.hideLoading();
                        e.printStackTrace();
                        // All three failure causes show the same message; the specific text only
                        // reaches the stack trace.
                        listener.showError("图片保存失败!");
                    }

                    @Override
                    public void onCompleted() {

                    }
                });

    }

    @JavascriptInterface
    public void AuthenticTimeout() {
        LogUtil.d("JS调用AuthenticTimeout'");
        // Auth info is cleared before the host gets action code 4, so the host sees the session
        // already cleared.
        UserSessionManager manager = new UserSessionManager(context);
        manager.clearAuthInfo();
        if (listener != null)
            listener.sendAction(4);
    }

    @JavascriptInterface
    public void alterViewShow() {
        LogUtil.d("JS调用alterViewShow'");
        if (listener != null)
            listener.sendAction(3);
    }

    @JavascriptInterface
    public int checkAppInstalled(String packageName) {
        // WeChat is checked through WeChatShare; any other name by a linear scan of installed
        // packages with an exact name match. Returns 1 if found, 0 otherwise, including for an
        // empty package list.
        if ("com.tencent.mm".equals(packageName)) {
            if (WeChatShare.getInstance(context).isPackageInstalled(context, packageName)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            if (packages != null && !packages.isEmpty()) {
                for (int i = 0; i < packages.size(); i++) {
                    if (packageName.equals(packages.get(i).packageName)) {
                        return 1;
                    }
                }

            }
            return 0;
        }
    }

    @JavascriptInterface
    public void closeAllWebView() {
        if (listener != null) {
            listener.closeAllPages();
        }
    }

    @JavascriptInterface
    public void closeWebView() {
        if (listener != null) {
            listener.closePage();
        }
    }

    @JavascriptInterface
    public void downLoadWithRcodeList(final String params) {
        if (TextUtils.isEmpty(params)) {
            LogUtil.e("downLoadWithRcodeList params is null.");
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                RcodeDownloader rcodeDownloader = new RcodeDownloader();
                rcodeDownloader.download(context, new RcodeListParser().parse(params));
            }
        });

    }

    @JavascriptInterface
    public void exchangeRootUrl(String url) {
        if (listener != null) {
            listener.changeRootUrl(url);
        }
    }

    @JavascriptInterface
    public String getAdInfo() {
        // Empty string when no ad info has been saved.
        String json = PreferencesUtils.getString(context, AdInfoManager.getInstance().getAdKey(), "");
        return json;
    }

    @JavascriptInterface
    public void getAppClickTip(String jsonStr) {
        this.mTipJson = jsonStr;
    }

    @JavascriptInterface
    public String getAppUnReadNum() {
        return AppManager.getUnReadNum();
    }

    @JavascriptInterface
    public String getCookieValue(String key) {
        return CookeiUtil.getCookieValue(key);
    }

    @JavascriptInterface
    public String getDomainInfo() {
        Domain domain = DomainCache.getInstance().getDomain(context);
        // A missing domain gives the page an empty string, not null.
        if (domain == null)
            return "";
        // The stored url_json is returned as is when present; otherwise the whole Domain object is
        // serialized with Gson.
        if (!StringUtil.isBlank(domain.getUrl_json())) {
            return domain.getUrl_json();
        } else {
            String json = new Gson().toJson(domain);
            return json;
        }
    }

    @JavascriptInterface
    public String getUserInfo() {
        return AppManager.getUserInfoJson(context);
    }

    @JavascriptInterface
    public void hideAlert() {
        if (listener != null) {
            listener.hideLoading();
        }
    }

    @JavascriptInterface
    public void hideProgress() {
        LogUtil.d("JS调用hideProgress'");
        if (listener != null)
            listener.hideLoading();
    }

    /**
     * 从activity得到activity的回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0: 裁剪照片返回
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 0) {
            // Request code 0 is the one onCropPhoto uses. Only an OK result with data is processed
            // here; a cancelled crop falls to the last branch.
            processCropImg(data);
        } else if (requestCode == 4096) {
            // 4096: 视频播放返回
            if (data != null) {
                // Missing extras default to 0, so with no extras both times are 0 and the video
                // counts as complete.
                long playTime = data.getLongExtra("playTime", 0);
                long duration = data.getLongExtra("duration", 0);
                long currentTime = data.getLongExtra("currentTime", 0);
                int isReadComplete;
                // Example: duration 120 and currentTime 120 give 0; currentTime 60 gives -1.
                if (currentTime >= duration) {
                    isReadComplete = 0;
                } else {
                    isReadComplete = -1;
                }
                if (webView != null) {
                    // The flag reaches JS as a quoted string, '0' or '-1'.
                    webView.loadUrl("javascript:onUxinVideoEnd('" + isReadComplete + "')");
                }
            }
        } else {
            // Every other request code, including a cancelled crop, goes to the scanner parser,
            // which ignores results it doesn't own.
            parseScanResult(requestCode, resultCode, data);
        }
    }

    @JavascriptInterface
    public void onAppItemClick(String packgeName) {
        AppManager.handleAppItemClick(context, packgeName, mTipJson);
    }

    /**
     * 裁剪
     */
    protected void onCropPhoto(String area) {
        // Stored first because the crop result comes back later in a separate onActivityResult
        // call.
        this.cropArea = area;
        Intent intent = new Intent(context, ExitFromSettings.class);
        intent.putExtra("extra_crop_size", true);
        ((Activity) context).startActivityForResult(intent, 0);
    }

    /**
     * 打开 同步学 新闻浏览 界面
     */
    @JavascriptInterface
    public void openCustomerWebPage(String params) {
        // If a sync-learn page already exists, it is told to close by event, the new one is
        // started with the params, and this page closes as well; otherwise only the new page is
        // started.
        if (Init.getInstance().hasCreatedSyncLearn) {
            EventBus.getDefault().post(new SyncLearnCloseEvent());
        }
        Intent intent = new Intent();
        intent.setClass(context, SyncLearnActivity.class);
        intent.putExtra("data", params);
        context.startActivity(intent);
        if (Init.getInstance().hasCreatedSyncLearn) {
            closeWebView();
        }
    }

    /**
     * 根据json 打开新的progress界面
     */
    @JavascriptInterface
    public void openNewProgressControllerFromJson(String params) {
        Intent intent = new Intent(context, UXinPublicWebActivity.class);
        WebTitleParamsEntity entity = new WebTitleParamsParser().parse(params);
        // Only "1" marks the current page for reload; a failed parse or any other value leaves it
        // unchanged.
        if (entity != null && "1".equals(entity.isNeedReloadThisPage)) {
            listener.setNeedReload(true);
        }
        // The raw JSON is passed on in full; here it is parsed only for the reload flag.
        intent.putExtra("mType", 4121);
        intent.putExtra("params_json", params);
        context.startActivity(intent);
    }

    /**
     * 打开新的progress界面
     */
    @JavascriptInterface
    public void openNewWebPage(String title, String url) {
        // Failures in building or starting the intent are only logged; the page gets no answer.
        try {
            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("mType", 4121);
            intent.putExtra("webTitle", true);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openNewWebPageList(String[] pageTitles, String viewControllers, String rightItem, String title) {
        try {
            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            // Uses mode 4132 instead of the 4121 used by the single-page openers, and passes the
            // tab list and right item as raw JSON strings.
            intent.putExtra("mType", 4132);
            intent.putExtra("pageTitles", pageTitles);
            intent.putExtra("tabArray", viewControllers);
            intent.putExtra("rightItemJson", rightItem);
            intent.putExtra("title", title);
            intent.putExtra("webTitle", true);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 打开新的页面活动进展
     */
    @JavascriptInterface
    public void openProgressController(String url) {
        try {
            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("mType", 4121);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openSSoController(String url) {
        try {
            Intent intent = new Intent(context, UXinPublicWebActivity.class);
            intent.putExtra("url", url);
            // Same as openProgressController except for mode 4104.
            intent.putExtra("mType", 4104);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void popTheController() {
        if (listener != null)
            listener.closePage();
    }

    @JavascriptInterface
    public void popToIndexController(String posString) {
        if (listener != null) {
            // Posts the raw position string on EventBus for any subscriber taking String events,
            // then closes this page; without a listener nothing happens.
            EventBus.getDefault().post(posString);
            listener.closePage();
        }
    }

    @JavascriptInterface
    public void popToRootController() {
        if (listener != null)
            listener.popToRoot();
    }

    @JavascriptInterface
    public void resetContactsAndUt() {
        EventBus.getDefault().post(new ResetContactsEvent());
    }

    @JavascriptInterface
    public void resetWebTitle(String title) {
        // An empty title is ignored; the title travels in the event's json field.
        if (!StringUtil.isEmpty(title)) {
            JsBridgeEvent e = new JsBridgeEvent();
            e.json = title;
            EventBus.getDefault().post(e);
        }
    }


    /**
     * 二维码照片识别
     *
     * @param result: 1:在webview显示；其他在界面显示
     */
    @JavascriptInterface
    public void scanRcodeImage(int result) {
        // Stored before the scanner starts; parseScanResult reads it when the result returns
        // through onActivityResult.
        scanResultType = result;
        QrcodeBuilder builder = new QrcodeBuilder((Activity) context);
        builder.build();
    }

    /**
     * 选择照片
     */
    @JavascriptInterface
    public void selectPhoto(String area) {
        LogUtil.d("JS调用selectPhoto'");
        onCropPhoto(area);
    }

    @JavascriptInterface
    public void setCurrentEduChapter(String chapter) {
        if (listener != null) {
            listener.setCurrentChapter(chapter);
        }
    }

    /**
     * 设置在线作业完成
     */
    @JavascriptInterface
    public void setOnlinWorkHaveFinished(final String id) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The task is created and started on the UI thread, where its pre- and
                // post-execute listener calls are made.
                new OnlineWorkFinishTask(id).execute(new String[0]);
            }
        });
    }

    /**
     * 根据type和id设置作业完成
     *
     * @param type:id分别表示作业类型和作业id 类型值：16 - 作业管理任务, 18-作业管理独立试题, 21-微课
     */
    @JavascriptInterface
    public void setUXinWorkFinished(int type, String id) {
        // Types other than 16, 18 and 21 do nothing; 18 uses the same task as
        // setOnlinWorkHaveFinished.
        switch (type) {
            case 16: //作业管理任务
                new WorkFinishTask16(id).execute(new String[0]);
                break;
            case 18: //作业管理独立试题
                new OnlineWorkFinishTask(id).execute(new String[0]);
                break;
            case 21:    //微课
                new WorkFinishTask21(id).execute(new String[0]);
                break;
        }

    }


    /**
     * Refreshes the homework records for an id in the background, then marks them read and closes
     * the page; the three task classes differ only in which fetcher they call.
     */
    private class OnlineWorkFinishTask extends FixedAsyncTask {
        private String content;

        public OnlineWorkFinishTask(String content) {
            this.content = content;
        }

        protected HttpResult runWork(String... strs) {
            HttpResult result = new HttpResult();
            try {
                // 获取最新记录
                HomeworkInfoFetcher fetcher = new HomeworkInfoFetcher();
                fetcher.fetchHomeworkInfos(0, content, true);
                // Success is set only if the fetch returned without throwing.
                result.setMessage("ok");
                result.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onWorkDone(HttpResult result) {
            try {
                listener.hideLoading();
                HwContentDao dao = new HwContentDao();
                // The result isn't checked, so the records are marked read (status 1) and the page
                // closes even when the fetch failed.
                dao.updateReadStatusByBatch(content, 1);
                listener.closePage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Passes the generic parameters on to the typed runWork; execute is called with an
            // empty String array.
            return runWork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onWorkDone((HttpResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading tip is shown here and hidden in onWorkDone.
            listener.showMessage(context.getResources().getString(R.string.loadingtip));
        }

    }

    /**
     * Same flow as OnlineWorkFinishTask, for type 16, using HomeworkJobFetcher.
     */
    private class WorkFinishTask16 extends FixedAsyncTask {
        private String content;

        public WorkFinishTask16(String content) {
            this.content = content;
        }

        protected HttpResult runWork(String... strs) {
            HttpResult result = new HttpResult();
            try {
                // 获取最新记录
                HomeworkJobFetcher homeworkJobFetcher = new HomeworkJobFetcher();
                homeworkJobFetcher.fetchHomeworkJobs(0, content, true);

                result.setMessage("ok");
                result.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onWorkDone(HttpResult result) {
            try {
                listener.hideLoading();
                HwContentDao dao = new HwContentDao();
                dao.updateReadStatusByBatch(content, 1);
                listener.closePage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runWork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onWorkDone((HttpResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.showMessage(context.getResources().getString(R.string.loadingtip));
        }


    }

    /**
     * Same flow as OnlineWorkFinishTask, for type 21, using WeiKeHomeworkFetcher.
     */
    private class WorkFinishTask21 extends FixedAsyncTask {
        private String content;

        public WorkFinishTask21(String content) {
            this.content = content;
        }

        protected HttpResult runWork(String... strs) {
            HttpResult result = new HttpResult();
            try {
                // 获取最新记录
                WeiKeHomeworkFetcher homeworkJobFetcher = new WeiKeHomeworkFetcher();
                homeworkJobFetcher.fetchWeikeHomeworks(0, content, true);

                result.setMessage("ok");
                result.setSuccess(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onWorkDone(HttpResult result) {
            try {
                listener.hideLoading();
                HwContentDao dao = new HwContentDao();
                dao.updateReadStatusByBatch(content, 1);
                listener.closePage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runWork((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onWorkDone((HttpResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.showMessage(context.getResources().getString(R.string.loadingtip));
        }


    }

    @JavascriptInterface
    public void showAlert(String paramsJson) {
        // The JSON text is shown as the message itself; it isn't parsed.
        if (listener != null)
            listener.showMessage(paramsJson);
    }

    /**
     * showAlertWithJson
     */
    @JavascriptInterface
    public void showAlertWithJson(String paramsJson) {
        // Only one dialog at a time; a call while one is showing is dropped.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(paramsJson);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            // The title key is spelled "titile"; if it is absent or null, the default tip string
            // is used.
            if (jsonObject.has("titile") && !jsonObject.isNull("titile")) {
                builder.setTitle(jsonObject.getString("titile"));
            } else {
                builder.setTitle(R.string.tip);
            }

            if (jsonObject.has("content") && !jsonObject.isNull("content")) {
                builder.setMessage(jsonObject.getString("content"));
            }

            // buttonList is required: if it is missing, a JSONException is thrown and caught
            // below, and no dialog appears.
            JSONArray jsonArray = jsonObject.getJSONArray("buttonList");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject buttJsonObject = jsonArray.getJSONObject(i);
                // A button's position picks its slot: 0 negative, 1 neutral, 2 positive, and later
                // entries are ignored. Every button only dismisses the dialog; nothing goes back
                // to the page.
                switch (i) {
                    case 0:
                        builder.setNegativeButton(buttJsonObject.getString("btnTitle"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.dismiss();
                            }
                        });
                        break;
                    case 1:
                        builder.setNeutralButton(buttJsonObject.getString("btnTitle"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.dismiss();
                            }
                        });
                        break;
                    case 2:
                        builder.setPositiveButton(buttJsonObject.getString("btnTitle"), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mAlertDialog.dismiss();
                            }
                        });
                        break;

                    default:
                        break;
                }

            }
            // The shown dialog is stored so the guard above and the button handlers can reach it.
            mAlertDialog = builder.show();
            // A tap outside the dialog doesn't close it.
            mAlertDialog.setCanceledOnTouchOutside(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 显示html中的图片
     */
    @JavascriptInterface
    public void showPicFromHtml(String url) {
        LogUtil.d("JS调用showPicFromHtml");
        AttachmentOpener.openImageViewer(context, 2, url, 0);
    }

    @JavascriptInterface
    public void showProgress() {
        LogUtil.d("JS调用showProgress'");
        if (listener != null)
            listener.showLoading();
    }

    @JavascriptInterface
    public void showProgress(String content) {
        LogUtil.d("JS调用showProgress canshu'");
        // This overload shows the given text as a message instead of the plain loading indicator.
        if (listener != null)
            listener.showMessage(content);
    }

    /**
     * 支付宝支付
     */
    @JavascriptInterface
    public void toalipay(String orderInfo, final String callback) {
        // Both values are needed: the callback name is echoed back with the result, so the page
        // can route it.
        if (!TextUtils.isEmpty(orderInfo) && !TextUtils.isEmpty(callback)) {
            // 构造PayTask 对象
            AlipayTask alipayTask = new AlipayTask(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Only message code 512 is handled, with msg.obj taken as the
                        // Map<String,String> that PayResult wraps.
                        case 512: {
                            @SuppressWarnings("unchecked")
                            PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                            if (listener != null) {
                                // Passes the result status and memo plus the page's callback name.
                                listener.onPayResult(payResult.getResultStatus(), payResult.getMemo(), callback);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            // 支付任务
            alipayTask.pay(orderInfo);

        } else {
            LogUtil.e("order info or url is null.");
        }

    }


    /**
     * 微信支付
     */
    @JavascriptInterface
    public void towxpay(String appid, String partnerid, String prepayid, String noncestr, String timestamp, String packageValue, String params) {
        // 微信支付
        WxPayTask wxPayTask = new WxPayTask(context, new Handler() {
            @Override
            public void handleMessage(Message paramAnonymousMessage) {
                // Any message from WxPayTask triggers onWxPayResult; its content isn't read, so
                // the listener relies on the order saved through setWxPayOrder.
                if (listener != null)
                    listener.onWxPayResult();
            }
        });
        // 支付任务
        if (listener != null) {
            // Saved before payment starts so it is available when the result arrives.
            listener.setWxPayOrder(params);
        }
        // pay takes timestamp before noncestr, the reverse of this method's parameter order.
        wxPayTask.pay(appid, partnerid, prepayid, timestamp, noncestr, packageValue);
    }


    //js接口，微信登陆

    @JavascriptInterface
    public void wxLogin(String code, String state) {
        if (listener != null) {
            // The event is posted and the page closed only when a listener is present.
            WxLoginEvent wxLoginEvent = new WxLoginEvent(code, state);
            EventBus.getDefault().post(wxLoginEvent);
            listener.closePage();
        }
    }
}
