/*
 * Scans a student card with the camera, or takes a typed card number, and carries it through
 * server checks to the next registration or card-change step. onResume builds a fresh
 * CameraManager and opens the camera either at once or after surfaceCreated. The capture handler
 * then delivers decoded text to handleDecode, which parses it in DecodeTask and passes the number
 * to verifySn. verifySn caches the card in SnCache and in snInfo, then starts a card replacement
 * when the comefrom extra is huanji, or otherwise checks the card against the account mobile.
 * Failed checks post a delayed message to the capture handler.
 */
package com.valrivel.register.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.qrcode.BeepManager;
import com.obteria.macyandlarry.activity.qrcode.CameraManager;
import com.obteria.macyandlarry.activity.qrcode.FinderView;
import com.obteria.macyandlarry.activity.qrcode.InactivityTimer;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.FamilyApi;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.FamilyNumEntity;
import com.obteria.macyandlarry.entity.StudentInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.db.DatabaseHelper;
import com.valrivel.lbs.support.store.LocalUserStore;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.activity.AGDLbsActivity;
import com.valrivel.lbs.ui.activity.GDLbsActivity;
import com.valrivel.register.api.RegisterApi;
import com.valrivel.register.cache.AccountCache;
import com.valrivel.register.cache.ActivityStack;
import com.valrivel.register.cache.SnCache;
import com.valrivel.register.entity.AcountInfo2;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.SNInfo;
import com.valrivel.register.scanhelp.ScanCaptureActivityHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描学生卡号
 */
@Route(path = "/register/ScanActivity")
public final class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, ClickBindable {

