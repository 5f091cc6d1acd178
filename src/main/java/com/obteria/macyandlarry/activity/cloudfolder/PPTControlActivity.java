/*
 * Remote-controls a slide presentation running on a PC: the user picks a file, asks the server to
 * open it, then turns pages by tapping, swiping or choosing a thumbnail. Each page command goes
 * through sendPptControl to UPNPManagerUtil with one-based page numbers. Server replies arrive on
 * the main thread through EventBus in onEventMainThread, which fills pagePaths and pageCount,
 * switches the view and starts the presentation. viewMode, pptMode and currentPage are shared by
 * the touch handlers, the event handler and the back handling. A 15-second timer in connectServer
 * posts to handler, which offers a retry dialog when no device is found.
 */
package com.obteria.macyandlarry.activity.cloudfolder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.adapter.ThumbnailAdapter;
import com.obteria.macyandlarry.config.AppConstants;
import com.obteria.macyandlarry.entity.DeviceEntity;
import com.obteria.macyandlarry.entity.PCEventEntity;
import com.obteria.macyandlarry.entity.PPTControlRet;
import com.obteria.macyandlarry.util.FileUtil;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.NetState;
import com.obteria.macyandlarry.util.UPNPManagerUtil;
import com.obteria.macyandlarry.util.WifiHostBiz;
import com.obteria.macyandlarry.widget.MyHorizontalScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PPT遥控控制界面
 *
 */
