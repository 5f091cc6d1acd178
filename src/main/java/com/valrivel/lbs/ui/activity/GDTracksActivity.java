/*
 * Shows one card holder's movement track for a chosen day on an AMap map. onCreate reads the
 * serialized student from the intent and opens a Caldroid date dialog. Picking a date sends
 * userId, cardId and date to LbsApiClient, with the endpoint chosen by the cached card type. A
 * non-empty TracksBean response clears the map, and drawTracks splits the points at time gaps.
 * drawSegment then adds start, middle and stop markers to the shared markers list, which the
 * previous and next buttons step through via trackIndex. An empty response turns on the map's own
 * location layer instead, fed by an AMapLocationClient.
 */
package com.valrivel.lbs.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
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
import com.obteria.macyandlarry.entity.StudentInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.TimestampUtils;
import com.valrivel.lbs.datafactory.bean.LocInfoBean;
import com.valrivel.lbs.datafactory.bean.TracksBean;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;
import com.valrivel.lbs.support.http.HttpErrorHelper;
import com.valrivel.lbs.support.http.LbsApiClient;
import com.valrivel.qrcode.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

/**
 * Acts as its own LocationSource: the map calls activate and deactivate, and each location fix is
 * passed on to the listener the map supplied.
 */
public class GDTracksActivity extends FragmentActivity implements CompoundButton.OnCheckedChangeListener,
	AMapLocationListener, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener,
	AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, LocationSource {

    private static final String TAG = GDTracksActivity.class.getName();
    private TextView progressText;
    private CheckBox drawLineBox;
    // 定位蓝点
    private MapView mapView = null;
    private AMap map;
    private UiSettings uiSettings;
    /**
     * Only the first successful fix recenters the camera; later fixes just move the location dot.
     */
    private boolean firstLocation = true;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Set in activate and cleared in deactivate; while it is null, onLocationChanged drops every
     * fix.
     */
    private LocationSource.OnLocationChangedListener locationListener = null;
    /**
     * Static and private, and never reset here, so once the failure toast has been created no
     * instance of this activity shows it again.
     */
    private static Toast lastToast;

    //图轨
    private LatLng latLng;
    private LatLng convertedLatLng;
    private Marker pointMarker;
    private Marker stopMarker;
    private Marker startMarker;
    /**
     * Element at index size/2 of the list being drawn, for example index 2 of five points;
     * drawSegment centers the camera on it.
     */
    private LocInfoBean middlePoint;
    private CaldroidFragment calendarDialog;
    /**
     * Comes from the "student" intent extra or from the "stusave" saved state, and supplies
     * userId, cardId and cardname.
     */
    private PingAnTongUserTable student;
    /**
     * The yyyy-MM-dd string of the last picked date, used in the title once a track arrives.
     */
    private String selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(com.ecom.jiaxiaoxinshi.R.layout.activity_track);
	mapView = (MapView) findViewById(com.ecom.jiaxiaoxinshi.R.id.mapView);
	// MapView needs each lifecycle call forwarded; this one also passes the saved bundle so the
	// map can restore its own state.
	mapView.onCreate(savedInstanceState);
	if (map == null) {
	    map = mapView.getMap();
	}
	uiSettings = map.getUiSettings();
	map.moveCamera(CameraUpdateFactory.zoomTo(16));
	bindMapListeners();
	initViews();
	// Without this extra the date dialog is not opened automatically, and student is set only by
	// onRestoreInstanceState.
	if (getIntent().hasExtra("student")) {
	    student = (PingAnTongUserTable) getIntent().getSerializableExtra("student");
	    showCalendar();
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	mapView.onDestroy();
    }

    @Override
    public void onResume() {
	super.onResume();
	mapView.onResume();
    }

    @Override
    public void onPause() {
	super.onPause();
	mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Saves the selected card so it survives recreation of the activity.
	outState.putSerializable("stusave", student);
	mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	// onRestoreInstanceState runs after onCreate, so this value replaces anything read from the
	// intent.
	this.student = (PingAnTongUserTable) savedInstanceState.getSerializable("stusave");
    }

    /**
     * 设置定位蓝点的显示样式
     */
    private void setupLocationStyle() {
	// 自定义系统定位蓝点
	MyLocationStyle myLocationStyle = new MyLocationStyle();
	// 自定义定位蓝点图标
	myLocationStyle.myLocationIcon(BitmapDescriptorFactory.
		fromResource(com.ecom.jiaxiaoxinshi.R.drawable.location_marker));
	// 自定义精度范围的圆形边框颜色
	myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
	// 设置圆形的填充颜色
	myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
	// 将自定义的 myLocationStyle 对象添加到地图上
	map.setMyLocationStyle(myLocationStyle);
	// With this as the location source and the layer enabled, the map calls activate, which starts
	// the location client.
	map.setLocationSource(this);// 设置定位监听
	map.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位
	uiSettings.setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
	uiSettings.setZoomControlsEnabled(false);
    }

    /**
     * 开启定位
     */
    private void startLocation() {
	// The guard keeps a single client; deactivate nulls it, so the next activate builds a fresh
	// client with the same options.
	if (locationClient == null) {
	    locationClient = new AMapLocationClient(getApplicationContext());
	    locationClient.setLocationListener(this);
	    //创建定位参数
	    locationOption = new AMapLocationClientOption();
	    // 设置定位模式为高精度模式
	    locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
	    // 设置是否需要显示地址信息
	    locationOption.setNeedAddress(true);
	    //设置是否只定位一次
	    locationOption.setOnceLocation(false);
	    //设置是否强制刷新WIFI
	    locationOption.setWifiActiveScan(true);
	    //设置是否允许模拟位置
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
     * Stores the map's listener before starting location, so the first fix already has somewhere
     * to go.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
	locationListener = listener;
	startLocation();
    }

    @Override
    public void deactivate() {
	locationListener = null;
	// Stops the client and releases it before dropping the reference.
	if (locationClient != null) {
	    locationClient.stopLocation();
	    locationClient.onDestroy();
	}
	locationClient = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
	if (amapLocation != null) {
	    if (locationListener == null) {
		return;
	    }
	    // An error code of 0 marks a successful fix; any other code falls through to logging and
	    // the one-time toast.
	    if (amapLocation != null
		    && amapLocation.getErrorCode() == 0) {
		//定位成功回调信息
		int locationType = amapLocation.getLocationType();//获取当前定位结果来源
		double latitude = amapLocation.getLatitude();//获取纬度
		double longitude = amapLocation.getLongitude();//获取经度
		float accuracy = amapLocation.getAccuracy();//获取精度信息
		//首次定位时地图移动到指定经纬度
		if (firstLocation) {
		    // Zooms first and then centers on the fix, so the first position appears at zoom level
		    // 16.
		    map.moveCamera(CameraUpdateFactory.zoomTo(16));
		    map.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(
			    amapLocation.getLatitude(), amapLocation.getLongitude())));
		    firstLocation = false;
		}
		//显示系统小蓝点
		locationListener.onLocationChanged(amapLocation);
	    } else {
		//显示错误信息ErrCode是错误码，errInfo是错误信息
		String errText = "location Error, ErrCode:"
			+ amapLocation.getErrorCode() + ", errInfo:"
			+ amapLocation.getErrorInfo();
		Log.e("AmapError", errText);
		// The null check limits the failure toast to one showing, even though fixes keep arriving
		// every 2 seconds.
		if (lastToast == null) {
		    lastToast = Toast.makeText(getBaseContext(), "定位失败", Toast.LENGTH_SHORT);
		    lastToast.show();
		}
	    }
	}
    }

    /**
     * Registers this activity for load, marker-click and info-window callbacks. Returning null
     * from both adapter methods and false from onMarkerClick leaves the map's default handling in
     * place.
     */
    private void bindMapListeners() {
	map.setOnMapLoadedListener(this);
	map.setOnMarkerClickListener(this);
	map.setOnInfoWindowClickListener(this);
	map.setInfoWindowAdapter(this);
    }

    @Override
    public View getInfoContents(Marker marker) {
	return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
	return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
	return false;
    }

    @Override
    public void onMapLoaded() {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Builds a new dialog on each call and keeps it in calendarDialog, so onSelectDate dismisses
     * the latest one.
     */
    private void showCalendar() {
	calendarDialog = new CaldroidFragment();

	calendarDialog.setCaldroidListener(dateSelectedListener);
	Bundle args = new Bundle();
	String dialogTitle = null;
	args.putString("dialogTitle", dialogTitle);

	calendarDialog.setArguments(args);

	calendarDialog.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
    }

    final CaldroidListener dateSelectedListener = new CaldroidListener() {

	@Override
	public void onSelectDate(Date date, View view) {
	    // Formats the date as a four-digit year, then two-digit month and day, separated by
	    // dashes.
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	    String formatedString = df.format(date);
	    selectedDate = formatedString;
	    Map<String, String> params = new ArrayMap<String, String>();
	    params.put("userId", student.getUserId());
	    params.put("cardId", student.getCardid());
	    params.put("date", formatedString);
	    Log.d("param_add", params.get("userId") + ",cardId=" + params.get("cardId") + ",time:" + formatedString);
	    StudentInfo stuInfo = CacheManager.getStuInfo();
	    // cardType stays 0 without cached info, and then no request is sent, because only types 2
	    // and 5 trigger one. A non-numeric cardType makes Integer.valueOf throw
	    // NumberFormatException.
	    int cardType = 0;
	    if (stuInfo != null) {
		cardType = Integer.valueOf(stuInfo.cardType);
	    }
	    // 根据卡类型请求不同的轨迹接口
	    if (cardType == 2) {
		Log.e(TAG, "cardType=2");
		LbsApiClient.getInstance().getTracks(GDTracksActivity.this, params, tracksListener, errorListener);
	    } else if (cardType == 5) {
		Log.e(TAG, "cardType=5");
		LbsApiClient.getInstance().getHistoryTracks(GDTracksActivity.this, params, tracksListener, errorListener);
	    }
	    // The dialog is dismissed whichever branch ran; the response arrives later through
	    // tracksListener or errorListener.
	    calendarDialog.dismiss();
	}

    };
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

	@Override
	public void onErrorResponse(VolleyError error) {
	    // Shows the message HttpErrorHelper derives from the Volley error; the map is left as it
	    // was.
	    Toast.makeText(GDTracksActivity.this, HttpErrorHelper.getErrorMessage(GDTracksActivity.this, error),
		    Toast.LENGTH_LONG).show();
	}
    };

    private Response.Listener<TracksBean> tracksListener = new Response.Listener<TracksBean>() {

	@Override
	public void onResponse(TracksBean response) {
	    Log.d(TAG, "进入onResponse,response=" + (response == null));
	    // A null response and a zero count both take the empty-day branch.
	    if (response != null && response.getCount() > 0) {
		TextView title = (TextView) findViewById(R.id.title);
		// The title becomes the date followed by the card name in parentheses.
		title.setText(selectedDate + "(" + student.getCardname() + ")");
		// Clearing first means markers and trackIndex describe only this day's track.
		clearTracks();
		drawTracks(response.getPoints());
	    } else {
		Toast.makeText(GDTracksActivity.this, "所选当天无轨迹", Toast.LENGTH_LONG).show();
		// With no track to show, the map switches to the device's own position.
		setupLocationStyle();
	    }
	}
    };
    private void initViews() {
	drawLineBox = (CheckBox) findViewById(com.ecom.jiaxiaoxinshi.R.id.drawline);
	findViewById(com.ecom.jiaxiaoxinshi.R.id.showall).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
	    }
	});
	findViewById(com.ecom.jiaxiaoxinshi.R.id.opt).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
	    }
	});
	((TextView)findViewById(R.id.title)).setText(getResources().getString(com.ecom.jiaxiaoxinshi.R.string.tracks));
	ImageButton imageButton = (ImageButton)findViewById(com.ecom.jiaxiaoxinshi.R.id.image_btn_left);
	
	if (imageButton != null) {
		imageButton.setVisibility(View.VISIBLE);
		imageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	ImageButton calendarBtn = (ImageButton)findViewById(com.ecom.jiaxiaoxinshi.R.id.image_btn_calendar);
	if (calendarBtn != null) {
		calendarBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCalendar();
			}
		});
	}
	ImageButton pre = (ImageButton)findViewById(com.ecom.jiaxiaoxinshi.R.id.point_pre);
	ImageButton next = (ImageButton)findViewById(com.ecom.jiaxiaoxinshi.R.id.point_next);
	pre.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		// Stepping needs at least two markers. Decrementing and then undoing the move keeps
		// trackIndex at 0 or above: with 3 markers at index 0, it goes to -1 and back to 0, and
		// the label is left unchanged.
		if(markers.size() == 0) return;
		if (markers.size() == 1) return;
		trackIndex--;
		if (trackIndex < 0) {
		    trackIndex += 1;
		    return;
		}
		// The progress string receives a 1-based position and the total count.
		String label = String.format(getResources().getString(com.ecom.jiaxiaoxinshi.R.string.track_progress), trackIndex + 1, markers.size());
		progressText.setText(label);
		
	    }
	});
	next.setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		if(markers.size() == 0) return;
		if (markers.size() == 1) return;
		trackIndex++;
		// Undoing an overshoot keeps the index at most size-1: with 3 markers at index 2, it goes
		// to 3, which is more than 2, so it returns to 2.
		if (trackIndex > markers.size() - 1) {
		    trackIndex -= 1;
		    return;
		}
		String label = String.format(getResources().getString(com.ecom.jiaxiaoxinshi.R.string.track_progress), trackIndex + 1, markers.size());
		progressText.setText(label);
	    }
	});
	// Looked up last, but the button listeners read progressText only on click, after initViews
	// has returned.
	progressText = (TextView) findViewById(com.ecom.jiaxiaoxinshi.R.id.track_progress);
    }

    boolean firstDraw = true;
    // 相邻两点时间间隔超过此值(秒)时分段绘制
    long gapThreshold = 3600L;
    /**
     * Holds every marker added by drawSegment, in drawing order, across all segments; clearTracks
     * empties it.
     */
    List<Marker> markers = new ArrayList<Marker>();
    protected int trackIndex = 0;

    /**
     * map.clear removes all overlays, so the marker list is emptied along with it to stay in step.
     */
    protected void clearTracks() {
	trackIndex = 0;
	markers.clear();
	map.clear();
    }

    /**
     * Each point but the last joins segment. If its gap from the previous point exceeds
     * gapThreshold, the segment built so far is drawn and reset first. For times 10:00, 10:05,
     * 12:00 and 12:10: the 12:00 gap of 6900 s draws [10:00,10:05], and the last point completes
     * and draws [12:00,12:10]. A one-point list draws nothing.
     */
    protected void drawTracks(List<LocInfoBean> list) {

	CoordinateConverter converter = new CoordinateConverter(getApplicationContext());
	List<LocInfoBean> segment = new ArrayList<LocInfoBean>();
	long lastTimeStamp = 0L;
	for (int i = 0; i < list.size(); i++) {
	    final LocInfoBean locInfo = list.get(i);
	    middlePoint=list.get(list.size()/2);
	    //坐标转换
	    converter.from(CoordinateConverter.CoordType.GPS);
	    // 待转换坐标
	    converter.coord(new LatLng(locInfo.getLat(), locInfo.getLon()));
	    // segment keeps the original LocInfoBean objects, so drawSegment converts each raw GPS
	    // point again on its own.
	    convertedLatLng = converter.convert();
	    Log.d(TAG, "gaode_p::::::::::" + convertedLatLng);
	    double lat = convertedLatLng.latitude;
	    double lon = convertedLatLng.longitude;
	    // Dividing milliseconds by 1000 gives seconds, the unit of gapThreshold.
	    long timeStamp = (TimestampUtils.toDate(locInfo.getTime()).getTime()) / 1000;
	    // Seeding with the first point's time makes its gap zero, so the first point never splits
	    // a segment.
	    if (i == 0) lastTimeStamp = timeStamp;
	    if (firstDraw) {
		firstDraw = !firstDraw;
	    }

	    if (i == list.size() - 1) {
		//last points draw the seg if the list > 1
		if (list.size() > 1) {
		    segment.add(locInfo);
		    drawSegment(segment);
		}
	    } else {
		// The test is strictly greater, so a gap of exactly 3600 s stays in the same segment.
		if (timeStamp - lastTimeStamp > gapThreshold) {
		    drawSegment(segment);
		    segment.clear();
		}
		segment.add(locInfo);
	    }
	    lastTimeStamp = timeStamp;

	}
    }

    /**
     * Adds one marker per point: the first gets the start icon, the last the stop icon, and any
     * others the plain point icon. A two-point segment gets only start and stop. One MarkerOptions
     * is reused, with icon and position reset for each point.
     */
    private void drawSegment(List<LocInfoBean> segment) {
	MarkerOptions markerOp = new MarkerOptions();
	int length = segment.size();
	if (length == 0) return;

	Log.d(TAG, "count=" + length);
	firstDraw = true;
	for (int i = 0; i < length; i++) {
	    // Converts the stored GPS coordinate into the map's coordinate system before placing the
	    // marker.
	    LatLng point = new CoordinateConverter(this).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(segment.get(i).getLat(), segment.get(i).getLon())).convert();
	    if (i == 0) {
		markerOp.icon(BitmapDescriptorFactory.fromResource(com.ecom.jiaxiaoxinshi.R.drawable.track_start_point));
		markerOp.position(point);
		startMarker = map.addMarker(markerOp);
		markers.add(startMarker);
	    } else if (i == length - 1) {
		markerOp.icon(BitmapDescriptorFactory.fromResource(com.ecom.jiaxiaoxinshi.R.drawable.track_stop_point));
		markerOp.position(point);
		stopMarker = map.addMarker(markerOp);
		markers.add(stopMarker);
	    } else {
		markerOp.icon(BitmapDescriptorFactory.fromResource(com.ecom.jiaxiaoxinshi.R.drawable.track_point));
		markerOp.position(point);
		pointMarker = map.addMarker(markerOp);
		markers.add(pointMarker);
	    }
	}
	// Centers on middlePoint of the whole list rather than of this segment, so every segment moves
	// the camera to the same spot.
	map.animateCamera(CameraUpdateFactory.changeLatLng(new CoordinateConverter(this).from(CoordinateConverter.CoordType.GPS).coord(new LatLng(middlePoint.getLat(), middlePoint.getLon())).convert()));
    }

}