    /**
     * Looks up a resource id by name and type in this app's own package, read through the
     * PackageManager rather than the activity's Resources. Returns 0 when the package cannot be
     * resolved. Resources.getIdentifier also gives 0 when no resource matches, so callers must
     * treat 0 as not found.
     */
    public static int getResourceId(Context context, String name, String type) {
        PackageManager manager = context.getPackageManager();
        try {
            String appName = context.getApplicationContext().getPackageName();
            Resources res = manager.getResourcesForApplication(appName);
            int id = res.getIdentifier(name, type, appName);
            return id;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Created in onCreate and told of activity on each decode. It is paused, resumed and shut down
     * along with the activity lifecycle.
     */
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private Button statusButton;
    private SurfaceView surfaceView = null;

    /**
     * When true, onPause resets statusButton's text colour, so statusButton must be assigned
     * before this flag is set.
     */
    private boolean highlightEnabled = false;

    /**
     * When set, submitSn skips the server check and goes straight to goToNextStep(true).
     */
    private boolean fromHistory = false;

    private CameraManager cameraManager;

    /**
     * Created in initCamera3 only after the camera driver opened, and set to null in both onPause
     * and onResume. It is therefore null whenever no preview is running, and getHandler and
     * restartPreviewDelayed depend on that null.
     */
    private ScanCaptureActivityHandler captureHandler;

    /**
     * Finder rectangle scaled to the screen resolution, filled by computeFramingRect once the
     * camera opens; null until then.
     */
    private Rect framingRect = null;

    private FinderView finderView;

    /**
     * Tracks whether the preview surface currently exists. The camera is then opened either
     * directly in onResume, when the surface was kept, or from surfaceCreated, when a new one
     * appears, and not from both.
     */
    private boolean hasSurface = false;

    /**
     * Set in initView when the intent extra back equals finish. After a successful card change,
     * the result dialog then just closes this screen instead of routing to a map screen.
     */
    private boolean finishOnBack = false;

    /**
     * Joins the non-empty parent mobiles of the account with commas in slot order; for example,
     * slots 1 and 3 holding A and C give "A,C". An exception from the account keeps whatever was
     * built so far, and the result is an empty string when nothing was added.
     */
    private String getParentMobiles(AcountInfo2 accountInfo) {
        String parentMobile = "";
        try {
            if (StringUtil.getNotNullStr(accountInfo.getParentmobile1()).length() > 0) {
                parentMobile = accountInfo.getParentmobile1();
            }
            if (StringUtil.getNotNullStr(accountInfo.getParentmobile2()).length() > 0) {
                parentMobile = parentMobile + "," + accountInfo.getParentmobile2();
            }
            if (StringUtil.getNotNullStr(accountInfo.getParentmobile3()).length() > 0) {
                parentMobile = parentMobile + "," + accountInfo.getParentmobile3();
            }
        } catch (Exception e) {

        }

        return parentMobile;
    }

    /**
     * Opens the camera on the given surface and starts capture. Returns quietly if the driver is
     * already open, which happens when a surface callback arrives after onResume has already
     * initialised it. On success the handler is created only if absent, and then the framing
     * rectangle is computed. An IOException or RuntimeException from any of these steps falls
     * through to the error dialog.
     */
    private void initCamera3(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            LogUtil.w("initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (captureHandler == null) {
                captureHandler = new ScanCaptureActivityHandler(this,
                        cameraManager, 768);
            }

            computeFramingRect();
            return;
        } catch (IOException ioe) {
            LogUtil.e(ioe);
        } catch (RuntimeException e) {
            LogUtil.e("Unexpected error initializing camera");
        }
        showCameraError();
    }

    /**
     * Builds and shows a one-button error dialog. Cancelling it, for example with the back key,
     * finishes the activity.
     */
    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("二维码/条码扫描器");
        builder.setMessage("相机打开出错，请稍后重试");
        final AlertDialog dialog = builder.create();
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Asks FinderView to scale its frame to the camera manager's screen size. It is called only
     * after openDriver has succeeded in initCamera3.
     */
    private void computeFramingRect() {
        int width = cameraManager.getScreenResolution().x;
        int height = cameraManager.getScreenResolution().y;
        this.framingRect = finderView.getScaledFramingRect(width, height);
    }

    /**
     * The hasSurface guard makes repeated callbacks for the same surface open the camera only
     * once. A null holder is logged and still passed on, and initCamera3 then throws
     * IllegalStateException.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            LogUtil.e("*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera3(holder);
        }
    }

    /**
     * Only clears the flag; the camera is released in onPause. The next onResume then registers
     * the callback again and waits for a new surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Exposes the capture handler, which is null between onPause and a successful initCamera3.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Entry point for decoded text. It resets the inactivity timer and plays the beep and
     * vibration before parsing, so the user gets feedback even when the text later proves
     * unusable.
     */
    public void handleDecode(String meg, Bundle bundle) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        // 处理二维码解码的结果
        new DecodeTask().execute(meg);
    }

    /**
     * Parses the raw decode string on a background thread into the fields data and codeType, then
     * continues on the main thread in onPostExecute. A new task is created for each decode, since
     * an AsyncTask instance can run only once.
     */
    private class DecodeTask extends AsyncTask<String, Void, Void> {

        /**
         * Payload after the "|data=" marker. It starts empty, so onPostExecute sees no payload if
         * parsing never reached that step.
         */
        private String data = "";

        /**
         * Numeric code type read from the header, or -1 when none was found. It is used here only
         * to pick a log label.
         */
        private int codeType = -1;