public class PPTControlActivity extends BaseActivity implements View.OnClickListener, ViewSwitcher.ViewFactory {
    private static final String TAG = "PPTControlActivity";
    /**
     * Action codes passed as the first argument of pptControl. Only ACTION_GOTO_PAGE gets a local
     * range check in sendPptControl; next and previous are always forwarded.
     */
    private final static int ACTION_GOTO_PAGE = 1; // 命令行跳转到指定页
    private final static int ACTION_NEXT_PAGE = 2; // 下一页
    private final static int ACTION_PREVIOUS_PAGE = 3; // 上一页
    /**
     * Used twice: as the minimum horizontal fling distance in pixels, and as the half-width of the
     * central tap zone in onTouchEvent.
     */
    private final static int SWIPE_THRESHOLD = 50; // 滑动距离阈值
    /**
     * A touch counts as a tap only if it moves less than this many pixels on both axes between
     * down and up.
     */
    private final static int TAP_SLOP = 20; // 判定为单击操作最大滑动距离
    private final static int EDGE_MARGIN = 50;
    /**
     * Local pages are zero-based, so this is the first page.
     */
    private final static int INITIAL_INDEX = 0;
    /**
     * Key under which the file chooser returns the selected path in onActivityResult.
     */
    public final static String EXTRA_FILE_CHOOSER = "file_chooser";
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions thumbOptions;
    private Button selectButton, exitButton; // 选择文件按钮，退出PPT放映模式按钮
    private ImageView playView; // 开始播放按钮
    private ThumbnailAdapter thumbAdapter; // 缩略图Adapter
    private GestureDetector gestureDetector; //手势识别器
    private Intent fileChooserIntent; // 用于打开文件选择器
    private RelativeLayout noThumbLayout, thumbLayout, controllerLayout, fileChooserLayout; //未加载缩略图、缩略图浏览、手势控制、文件选择view
    private TextView pptNameView; //显示当前选择的PPT名称
    private ImageSwitcher contentSwitcher; // 放映内容
    private MyHorizontalScrollView thumbScroll; // 缩略图
    /**
     * Only screenWidth is read after onCreate, to split taps into left, middle and right zones.
     */
    private int screenWidth, screenHeight; // 屏幕宽度、高度
    // 接收服务端返回的PPT页面地址列表
    private List<String> pagePaths = new ArrayList<>();
    /**
     * Zero-based. It is sent to the server as currentPage + 1.
     */
    private int currentPage = INITIAL_INDEX; //当前页
    /**
     * Comes from the size of the server list (code 0) or from the server's count (code 10). It
     * bounds showPage and the goto range check.
     */
    private int pageCount = 0; // PPT总页数
    /**
     * When empty, the play button sends command 5 with an empty path instead of command 0 with
     * this path.
     */
    private String pptPath = ""; // PPT在手机上的路径
    /**
     * sendPptControl drops all page commands while this is false. startPresentation sets it and
     * stopPresentation clears it.
     */
    private boolean pptMode = false; // 是否处于PPT模式
    private int viewMode = 0;  //当前显示视图的模式：0-文件打开器；1-未加载缩略图；2-缩略图浏览
    private WifiHostBiz wifiHost;
    /**
     * Created only when connectServer finds no device. It is cancelled when a server is found or
     * when the activity is destroyed.
     */
    private Timer connectTimer; // 连接超时定时器
    /*
     * 手势监听
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isHandled = false;
            LogUtil.i("e1.x:" + e1.getX() + "|e1.y:" + e1.getY() + "\n" + "e2.x:" + e2.getX() + "|e2.y"
                    + e2.getY() + "\n" + "velocityX:" + velocityX + "|velocityY:" + velocityY);
            // A leftward swipe asks for the next page. For example, a fling from x=400 to x=320 is
            // 80 px, which is over 50, so it goes next. A fling with zero horizontal velocity is
            // ignored.
            if (e1.getX() - e2.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > 0) {
                isHandled = false;
                sendPptControl(ACTION_NEXT_PAGE, currentPage);
            } else if (e2.getX() - e1.getX() > SWIPE_THRESHOLD && Math.abs(velocityX) > 0) {
                isHandled = false;
                // A rightward swipe of more than 50 px asks for the previous page. The local page
                // changes only when the server reports the new page (event type 4).
                sendPptControl(ACTION_PREVIOUS_PAGE, currentPage);
            }

            // Both branches leave this false.
            return isHandled;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    };

    /*
     * 在本地显示指定页 index 显示的页 updateThumb 是否向服务器发送跳转到该页的命令
     */
    private void showPage(int index, View parentView, boolean updateThumb) {
        // The goto command is sent before the local bounds check. For out-of-range indices,
        // sendPptControl shows a toast instead of sending anything.
        if (updateThumb) {
            sendPptControl(ACTION_GOTO_PAGE, index);// 远程命令：跳转到指定页
        }

        // Valid indices are 0 to pageCount-1. With pageCount 10, index 10 is only logged and
        // currentPage keeps its old value.
        if (pageCount > index && index >= 0) {
            /*
             * 当前是缩略图浏览模式时，则需要对页码和缩略图同步处理
             */
            if (viewMode == 2) {
                // Only thumbnail clicks pass a view, which is then highlighted. Calls from
                // startPresentation and from server page events pass null.
                if (parentView != null) {
                    parentView.setBackgroundColor(Color.parseColor("#AAe0793b"));
                    TextView textView = (TextView) parentView.findViewById(R.id.tv_num);
                    textView.setEnabled(true);
                }

                // Loads the page image into the switcher's currently shown child rather than
                // switching children.
                imageLoader.displayImage(pagePaths.get(index),
                        (ImageView) contentSwitcher.getCurrentView(), thumbOptions);
            }
            // Also updated in view mode 1, so taps and swipes there still send the right page even
            // though nothing is drawn.
            currentPage = index;
        } else {
            Log.e(TAG, "index error!->" + index);
        }
    }

    /*
     * 发送页面操作指令到服务器端 action 页面操作命令（跳转到指定页面、上一页、下一页） index 目标页
     */
    private void sendPptControl(final int action, final int index) {
        // 先判断当前是否处于播放模式
        if (pptMode) {
            // Set when the goto target is out of range, so the command is not sent. For example,
            // with pageCount 5, index 5 shows "已到最后".
            boolean isHandle = false;
            // 如果是远程跳转到指定页
            if (action == ACTION_GOTO_PAGE) {
                String errmsg = "";
                if (index < 0) {
                    errmsg = "已到首页";
                    isHandle = true;
                    showToast(errmsg);
                } else if (index > pageCount - 1) {
                    errmsg = "已到最后";
                    isHandle = true;
                    showToast(errmsg);
                }
            }

            // 如果当前浏览的页既不小于0，也不大于最大页，交由服务器处理
            if (!isHandle) {
                // The server counts pages from 1. currentPage 0 is sent as 1, matching the minus
                // one applied to event type 4. For next and previous, index is the current page,
                // not the target.
                UPNPManagerUtil.getIntance().pptControl(action, index + 1, pptPath);
            }
        } else {
            Log.e(TAG, "not ppt mode.");
        }
    }

