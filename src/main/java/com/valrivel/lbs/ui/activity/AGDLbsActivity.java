/*
 * Shows on an AMap map the latest reported location of a selected student card, together with the
 * phone's own position. On each resume it picks a student from the locally stored users, and
 * selectUser requests that card's latest fix. The response listener, if the same student is still
 * selected, replaces the marker through showLocation. Tapping the marker shows a bubble that
 * getInfoWindow and renderInfoWindow build from the shared selectedUser and selectedLocation
 * fields. The map drives phone tracking through the LocationSource callbacks activate and
 * deactivate, and the MapView lifecycle calls are forwarded from the matching activity callbacks.
 */
package com.valrivel.lbs.ui.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.store.CardInfoStore;
import com.valrivel.lbs.support.store.LocalUserStore;
import com.valrivel.lbs.support.http.ApiRequest;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.lbs.ui.adapter.AgdMemberAdapter;
import com.valrivel.lbs.ui.wiget.PeiQiBottomBar;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as its own map listener, info-window adapter and location source, which is why
 * setMapListeners and enableMyLocation pass this to the map.
 */
public class AGDLbsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        AMapLocationListener, AMap.InfoWindowAdapter,
        AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, LocationSource {
    private static final String TAG = AGDLbsActivity.class.getName();

    /**
     * Obtained from mapView in onCreate; all markers, camera moves and my-location settings go
     * through it.
     */
    private AMap aMap;
    private Context context;
    private TextView titleView;
    private ImageButton notifyButton;
    private ImageView elecIcon;
    private MapView mapView;
    private UiSettings uiSettings;
    /**
     * The student marker currently on the map, which removeMarker takes off before a new one is
     * added.
     */
    private Marker marker;
    private LatLng latLng;
    private LinearLayout membersLayout;

    //定位组件
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    //地图定位监听
    private LocationSource.OnLocationChangedListener locationListener = null;
    // 首次定位标志
    private boolean firstLocation = true;

    /**
     * 用于显示学生信息
     */
    private FrameLayout memberViewContainer;

    private AgdMemberAdapter memberAdapter;
    /**
     * Set by selectUser and read by the bubble, the dial button and the notify button; the
     * response listener compares it by identity to drop replies for a student no longer selected.
     */
    private PingAnTongUserTable selectedUser;
    /**
     * Last fix passed to showLocation; renderInfoWindow reads battery voltage, source type and
     * time from it, so the bubble relies on a fix having arrived.
     */
    private LocInfoBean selectedLocation;

    /**
     * Registered in onCreate for the MODIFYPIC action and unregistered in onDestroy; each
     * broadcast switches the notify button to alert_ico2 until a tap sets it back to alert_ico1.
     */
    private BroadcastReceiver modifyPicReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            notifyButton.setBackgroundResource(R.drawable.alert_ico2);
        }
    };


    // 电量图标的电压分界值
    private static final double ELEC_LOW = 3.40;
    private static final double ELEC_MID_LOW = 3.45;
    private static final double ELEC_MID = 3.50;
    private static final double ELEC_MID_HIGH = 3.60;
    private static final double ELEC_HIGH = 3.70;
    private static final double ELEC_MAX = 3.90;


    /**
     * Static, so it outlives this activity instance and is shared by every instance of it.
     */
    private static Toast locationToast;


    /**
     * 定位错误
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // After showing the network error text, it turns on the my-location layer through
            // enableMyLocation, which makes the map call activate and start the phone location
            // client.
            Toast.makeText(AGDLbsActivity.this, HttpErrorHelper.getErrorMessage(AGDLbsActivity.this, error), Toast.LENGTH_LONG).show();
            Log.e(TAG, "locationErrorListener>>>" + errorListener);
            enableMyLocation();
        }
    };

    private LocalProcessor<LocInfoBean> localProcessor = new LocalProcessor<LocInfoBean>() {
        public void saveLocInfo(Context context, LocInfoBean data) {

        }

        @Override
        public void save2Local(Context context, LocInfoBean data) {
            saveLocInfo(context, data);
        }
    };

    /**
     * The request returned by the latest getLatestLocInfo call; the response listener reads its
     * tag and treats null as nothing to show.
     */
    ApiRequest<LocInfoBean> locationRequest = null;

    private View.OnClickListener notifyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_meg_notify:

                    notifyButton.setBackgroundResource(R.drawable.alert_ico1);

                    // Opens the message screen with selectedUser as the student extra, which is
                    // still null if no student has been selected yet.
                    Intent intent = new Intent();

                    intent.setClass(context, MessageNotifyActivity.class);

                    intent.putExtra("student", selectedUser);
                    startActivity(intent);
                    break;

                default:
                    Log.e(TAG, "not support: " + v);
                    break;
            }
        }
    };
    /**
     * One options object reused for every marker; showLocation overwrites only its icon and
     * position before each addMarker.
     */
    private MarkerOptions markerOptions = new MarkerOptions();

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lbs_new);
        mapView = (MapView) findViewById(R.id.mapView);
        // The MapView has to receive onCreate before getMap is called and the map is configured.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        setMapListeners();
        // Starts at zoom level 16, the same level showLocation and onLocationChanged reset to
        // after moving the camera.
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        // Must be set before any click, because notifyClickListener builds its intent with it.
        context = this;
        initViews();
        handleIntentExtras();
        // A registration failure is only printed, and the activity carries on without the badge
        // update.
        try {
            registerReceiver(modifyPicReceiver, new IntentFilter("com.obteria.macyandlarry.activity.MODIFYPIC"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        unregisterReceiver(modifyPicReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops phone tracking while the screen is hidden; onResume restarts the same client if
        // activate has created one.
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    /**
     * Ascending boundaries compared against a latitude multiplied by one million; findLatitudeBand
     * returns the index of the interval a value falls in.
     */
    private int[] latitudeBands = {3684800, 3688600, 3691700, 3694800, 3697900, 3701000, 3703400, 3706500, 3709000, 3710300, 3712100, 3714000, 3715200, 3716500, 3717700, 3719600, 3720800, 3722000, 3723900, 3725800, 3727600, 3730100, 3732000, 3734400, 3736900, 3739400, 3741900, 3744400, 3748100, 3750600, 3754300, 3757400, 3760500, 3764200, 3767900, 3771700, 3776000, 3780300, 3784700, 3790300, 3795800, 3801400, 3807600, 3814400, 3821300, 3828700, 3836800, 3844200, 3851600, 3858500, 3865300, 3872700, 3880200, 3887000, 3893900, 3900000, 3906800, 3913600, 3921100, 3928500, 3935300, 3942200, 3949600, 3957000, 3965700, 3974400, 3983100, 3991800, 4001100, 4009100, 4017800, 4026500, 4034200, 4045100, 4054400, 4064300, 4074200, 4085400, 4097200, 4109000, 4124500};

    private int findLatitudeBand(double latitude) {
        // Truncates latitude times 1e6 to an int, then looks for i with latitudeBands[i] <= value
        // < latitudeBands[i+1]; a scaled value of 3690000 lies in [3688600, 3691700) and gives 1.
        // A value below the first bound, or at or above the last, gives -1.
        int l = (int) (latitude * 1e6);
        int ret = -1;
        for (int i = 0; i < latitudeBands.length - 1; i++) {
            if (l >= latitudeBands[i] && l < latitudeBands[i + 1]) {
                ret = i;
                break;
            }
        }
        return ret;
    }


    /**
     * 填充定位气泡信息
     */
    private void renderInfoWindow(Marker marker, View vv) {
        // Called from getInfoWindow for the student marker; needs selectedUser and
        // selectedLocation, which selectUser and showLocation set before the marker is added.
        TextView nameText = (TextView) vv.findViewById(R.id.home_bubble_member_name);
        nameText.setText(selectedUser.getCardname());

        /**
         *电池电量
         */

        double elec = selectedLocation.getElec();
        elecIcon = (ImageView) vv.findViewById(R.id.home_bubble_elec);


        // Voltage steps: below 3.45 shows elec, [3.45, 3.50) shows elec1, [3.50, 3.60) elec2,
        // [3.60, 3.70) elec3, and 3.70 or more elec4; for example 3.55 V reaches the third branch
        // and shows elec2.
        if (elec < ELEC_LOW || (elec >= ELEC_LOW && elec < ELEC_MID_LOW)) {

            elecIcon.setImageResource(R.drawable.elec);
        }
        else if (elec >= ELEC_MID_LOW && elec < ELEC_MID) {

            elecIcon.setImageResource(R.drawable.elec1);
        } else if (elec >= ELEC_MID && elec < ELEC_MID_HIGH) {

            elecIcon.setImageResource(R.drawable.elec2);
        }
        else if (elec >= ELEC_MID_HIGH && elec < ELEC_HIGH) {

            elecIcon.setImageResource(R.drawable.elec3);
        } else {

            elecIcon.setImageResource(R.drawable.elec4);
        }

        /**
         * 定位类型
         */
        TextView loctypeText = (TextView) vv.findViewById(R.id.loctype);
        // Source codes 1, 0 and 2 map to the GPS, base-station and Wifi labels; any other value
        // leaves the text as inflated from the layout.
        if (selectedLocation.getDataType() == 1) {

            loctypeText.setText("定位：GPS");
        } else if (selectedLocation.getDataType() == 0) {

            loctypeText.setText("定位：基站");
        } else if (selectedLocation.getDataType() == 2) {

            loctypeText.setText("定位：Wifi");
        }


        TextView timeText = (TextView) vv.findViewById(R.id.home_bubble_update_time);
        timeText.setText(selectedLocation.getTime());

        Button infowindow_callbtn = (Button) vv.findViewById(R.id.infowindow_callbtn);

        // The dial button is wired on every render because each bubble is a freshly inflated view.
        infowindow_callbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialStudent();
            }
        });
        Log.d("tag", selectedUser.getCardname() + "," + selectedLocation.getTime() + "," + selectedLocation.getElec());
    }

    /**
     * 显示定位信息
     */
    private void showLocation(String urlTag, LocInfoBean data, boolean first) {

        selectedLocation = data;
        Log.d("info", "info>>>>lat:" + selectedLocation.getLat() + "lon:" + selectedLocation.getLon() + ",time:" + selectedLocation.getTime() + ",dateType:" + selectedLocation.getDataType() + ",elec:" + selectedLocation.getElec());
        latLng = new LatLng(data.getLat(), data.getLon());
        Log.d(TAG, "gps_p:>>>>>>>>>>" + latLng);
        // Only fixes of type 1 (GPS) are run through CoordinateConverter from GPS coordinates into
        // the map's system; base-station and Wifi fixes are placed as reported.
        if (StringUtil.parseInt(data.getDataType()) == 1) {
            CoordinateConverter converter = new CoordinateConverter(getApplicationContext());
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(latLng);
            latLng = converter.convert();
            Log.d(TAG, "gaode_p:>>>>>>>>>" + latLng);
        }
        if (markerOptions != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_ico));
            markerOptions.position(latLng);
        }

        // Adds a new marker on every call. The previous marker is removed through removeMarker
        // when a student is selected or a response arrives. Zoom is reset to 16 after recentering.
        marker = aMap.addMarker(markerOptions);
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        marker.setTitle("");
    }

    private void showMemberView(boolean show, PingAnTongUserTable student) {
        if (show) {

            // Replaces any previous bottom bar with a new one for this student instead of updating
            // the existing view.
            PeiQiBottomBar view = new PeiQiBottomBar(this, student);
            memberViewContainer.removeAllViews();
            memberViewContainer.addView(view);
            memberViewContainer.setVisibility(View.VISIBLE);

        } else {
            // GONE takes the container out of the layout, unlike setMembersVisible, which uses
            // INVISIBLE.
            memberViewContainer.setVisibility(View.GONE);
        }

    }


    /**
     * 处理意图extras中的数据
     */
    private void handleIntentExtras() {
        // Acts only when the launching intent has extras. It clears the notification and session
        // state for the fixed id 14 and for the sessionId extra, then broadcasts the checkedId
        // tab, which is 0 when that extra is absent.
        if (getIntent().getExtras() != null) {
            String sessionID = getIntent().getExtras().getString("sessionId");
            AttachmentOpener.cancelNotification(this, 14);
            ProcessUtil.updateSessionId(this, "14");
            AttachmentOpener.cancelNotification(this, StringUtil.parseInt(sessionID));
            ProcessUtil.updateSessionId(this, sessionID);
            int tabId = getIntent().getExtras().getInt("checkedId");
            AttachmentOpener.broadcastTabChecked(this, tabId);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private void enableMyLocation() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.location_marker));// 设置小蓝点的图标
        // A fully transparent stroke and fill hide the accuracy circle, leaving only the custom
        // icon.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        aMap.setMyLocationStyle(myLocationStyle);
        // Registering this as the location source makes the map call activate once the layer is
        // enabled, so the dot follows the client created there.
        aMap.setLocationSource(this);
        aMap.setMyLocationEnabled(true);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
    }

    private void removeMarker() {
        if (marker != null) {
            marker.remove();
        }
    }

    private void initViews() {
        titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleView.setText(getResources().getString(R.string.title_lbs));
        initTitleBar();
        notifyButton = (ImageButton) findViewById(R.id.ib_meg_notify);
        notifyButton.setOnClickListener(this.notifyClickListener);

        memberViewContainer = (FrameLayout) findViewById(R.id.toolsbar);

        ListView memberView = (ListView) findViewById(R.id.member_list_view);
        memberAdapter = new AgdMemberAdapter(AGDLbsActivity.this, memberView);
        memberView.setAdapter(memberAdapter);

        final Button memberBT = (Button) findViewById(R.id.member_bt);
        membersLayout = (LinearLayout) findViewById(R.id.members_ly);
        // Toggles the member list and swaps the button icon: zoomin while the list is hidden,
        // zoomout while it is shown.
        memberBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (membersLayout.getVisibility() == View.VISIBLE) {
                    setMembersVisible(false);
                    memberBT.setBackgroundResource(R.drawable.member_zoomin_normal);
                } else {
                    setMembersVisible(true);
                    memberBT.setBackgroundResource(R.drawable.member_zoomout_normal);
                }
            }
        });
    }

    private void setMapListeners() {
        aMap.setOnMapLoadedListener(this);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
    }


    /**
     * 切换显示的成员
     */
    public void selectUser(final PingAnTongUserTable student) {

        // The student is stored first so the response listener can compare by identity and ignore
        // replies for a student selected in the meantime.
        this.selectedUser = student;
        Log.d("debug", "getCurLocation: " + student.getCardid());
        CardInfoStore.getInstance().setMobile(this, student.getStumobile());
        String usertitle = getResources().getString(R.string.title_lbs) + "(" + student.getCardname() + ")";
        titleView.setText(usertitle);
        // The old marker goes at once, so no student marker is shown until the new response
        // arrives.
        removeMarker();
        //根据学生cardID和userid获取学生最新位置信息
        Map<String, String> params = new ArrayMap<>();
        params.put("cardId", student.getCardid());
        params.put("userId", student.getUserId());
        Log.d("debug", "param:" + params);

        Response.Listener<LocInfoBean> listener = new Response.Listener<LocInfoBean>() {
            @Override
            public void onResponse(LocInfoBean locInfo) {
                // Drops the reply if no request is recorded or another student has been selected
                // since; otherwise firstLocation is reset, so the next phone fix recenters the
                // camera again, and the marker is replaced.
                if (locationRequest != null && selectedUser == student) {
                    Log.d(TAG, "request tag: " + locationRequest.getTag());
                    String urlTag = (String) locationRequest.getTag();
                    firstLocation = true;
                    removeMarker();
                    showLocation(urlTag, locInfo, true);
                }
            }
        };

        // The returned request is kept so the listener can read its tag.
        locationRequest = LbsApiClient.getInstance().getLatestLocInfo(this, params, localProcessor, listener, errorListener);

        //init bottom view
        showMemberView(true, student);

    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // Called by the map when the my-location layer is enabled. The client is created once and
        // reused until deactivate destroys it, and it polls every 2000 ms with address lookup and
        // mock locations refused.
        locationListener = onLocationChangedListener;
        if (locationClient == null) {
            //初始化定位 
            locationClient = new AMapLocationClient(getApplicationContext());
            //设置定位回调监听 
            locationClient.setLocationListener(this);
            //初始化定位参数 
            locationOption = new AMapLocationClientOption();
            //设置定位模式为高精度模式 
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //是否返回地址信息 
            locationOption.setNeedAddress(true);
            //是否只定位一次 
            locationOption.setOnceLocation(false);
            //设置强制刷新WIFI
            locationOption.setWifiActiveScan(true);
            //设置不允许模拟位置
            locationOption.setMockEnable(false);
            //设置定位间隔,单位毫秒
            locationOption.setInterval(2000);
            //给定位客户端对象设置定位参数 
            locationClient.setLocationOption(locationOption);
            //启动定位 
            locationClient.startLocation();
        }
    }

    /**
     * 打电话
     */
    protected void dialStudent() {
        // Without a selected student there is no number, so it only shows a toast.
        if (selectedUser == null) {
            Toast.makeText(this, R.string.duliankahao_no_num, Toast.LENGTH_LONG).show();
            return;
        }

        String number = selectedUser.getStumobile();
        Intent intent = new Intent();
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    public void setMembersVisible(boolean visible) {
        if (visible) {
            membersLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the space the list takes in the layout, whereas GONE would release
            // it.
            membersLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void deactivate() {
        // Clears the map's listener and destroys the client, so a later activate builds a fresh
        // client and onResume has nothing to restart.
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        // Not used for display, because getInfoWindow always returns a complete view.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A new bubble is inflated each time it is shown and is filled from the current selection.
        View infoWindow = getLayoutInflater().inflate(R.layout.locinfo_bubble2, null);
        this.renderInfoWindow(marker, infoWindow);
        return infoWindow;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Clicking the bubble closes it.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        }
    }

    @Override
    public void onLocationChanged(final AMapLocation aMapLocation) {
        if (aMapLocation != null) {
            // Error code 0 means success. Every successful fix goes to the map's listener for the
            // blue dot; only the first one after firstLocation is set recenters the camera.
            if (aMapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                aMapLocation.getLocationType();//获取当前定位结果来源
                aMapLocation.getLatitude();//获取纬度
                aMapLocation.getLongitude();//获取经度
                aMapLocation.getAccuracy();//获取精度信息
                //location complete 成功定位本地手机位置
                if (firstLocation) {
                    //将地图移动到定位点并设置缩放级别
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude())));
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(16));

                    firstLocation = false;
                }
                // The first fix after firstLocation is set moves the camera; every successful fix
                // reaches the map through the listener saved in activate.
                locationListener.onLocationChanged(aMapLocation);//添加蓝点进地图
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                // Errors are logged every time, but the toast appears only for the first failure,
                // since locationToast is never cleared here.
                if (locationToast == null) {
                    locationToast = Toast.makeText(getContext(), "定位失败", Toast.LENGTH_SHORT);
                    locationToast.show();
                }
            }
        }
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map run its default marker click handling, which opens the info
        // window.
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Restarts the tracking that onPause stopped.
        if (locationClient != null) {
            locationClient.startLocation();
        }
        // Reselects a student on every resume, which also requests a fresh location; nothing
        // happens when no users are stored.
        ArrayList<PingAnTongUserTable> students = LocalUserStore.getInstance().getUsers(this);
        if (students == null || students.size() == 0) {
            return;
        }

        // Uses the first user unless one has the stuCode returned by CacheManager.getStuNum();
        // with users A (code 1) and B (code 2) and a cached number 2, B is selected.
        PingAnTongUserTable selected = students.get(0);
        for (PingAnTongUserTable user : students) {
            if (CacheManager.getStuNum().equals(user.getStuCode())) {
                selected = user;
                break;
            }
        }
        selectUser(selected);

    }

}