        /**
         * Runs on the main thread. A payload that is still non-empty once spaces are removed is
         * turned into a number by StringUtil.getMobileFromScanZhiNengXueShengKa and sent to
         * verifySn; otherwise only a log line is written.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (data != null && StringUtil.getNotNullStr(data).replaceAll(" ", "").length() > 0) {
                String mobile = StringUtil.getMobileFromScanZhiNengXueShengKa(data);
                verifySn(mobile);
            } else {
                LogUtil.e("无法识别");
            }
        }

        /**
         * Expects five header characters, then the code type digits, then "|data=", then the
         * payload. For example, "abcde64|data=123" gives splitIndex 7, codeType 64 from
         * substring(5, 7), and data "123". Without the marker, indexOf returns -1, codeType stays
         * -1 and data becomes everything from index 5 (-1 + 6). The text between the header and
         * the marker must be decimal digits for Integer.parseInt.
         */
        @Override
        protected Void doInBackground(String... params) {

            String idx = params[0];
            if (idx != null && idx.length() > 0) {
                int splitIndex = idx.indexOf("|data=");
                if (splitIndex > 5) {
                    String codetypeStr = idx
                            .substring(5, splitIndex);
                    codeType = Integer.parseInt(codetypeStr);
                }
                data = idx
                        .substring(splitIndex + 6);
                String message = "";
                // The switch only chooses a label for the debug log. Unlisted codes, including -1,
                // fall to 其他.
                switch (codeType) {
                    case 0: // 未知
                        message = "未知   : ";
                        break;

                    case 10: // ISBN10图书查询
                        message = "ISBN10图书查询  :   ";
                        break;
                    case 14: // ISBN13图书查询
                        message = "ISBN13图书查询   : ";
                        break;
                    case 64: // QR码二维码
                        message = "QR码二维码  :";
                        break;
                    case 128: // 128编码格式二维码
                        message = "128编码格式二维码:  ";
                        break;
                    case 38: // 条形码
                        message = "条形码  ";
                        break;
                    default:
                        message = "其他:   ";
                        break;
                }
                LogUtil.d(message + data);

            }

            return null;
        }

    }