    // 初始化视图
    private void initViews() {
        // 标题栏
        ((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText("PPT控制");
        // The title bar back button follows the same rules as the hardware back key in onKeyDown.
        findViewById(R.id.image_btn_left).setVisibility(View.VISIBLE);
        findViewById(R.id.image_btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewMode == 0) { //只有在文件浏览状态，才退出ppt控制界面
                    closeActivity();
                } else if (viewMode == 1 || viewMode == 2) {
                    // The view switches back to file selection first, then stopPresentation clears
                    // pptMode and sends command 4 with the current path.
                    switchViewMode(0);
                    stopPresentation();
                }
            }
        });

        // 控制布局
        controllerLayout = (RelativeLayout) findViewById(R.id.rl_pptcontroller);
        controllerLayout.setBackgroundResource(com.valrivel.common.R.color.white);
        fileChooserLayout = (RelativeLayout) findViewById(R.id.rl_ppt_filechooser);
        selectButton = (Button) findViewById(R.id.btn_ppt_select);
        selectButton.setOnClickListener(this);
        playView = (ImageView) findViewById(R.id.iv_ppt_play);
        playView.setOnClickListener(this);
        pptNameView = (TextView) findViewById(R.id.tv_ppt_name);
        fileChooserIntent = new Intent(PPTControlActivity.this, FileChooserActivity.class);
        // Tells the file chooser which directory to open first.
        fileChooserIntent.putExtra("path", AppConstants.EXTERNAL_STORAGE_ROOT + "/unxin/resources/");

        // 放映布局
        noThumbLayout = (RelativeLayout) findViewById(R.id.rl_ppt_nothumb);
        exitButton = (Button) findViewById(R.id.btn_ppt_exit);
        exitButton.setOnClickListener(this);
        thumbLayout = (RelativeLayout) findViewById(R.id.rl_ppt_thumb);
        contentSwitcher = (ImageSwitcher) findViewById(R.id.iv_ppt_content);
        // setFactory makes the switcher create its children through makeView, so getCurrentView in
        // showPage returns an ImageView. It must run before any page is shown.
        contentSwitcher.setFactory(this);
        contentSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        contentSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        // Fed from onTouchEvent, so swipes anywhere on the activity reach gestureListener.
        gestureDetector = new GestureDetector(this, gestureListener);