    /**
     * Back closes the screen directly, whatever finishOnBack holds.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Registers with ActivityStack and fixes the orientation from the boolean extra isLandSpace:
     * landscape when true, portrait otherwise. It then builds the views. The camera is not touched
     * here; onResume opens it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        if (getIntent().getBooleanExtra("isLandSpace", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.act_register_scan);
        initView();
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
    }

    /**
     * Validates a card number with the server through SnCache.validateSn while a progress dialog
     * runs. The number is first copied into the sn field so the user sees what is being checked.
     * Both the scan path and the next button reach this method, and the listener below decides
     * whether scanning resumes, a card change starts, or the card-and-mobile check follows.
     */
    private void verifySn(final String qrData) {

        try {
            DialogUtil.getInstance().showProgressDialog(getActivityContext(),
                    getActivityContext().getString(R.string.validdatatip));
            EditText etSn = (EditText) findViewById(R.id.sn);
            etSn.setText(qrData);

            Listener<String> listener = new Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        DialogUtil.getInstance().dismissProgressDialog();
                        JSONObject json = new JSONObject(response);
                        // Two error shapes are handled: a positive numeric error_code with
                        // error_msg, and an error object with a message. Either one shows a toast
                        // and schedules the delayed handler message before returning.
                        if (json.has("error_code")
                                && StringUtil.parseInt(json
                                .getString("error_code")) > 0) {
                            Toast.makeText(ScanActivity.this,
                                    json.getString("error_msg"),
                                    Toast.LENGTH_LONG).show();
                            restartPreviewDelayed();
                            return;
                        } else if (json.has("error")) {
                            JSONObject errorJson = new JSONObject(
                                    json.getString("error"));
                            Toast.makeText(ScanActivity.this,
                                    errorJson.getString("message"),
                                    Toast.LENGTH_LONG).show();
                            restartPreviewDelayed();
                            return;
                        }

                        // On success the response is parsed a second time into a new SNInfo. It is
                        // kept both in the snInfo field, which startCardChange later reads, and in
                        // SnCache, which goToNextStep reads. A missing key throws JSONException
                        // and lands in the catch, with the dialog already dismissed and nothing
                        // cached.
                        JSONObject data = new JSONObject(response);
                        snInfo = new SNInfo();
                        snInfo.setCard_id(data.getString("card_id"));
                        snInfo.setSn(data.getString("sn"));
                        snInfo.setType(data.getString("type"));
                        snInfo.setCardType(data.getString("card_type"));
                        ((EditText) findViewById(R.id.sn)).setText(snInfo.sn);
                        SnCache.getInstance().saveSnInfo(ScanActivity.this,
                                snInfo);

                        // For a card change the mobile check is skipped. goToNextStep(true) then
                        // compares card types and calls startCardChange.
                        if (getIntent().getExtras() != null
                                && StringUtil.getNotNullStr(
                                getIntent().getExtras().getString(
                                        "comefrom")).equals("huanji")) {
                            goToNextStep(true);
                            return;
                        }

                        // 检查手机号和SN卡匹配
                        AcountInfo2 accountInfo = AccountCache.getInstance()
                                .getAccountInfo(getActivityContext());
                        // Without a cached account, nothing further happens after validation.
                        // Otherwise the scanned value and the account's
                        // getDianzixueshengzhengmobile number go to registerWithMobile.
                        if (accountInfo != null) {
                            registerWithMobile(qrData,
                                    accountInfo.getDianzixueshengzhengmobile());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            };
            // Network failures schedule the delayed handler message first, then close the progress
            // dialog and show a readable message built by ErrorMessageHelper.
            ErrorListener errorListener = new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        restartPreviewDelayed();

                        DialogUtil.getInstance().dismissProgressDialog();
                        ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
                        String errorMessage = errorMessageHelper.getErrorMessage(getActivityContext(),
                                error);
                        showMessage(errorMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            };

            SnCache.getInstance().validateSn(this, qrData, listener,
                    errorListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the result of the card-and-mobile check. The same two error shapes as in verifySn
     * produce a toast followed by the delayed handler message. Anything else calls goToNextStep
     * and returns before that message is posted. Parse failures are only printed.
     */
    private void handleVerifyResult(String response, boolean hasMoreStep) {
        try {
            DialogUtil.getInstance().dismissProgressDialog();
            JSONObject json = new JSONObject(response);
            if (json.has("error_code")
                    && StringUtil.parseInt(json
                    .getString("error_code")) > 0) {
                Toast.makeText(ScanActivity.this, json.getString("error_msg"),
                        Toast.LENGTH_LONG).show();
            } else if (json.has("error")) {
                JSONObject errorJson = new JSONObject(json.getString("error"));
                Toast.makeText(ScanActivity.this,
                        errorJson.getString("message"), Toast.LENGTH_LONG)
                        .show();
            } else {

                goToNextStep(hasMoreStep);
                return;
            }
            restartPreviewDelayed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for the next button. Blank or whitespace-only input gets a toast and stops here, so
     * no server call is made with an empty number.
     */
    private void submitSn(String qrData) {
        if (StringUtil.getNotNullStr(qrData).trim().length() <= 0) {
            Toast.makeText(this, getString(R.string.registersnisnulltip),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (fromHistory) { // 选择的是历史记录时不再调用验证接口，直接跳转
            goToNextStep(true);
            return;
        }
        // 检查手机号和SN卡匹配
        verifySn(qrData);

    }

    /**
     * Chooses the step after a successful check. With comefrom equal to huanji, the cached student
     * card type is turned into a string and compared with the new card's type: 2 becomes "2" and
     * matches a card_type of "2", so the replacement starts, while a card_type of "5" only shows a
     * toast. Otherwise Register1Activity opens only when hasMoreStep is true. The huanji branch
     * reads SnCache, so a card must already be saved there.
     */
    private void goToNextStep(boolean hasMoreStep) {
        if (getIntent().getExtras() != null
                && StringUtil.getNotNullStr(getIntent().getExtras().getString(
                "comefrom")).equals("huanji")) {
            String newCardType = SnCache.getInstance().getSnInfo(this)
                    .getCardType();
            if (String.valueOf(CacheManager.getStudentCartType()).equals(
                    newCardType)) {
                startCardChange();
            } else {
                showToast(R.string.errinfo_change_card);
            }
        } else if (hasMoreStep) {
            openActivity(Register1Activity.class);
        }
    }

    /**
     * Asks the server, through SnCache.checkCardAndMobile, whether the card and the given mobile
     * belong together. The response goes to handleVerifyResult with hasMoreStep true; failures
     * close the progress dialog and show a message.
     */
    private void registerWithMobile(String sn, String mobiles) {
        try {

            Listener<String> listener = new Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        DialogUtil.getInstance().dismissProgressDialog();
                        handleVerifyResult(response, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            };
            ErrorListener errorListener = new ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        DialogUtil.getInstance().dismissProgressDialog();
                        ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
                        String errorMessage = errorMessageHelper.getErrorMessage(getActivityContext(),
                                error);
                        showMessage(errorMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            };

            SnCache.getInstance().checkCardAndMobile(this, sn, mobiles,
                    listener, errorListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The right title button reads the sn field at click time. A number typed or corrected by hand
     * therefore follows the same submitSn path as a scanned one.
     */
    @Override
    public void initRightButton() { // 初始化标题栏右侧按钮
        Button btnRight = (Button) findViewById(R.id.btn_right);
        btnRight.setText(getString(R.string.next));
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitSn(((EditText) findViewById(R.id.sn)).getText()
                        .toString()); // 将编辑的卡号传递给submitSn方法
            }
        });

    }

    /**
     * Posts message 68 to the capture handler after 5000 ms; ScanCaptureActivityHandler decides
     * what that message does. Nothing is posted while no handler exists, for example between
     * onPause and the next camera start.
     */
    private void restartPreviewDelayed() {
        if (captureHandler == null) {
            return;
        }
        captureHandler.sendEmptyMessageDelayed(68, 5000L);
    }

    /**
     * Finds and labels the views and reads two intent extras. back equal to finish sets
     * finishOnBack. Unless comefrom equals huanji, the sn field is pre-filled from any card
     * already in SnCache.
     */
    public final void initView() {
        initBaseViews();
        initRightButton();
        TextView titleTv = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleTv.setText(R.string.registerscantitletip);
        EditText etSn = (EditText) findViewById(R.id.sn);
        TextView tip = (TextView) findViewById(R.id.tip);
        etSn.setHint(R.string.register_scan_inputtip);
        tip.setText(getString(R.string.register_scantip));

        if (getIntent().getExtras() != null
                && StringUtil.getNotNullStr(getIntent().getExtras().getString("back")).equals("finish")) {
            finishOnBack = true;
        }

        if (getIntent().getExtras() == null
                || !StringUtil.getNotNullStr(getIntent().getExtras().getString("comefrom")).equals("huanji")) {
            SNInfo sninfo = SnCache.getInstance().getSnInfo(this); // 自动填充卡号
            if (sninfo != null) {
                etSn.setText(sninfo.getSn());
            }
        }

        // surfaceView and finderView must be assigned here before onResume, which uses surfaceView
        // to open the camera or wait for it.
        surfaceView = (SurfaceView) findViewById(io.vov.vitamio.R.id.surface_view); // 相机视图
        finderView = (FinderView) findViewById(R.id.finder_view); // 扫描场景视图

    }

    /**
     * Stops the inactivity timer for good; onPause only paused it.
     */
    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    /**
     * Card returned by the last successful verifySn in this activity, null until then. The success
     * path of startCardChange reads its type and SN.
     */
    SNInfo snInfo = null;

    /**
     * Tears down in a fixed order. The capture handler quits synchronously and is cleared first,
     * then the timer, the beeper and the camera driver follow. The surface callback is removed
     * only when no surface exists, because a live surface keeps hasSurface true and lets onResume
     * reopen the camera directly.
     */
    @Override
    protected void onPause() {
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        if (highlightEnabled) {
            statusButton.setTextColor(Color.rgb(250, 250, 255));
        }
        beepManager.close();
        cameraManager.closeDriver();
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);

        }

        super.onPause();
    }

    /**
     * Builds a new CameraManager and BeepManager on every resume and clears the handler, so
     * initCamera3 creates a fresh one. If the surface survived the pause, the camera opens now.
     * Otherwise this activity registers as the surface callback and surfaceCreated opens the
     * camera. Exceptions are only printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            LogUtil.d("begin new cameraManger");
            cameraManager = new CameraManager(getApplication());

            beepManager = new BeepManager(this);

            captureHandler = null;

            if (hasSurface) {
                LogUtil.d("surfaceCreated() won't be called，initCamera");
                initCamera3(surfaceView.getHolder());
            } else {
                LogUtil.d("wait for surfaceCreated() to init Camera");
                // call surfaceCreated to init camera
                surfaceView.getHolder().addCallback(this);
                surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
            inactivityTimer.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Current camera manager, replaced on each onResume.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Finder rectangle from computeFramingRect, null before the camera first opened.
     */
    public Rect getFramingRect() {
        return framingRect;
    }


    /**
     * Offers to set the parent mobiles as family numbers. A card type of 1 in SnCache skips the
     * dialog and opens RegisterSuccessActivity directly; any other value builds the dialog.
     */
    private void showBindParentDialog() {
        try {
            int cardType = StringUtil.parseInt(SnCache.getInstance()
                    .getSnInfo(this).getCardType());
            if (cardType == 1) {
                startActivity(new Intent(this, RegisterSuccessActivity.class));
                return;
            }

            DialogUtil d = DialogUtil.getInstance();
            final Dialog dialog = d.showNotitleCustoDialogInWindowCenter(this,
                    R.layout.act_register_bindqinqinghaotip, Gravity.CENTER, 1f);

            TextView showinfo = (TextView) dialog.findViewById(R.id.showinfo);
            AcountInfo2 accountInfo = AccountCache.getInstance()
                    .getAccountInfo(this);
            // Builds HTML in which mobile1 always appears in red, and mobiles 2 and 3 appear only
            // when non-empty, each on its own line. The question tail follows, and Html.fromHtml
            // turns the whole into styled text.
            String old = "是否把家长账号<br/><font color='#ff0000'>"
                    + accountInfo.getParentmobile1() + "</font>";

            if (StringUtil.getNotNullStr(accountInfo.getParentmobile2())
                    .length() > 0) {
                old = old + "<br/><font color='#ff0000'>"
                        + accountInfo.getParentmobile2() + "</font>";
            }
            if (StringUtil.getNotNullStr(accountInfo.getParentmobile3())
                    .length() > 0) {
                old = old + "<br/><font color='#ff0000'>"
                        + accountInfo.getParentmobile3() + "</font>";
            }
            old += "<br/>设置为亲情号";
            showinfo.setText(Html.fromHtml(old));

            View btnOk = dialog.findViewById(R.id.queding);
            // Confirm calls updateFamilyNumbers. Cancel opens the success screen and dismisses the
            // dialog.
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateFamilyNumbers();
                }
            });

            Button btnRegister = (Button) dialog.findViewById(R.id.lijidenglu);

            View btnCancel = dialog.findViewById(R.id.quxiao);
            btnCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ScanActivity.this,
                            RegisterSuccessActivity.class));
                    dialog.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends one family number per non-empty parent mobile, up to three, with the id and remark
     * matching the slot. Filling only slots 1 and 3 therefore sends ids "1" and "3" and no "2".
     * The account's username and the cached SN identify the binding.
     */
    private void updateFamilyNumbers() {
        try {
            AcountInfo2 accountInfo = AccountCache.getInstance()
                    .getAccountInfo(this);
            List<FamilyNumEntity> familyPhones = new ArrayList<FamilyNumEntity>();
            if (StringUtil.getNotNullStr(accountInfo.getParentmobile1())
                    .length() > 0) {
                FamilyNumEntity en = new FamilyNumEntity();
                en.setMobile(accountInfo.getParentmobile1());
                en.setRemark("亲情号1");
                en.setId("1");
                familyPhones.add(en);
            }
            if (StringUtil.getNotNullStr(accountInfo.getParentmobile2())
                    .length() > 0) {
                FamilyNumEntity en = new FamilyNumEntity();
                en.setMobile(accountInfo.getParentmobile2());
                en.setRemark("亲情号2");
                en.setId("2");
                familyPhones.add(en);
            }
            if (StringUtil.getNotNullStr(accountInfo.getParentmobile3())
                    .length() > 0) {
                FamilyNumEntity en = new FamilyNumEntity();
                en.setMobile(accountInfo.getParentmobile3());
                en.setRemark("亲情号3");
                en.setId("3");
                familyPhones.add(en);
            }

            FamilyApi.bindFamilyInfo(this, accountInfo.getUsername(),
                    SnCache.getInstance().getSnInfo(this).getSn(), familyPhones,
                    new Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                // Success is the mere presence of a status key, whatever its
                                // value. It shows a toast, opens RegisterSuccessActivity and
                                // finishes this screen. Without that key nothing happens.
                                JSONObject json = new JSONObject(response);
                                if (json != null && json.has("status")) {
                                    // 修改成功
                                    showToast(R.string.scm_modify_ok);
                                    startActivity(new Intent(ScanActivity.this,
                                            RegisterSuccessActivity.class));
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new ErrorListener() {

                        // Logs the readable error and shows it to the user.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
                            String errorMessage = errorMessageHelper.getErrorMessage(
                                    ScanActivity.this, error);
                            LogUtil.e("getFamilyInfo error: "
                                    + errorMessage);
                            showMessage(errorMessage);

                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Registers an electronic card for the class stored under the preference key regist_class,
     * using the cached card and account. classInfo must be present, since its fields are read
     * while building the request.
     */
    private void submitRegistration() {
        DialogUtil.getInstance().showProgressDialog(this,
                getString(R.string.registersubmitregistertip));

        GradeInfo.ClassInfo classInfo = (GradeInfo.ClassInfo) PreferencesUtils.getObject(getActivityContext(),
                "regist_class");

        Listener<String> listener = new Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    DialogUtil.getInstance().dismissProgressDialog();
                    if (response == null) {
                        return;
                    }
                    JSONObject json = new JSONObject(response);
                    AcountInfo2 accountInfo = AccountCache.getInstance()
                            .getAccountInfo(ScanActivity.this);
                    // The response key decides the branch. teacher_account saves the username and
                    // ends at the success screen. student_account saves it and continues to the
                    // family-number dialog. Anything else shows the server's error message, or a
                    // generic unknown-error text.
                    if (json.has("teacher_account")) { // 教师注册
                        accountInfo.setUsername(json
                                .getString("teacher_account"));
                        AccountCache.getInstance().saveAccountInfo(
                                ScanActivity.this, accountInfo);
                        startActivity(new Intent(ScanActivity.this,
                                RegisterSuccessActivity.class));
                    } else if (json.has("student_account")) { // 学生注册
                        accountInfo.setUsername(json
                                .getString("student_account"));
                        AccountCache.getInstance().saveAccountInfo(
                                ScanActivity.this, accountInfo);

                        showBindParentDialog();
                    } else { // 注册失败
                        String errorContent = getResources().getString(
                                R.string.unknow_error);
                        if (json.has("error")) {
                            JSONObject error = new JSONObject(
                                    json.getString("error"));

                            errorContent = error.getString("message");
                        }
                        showMessage(errorContent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };
        ErrorListener errorListener = new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    DialogUtil.getInstance().dismissProgressDialog();
                    ErrorMessageHelper errorMessageHelper = new ErrorMessageHelper();
                    String errorMessage = errorMessageHelper.getErrorMessage(getActivityContext(),
                            error);
                    showMessage(errorMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        };
        RegisterApi.registerElectronicCard(this,
                SnCache.getInstance().getSnInfo(this), classInfo.schoolId,
                classInfo.gradeCode, classInfo.classCode,
                AccountCache.getInstance().getAccountInfo(this), listener,
                errorListener);

    }

    /**
     * Asks the LBS server to move the account to the cached card's SN. The success path reads the
     * snInfo field, which verifySn sets just before this call in the huanji flow.
     */
    private void startCardChange() {

        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ScanActivity.this,
                        HttpErrorHelper.getErrorMessage(ScanActivity.this, error),
                        Toast.LENGTH_LONG).show();
            }
        };
        Listener<CodeMessage> listener = new Listener<CodeMessage>() {
            @Override
            public void onResponse(final CodeMessage response) {
                // Only code "1" counts as success. Any other code shows the server's message.
                if (response.getCode().equals("1")) {
                    Toast.makeText(ScanActivity.this, response.getMessage(),
                            Toast.LENGTH_LONG).show();
                    final Dialog dialog = DialogUtil
                            .showNotitleCustoDialogInWindowCenter(ScanActivity.this,
                                    R.layout.act_register_huanji_result,
                                    Gravity.CENTER, 1f);

                    TextView showinfo = (TextView) dialog
                            .findViewById(R.id.showinfo);

                    // Updates or creates the local user row for the current user id with the new
                    // card's type and SN, then sets the new SN on LbsApiClient. snInfo's type must
                    // be numeric for Integer.valueOf.
                    PingAnTongUserTable pingAnTongUser = LocalUserStore
                            .getInstance().findUser(
                                    ScanActivity.this,
                                    ProcessUtil.getUser(UxinApplication.getContext())
                                            .getUserId());
                    if (pingAnTongUser == null) {
                        pingAnTongUser = new PingAnTongUserTable();
                    }
                    pingAnTongUser.setCardtype(Integer.valueOf(snInfo.getType()));
                    pingAnTongUser.setCardid(snInfo.getSn());
                    DatabaseHelper.getInstance(ScanActivity.this)
                            .insertOrUpdate(
                                    PingAnTongUserTable.class,
                                    pingAnTongUser);

                    LbsApiClient.getInstance()
                            .setCardId(snInfo.getSn());

                    showinfo.setText(R.string.registerchangecardsn_succ_tip);
                    dialog.findViewById(R.id.lijidenglu).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // Closes the dialog. With finishOnBack set, it finishes this
                                    // screen. Otherwise it opens a location screen chosen by the
                                    // cached student card type: 2 opens GDLbsActivity and 5 opens
                                    // AGDLbsActivity. Any other value, or no cached student (type
                                    // stays 0), opens nothing.
                                    dialog.dismiss();
                                    if (finishOnBack) {
                                        finish();
                                        return;
                                    }

                                    StudentInfo studentInfo = CacheManager
                                            .getStuInfo();
                                    int type = 0;
                                    if (studentInfo != null) {
                                        type = Integer
                                                .valueOf(studentInfo.cardType);
                                    }

                                    Intent intent = new Intent();
                                    switch (type) {
                                        case 2:

                                            intent.setClass(
                                                    ScanActivity.this,
                                                    GDLbsActivity.class);
                                            startActivity(intent);
                                            break;
                                        case 5:
                                            intent.setClass(
                                                    ScanActivity.this,
                                                    AGDLbsActivity.class);
                                            startActivity(intent);

                                            break;
                                    }
                                }
                            });
                } else {
                    Toast.makeText(ScanActivity.this, response.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        // The SN comes from SnCache, which verifySn filled just before this call.
        String sn = SnCache.getInstance().getSnInfo(this).getSn();
        LbsApiClient.getInstance().replaceCard(this, sn,
                listener, errorListener);

    }
}