        // 底部滚动列表
        thumbScroll = (MyHorizontalScrollView) findViewById(R.id.id_horizontalScrollView);
        // Holds the initial list object, which is later emptied by the play button or replaced
        // through setData.
        thumbAdapter = new ThumbnailAdapter(PPTControlActivity.this, pagePaths);
        thumbScroll.setCurrentImageChangeListener(new MyHorizontalScrollView.OnCurrentImageChangeListener() {
            @Override
            public void onCurrentImageChanged(int viewIndex, View viewIndicator) {

            }

        });
        // 点击时，向服务器发送页面跳转命令
        thumbScroll.setOnItemClickListener(new MyHorizontalScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // pos is zero-based. Passing true sends a goto command to the server and also
                // highlights the clicked view.
                showPage(pos, view, true);
            }
        });

        // The adapter starts centred on the first item.
        thumbScroll.setAdapter(thumbAdapter, INITIAL_INDEX);
        /**
         * 事件总线注册
         */
        de.greenrobot.event.EventBus.getDefault().register(PPTControlActivity.this);
    }

    // 开始演示，加载缩略图，默认显示第1页
    private void startPresentation() {
        // 修改背景
        controllerLayout.setBackgroundResource(R.color.ppt_bg_default);
        // Must be set before showPage so that later page commands are not dropped.
        pptMode = true;
        // Only mode 2 has page images. Clearing both image caches makes thumbnails load again
        // instead of reusing cached images.
        if (viewMode == 2) {
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            thumbAdapter.setData(pagePaths);
            // 切换数据并居中显示第1个
            thumbScroll.setAdapter(thumbAdapter, INITIAL_INDEX);
        }
        // Passing false updates only the local view and sends no goto command.
        showPage(INITIAL_INDEX, null, false);
    }

    // 结束演示
    private void stopPresentation() {
        // 恢复背景
        controllerLayout.setBackgroundResource(com.valrivel.common.R.color.white);
        // Clearing pptMode stops tap and swipe commands. Command 4 is sent with page 0 and the
        // current path, whatever the connection state.
        pptMode = false;
        UPNPManagerUtil.getIntance().pptControl(4, INITIAL_INDEX, pptPath);
    }

    // 切换视图模式
    private void switchViewMode(int viewModeTemp) {
        // Values other than 0, 1 and 2 are stored but change no visibility.
        viewMode = viewModeTemp;
        switch (viewMode) {
            case 0: // 文件选择视图
                noThumbLayout.setVisibility(View.GONE);
                thumbLayout.setVisibility(View.GONE);
                fileChooserLayout.setVisibility(View.VISIBLE);
                break;
            case 1: // 未加载缩略图视图
                fileChooserLayout.setVisibility(View.GONE);
                thumbLayout.setVisibility(View.GONE);
                noThumbLayout.setVisibility(View.VISIBLE);
                break;
            case 2: // 缩略图浏览视图
                fileChooserLayout.setVisibility(View.GONE);
                noThumbLayout.setVisibility(View.GONE);
                thumbLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void closeActivity() {
        finish();
    }

    /**
     * Shows the error text for type, stops UPNPManagerUtil, then finishes the activity.
     */
    private synchronized void handleDisconnect(int type) {
        // getErrorByType maps the type to a string resource id.
        String error = getResources().getString(UPNPManagerUtil.getErrorByType(type));
        LogUtil.e("server disconnect reason: " + error);
        showToast(error);
        UPNPManagerUtil.getIntance().stop();
        closeActivity();
    }

    /**
     * Returns true only when it started a new connection attempt. The callers shown ignore the
     * result.
     */
    private boolean connectServer() {
        boolean change = false;
        if (!UPNPManagerUtil.getIntance().isConnected()) {
            // The return value reports whether a device was already available. If it was not, the
            // timer below waits for a server-found event.
            boolean hasDevice = UPNPManagerUtil.getIntance().initConnect(context);
            dismissProgressDialog();
            dismissAlertDialog();
            if (!hasDevice) {
                //显示搜索设备对话框
                showAlertDialog("提示", "正在查找设备...", null).setCancelable(false);
                connectTimer = new Timer();
                // The task runs on the timer's thread, so after 15000 ms it stops the search and
                // posts message 0 to handler, which shows the retry dialog on the main thread.
                connectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UPNPManagerUtil.getIntance().stop();
                        handler.sendEmptyMessage(0);
                    }
                }, 15000);
            }
            change = true;
        }
        return change;
    }

    @Override
    protected void onWifiApStateChanged(int state) {
        // Closes the screen only when the reported state is 0 and the hotspot is also confirmed
        // off.
        if (state == 0) {
            if (!wifiHost.isWifiApEnabled()) {
                handleDisconnect(0);
            }
        }
    }

    @Override
    protected void onNetworkStateChanged(boolean isConnected) {
        // Closes the screen only if the loss of connectivity also means Wi-Fi is down.
        if (!isConnected) {
            if (!NetState.getInstance().isWifiConnected(context)) {
                handleDisconnect(0);
            }
        }
    }

    @Override
    public View makeView() {
        // Called by the ImageSwitcher for each of its children. Each child is a full-size, black,
        // fit-centre image view.
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult#requestCode:" + requestCode + "#resultCode:" + resultCode);
        // A cancelled result shows the "no file" toast, whatever the request code.
        if (resultCode == RESULT_CANCELED) {
            showToast(R.string.open_file_none);
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 1 matches startActivityForResult in onClick.
                case 1:
                    File file;
                    String pptPathTemp = data.getStringExtra(EXTRA_FILE_CHOOSER);
                    Log.v(TAG, "onActivityResult # pptPath : " + pptPathTemp);
                    if (pptPathTemp != null) {
                        showToast("已选择 : " + FileUtil.getFileName(pptPathTemp));
                        file = new File(pptPathTemp);
                        // The absolute path is kept for the play command and for every later page
                        // command.
                        pptPath = file.getAbsolutePath();
                        pptNameView.setText(file.getName());
                    } else {
                        showToast(R.string.open_file_failed);
                    }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ppt_select:  //弹出文件选择框
                // The chooser opens only while external storage is mounted.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    startActivityForResult(fileChooserIntent, 1);
                } else {
                    showToast(R.string.sdcard_unmonted_hint);
                }
                break;
            case R.id.iv_ppt_play://发送pptPath
                // Empties the list the adapter currently holds. The server reply then replaces
                // pagePaths with a new list.
                if (pagePaths != null) {
                    pagePaths.clear();
                }

                // With a path, command 0 is sent with page 1. Without one, command 5 is sent with
                // an empty path.
                if (pptPath != null && !pptPath.isEmpty()) {
                    //选择PPT，并播放
                    UPNPManagerUtil.getIntance().pptControl(0, 1, pptPath);
                } else {
                    //播放当前PPT
                    UPNPManagerUtil.getIntance().pptControl(5, 1, "");
                }
                // The "opening file" dialog is dismissed when the type 0 reply arrives in
                // onEventMainThread.
                showAlertDialog("提示", "正在打开文件...", null);
                break;
            case R.id.btn_ppt_exit://结束放映
                switchViewMode(0);
                stopPresentation();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ppt_control);
        context = this;
        // The screen width is read once here and used for the tap zones.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        imageLoader = ImageLoader.getInstance();
        thumbOptions = ImgOptionBuilder.getThumbImgOptions();
        // initViews registers with EventBus before the Wi-Fi check, so an early exit still goes
        // through the unregister in onDestroy.
        initViews();
        wifiHost = new WifiHostBiz(context);
        // Stays open only if Wi-Fi is connected or the hotspot is on.
        if (!NetState.getInstance().isWifiConnected(context) && !wifiHost.isWifiApEnabled()) {
            showToast("请检查WIFI是否打开！");
            closeActivity();
            return;
        }
        connectServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending 15-second timeout so it does not post to a finished activity.
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        if (handler != null) {
            // Drops a retry message that has already been posted.
            handler.removeMessages(0);
        }
        /**
         * 事件总线反注册
         */
        de.greenrobot.event.EventBus.getDefault().unregister(PPTControlActivity.this);
    }

    /*
     * 事件总线回调，处理PC端返回的事件
     *
     * @param event
     */
    public void onEventMainThread(Object event) {
        String errormsg = "";
        // Events that are not PCEventEntity are ignored.
        if (null == event) {
            return;
        }
        if (event instanceof PCEventEntity) {
            PCEventEntity ev = (PCEventEntity) event;
            switch (ev.getType()) {
                case 0: // 打开PPT的返回
                    dismissAlertDialog();
                    PPTControlRet pptControlRet = (PPTControlRet) ev.getData();
                    LogUtil.i("open ppt ret: " + pptControlRet.getCode());
                    if (pptControlRet.getCode() == 0) {//播放的文件存在
                        // Replaces the list reference. startPresentation then passes this list to
                        // the adapter.
                        pagePaths = pptControlRet.getData();
                        // With code 0, the page count equals the number of image paths.
                        pageCount = pagePaths.size();
                        switchViewMode(2);
                        startPresentation();
                    } else if (pptControlRet.getCode() == 10) {//播放的文件存在，但无缩略图
                        pageCount = pptControlRet.getCount();
                        switchViewMode(1);
                        startPresentation();
                    } else if (pptControlRet.getCode() == 1001) {//未连接PC端
                        // Marks the connection as lost before closing the screen.
                        UPNPManagerUtil.getIntance().setConnected(false);
                        errormsg = "打开失败：服务器未连接!";
                        showToast(errormsg);
                        closeActivity();
                    } else {
                        // Any other code keeps the screen open on its current view.
                        showToast(R.string.ppt_errorinfo_nofile);
                    }
                    break;
                case 2: // 发现服务器
                    dismissProgressDialog();
                    dismissAlertDialog();
                    // The search succeeded, so the 15-second timeout must not fire.
                    if (connectTimer != null) {
                        connectTimer.cancel();
                    }
                    //如果已经连接上PC
                    if (UPNPManagerUtil.getIntance().isConnected()) {
                        return;
                    }
                    DeviceEntity downloadDeviceEntity = (DeviceEntity) ev.getData();
                    LogUtil.i("found server: " + downloadDeviceEntity.uuid);
                    UPNPManagerUtil.getIntance().selectServer(context, null);
                    break;
                case 3: // 服务器被移除
                    String removeUUID = (String) ev.getData();
                    // Acts only if the removed device is the connected one.
                    if (removeUUID.equals(UPNPManagerUtil.getIntance().getConnectedUUID())) {
                        UPNPManagerUtil.getIntance().setConnected(false);
                        List<DeviceEntity> devices = UPNPManagerUtil.getIntance().getDevicetList();
                        // With no devices left, the session ends. Otherwise the user picks another
                        // server.
                        if (devices == null || devices.size() == 0) {
                            handleDisconnect(1);
                        } else {
                            UPNPManagerUtil.getIntance().showServerList(context, devices);
                        }
                    }
                    break;
                case 4: // 当前页变化
                    // The server sends a one-based page number, so "3" becomes index 2. This local
                    // variable hides the field; the field changes only inside showPage, and only
                    // when the index is in range.
                    int currentPage = Integer.valueOf(ev.getData().toString()) - 1;
                    showPage(currentPage, null, false);
                    break;
                case 5: // 连接结果
                    // Code 0 means success. Any other code closes the screen with the server's
                    // message.
                    if (ev.getCode() == 0) {
                        showToast("连接成功！");
                        UPNPManagerUtil.getIntance().setConnected(true);
                    } else {
                        UPNPManagerUtil.getIntance().setConnected(false);
                        errormsg = ev.getMessage();
                        showToast(errormsg);
                        closeActivity();
                    }
                    break;
                case 8: // 与服务器断开
                    handleDisconnect(1);
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means a held key acts only once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (viewMode == 0) { //只有在文件浏览状态，才退出ppt控制界面
                closeActivity();
            } else if (viewMode == 1 || viewMode == 2) {
                switchViewMode(0);
                stopPresentation();
            }
            // The key is consumed, so the default back behaviour never runs for the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing the dialogs here keeps them from outliving the paused window.
        dismissAlertDialog();
        dismissProgressDialog();
    }

    /**
     * The touch-down point, compared with the lift point to tell a tap from a slide.
     */
    private float downX = 0;
    private float downY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 获取触点坐标
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_UP:
                // While the thumbnails are showing in mode 2, any lift just hides them. It returns
                // false without reaching the gesture detector, so that touch turns no page.
                if (viewMode == 2 && thumbScroll.isShown()) {
                    //当前为缩略图浏览模式，且缩略图已显示
                	/*
                	 * 手指在滑动缩略图列表时，会触发itemClick事件，因此在这里提前拦截
                	 */
                    thumbScroll.setVisibility(View.GONE);
                    exitButton.setVisibility(View.GONE);
                    return false; // 返回等待下一步选择（上翻、下翻、缩略图）
                }

                // For example, with a 1080 px width, half is 540: a tap at x > 590 goes to the
                // next page, x < 490 goes to the previous page, and 490 to 590 is the middle zone.
                if (Math.abs(x - downX) < TAP_SLOP && Math.abs(y - downY) < TAP_SLOP) {
                    if (x > (screenWidth / 2 + SWIPE_THRESHOLD)) {
                        // 点击屏幕右侧，进入下一页
                        sendPptControl(ACTION_NEXT_PAGE, currentPage);
                    } else if (x < (screenWidth / 2 - SWIPE_THRESHOLD)) {
                        // 点击屏幕左侧，进入上一页
                        sendPptControl(ACTION_PREVIOUS_PAGE, currentPage);
                    } else {
                        // The middle zone acts only in mode 2.
                        if (viewMode == 2) {
                            // 显示缩略图，如果滚动到的缩略图还没有显示出来，就让其居中显示
                            if (thumbScroll.isShown()) {
                                thumbScroll.setVisibility(View.GONE);
                                exitButton.setVisibility(View.GONE);
                            } else {
                                // Shows the thumbnails and the exit button.
                                thumbScroll.setVisibility(View.VISIBLE);
                                exitButton.setVisibility(View.VISIBLE);
                                // If the strip does not hold the current page's item, the adapter
                                // is set again centred on currentPage; otherwise the strip scrolls
                                // to it.
                                if (!thumbScroll.hasItem(currentPage)) {
                                    thumbScroll.setAdapter(thumbAdapter, currentPage);
                                } else {
                                    thumbScroll.scrollToItem(currentPage);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Every touch that does not return early also goes to the gesture detector, so swipes are
        // seen.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Created as a field of the activity, so messages from the timer thread are handled on the
     * main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 comes only from the connection timer.
            if (msg.what == 0) {
                dismissAlertDialog();
                dismissProgressDialog();
                showAlertDialog("警告", "无法连接教学机，请检查教学机是否开启!是否重试？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retrying calls connectServer again, which may start a new
                                // 15-second timer.
                                connectServer();
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Declining the retry closes the screen.
                                closeActivity();
                            }
                        }, null);
            }
            super.handleMessage(msg);
        }
    };
}
