/*
 * Shows one selected user's reported location on a map, with that user's bottom bar, a member list
 * and a call button. onCreate sets up the map, listeners, views and intent extras. Each onResume
 * picks a user from LocalUserStore and calls showUser, which sends a location request. A response
 * is drawn only if its user is still current: showLocation converts GPS points, replaces the
 * single marker and centres the camera, and the info window reads locInfo and currentUser. On a
 * failed request, setupMyLocation makes this activity the map's LocationSource, so activate and
 * deactivate own the location client and each fix is passed on to the map.
 */
package com.valrivel.lbs.ui.activity;

import android.content.Context;
import android.content.Intent;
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
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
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
import com.valrivel.lbs.ui.adapter.GdMemberAdapter;
import com.valrivel.lbs.ui.wiget.DeviceBottomBar;

import java.util.ArrayList;
import java.util.Map;

/**
 * The activity registers itself for AMap callbacks and location fixes, so the map and location
 * client call the overridden methods below directly.
 */
public class GDLbsActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, AMapLocationListener,
		AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener,
		AMap.OnMapLoadedListener, AMap.OnMarkerClickListener, LocationSource {
	private static final String LOG_TAG = GDLbsActivity.class.getName();

	/**
	 * Static and never reset in this class, so the location-failure toast is created and shown
	 * only for the first failed fix while the class stays loaded, across every instance.
	 */
	private static Toast toast;

	private static final double ELEC_ZERO = 0.0;
	private static final double ELEC_20 = 0.2;
	private static final double ELEC_40 = 0.4;
	private static final double ELEC_60 = 0.6;
	private static final double ELEC_80 = 0.8;
	/**
	 * FULL_ELEC is the comparison point for elecState in fillInfoWindow.
	 */
	private static final double FULL_ELEC = 1;

	private ImageView elecImage;
	private Context context;
	private MapView mapView;
	private TextView titleView;
	private UiSettings uiSettings;
	private AMap aMap;
	private FrameLayout toolsBar;
	private GdMemberAdapter memberAdapter;
	private Marker marker;
	private LatLng latLng;
	private LinearLayout memberLayout;
	private PingAnTongUserTable currentUser;

	private TextView titleText;
	// 定位服务类
	private AMapLocationClient locationClient = null;
	// 定位参数
	private AMapLocationClientOption locationOption = null;
	/**
	 * Set by activate and cleared by deactivate; onLocationChanged hands each successful fix to it
	 * so the map's location layer moves.
	 */
	private LocationSource.OnLocationChangedListener locationListener = null;
	// 首次定位标记
	private boolean isFirstLocate = true;
	/**
	 * Shared by every request from showUser: it shows the error text from HttpErrorHelper, then
	 * turns on the device location layer so the map still shows something.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(GDLbsActivity.this,
					HttpErrorHelper.getErrorMessage(GDLbsActivity.this, error),
					Toast.LENGTH_LONG).show();
			// Runs on each failed request, so the style and location source are set again each
			// time; activate keeps any existing client.
			setupMyLocation();
		}
	};
	/**
	 * 请求成后数据缓存操作
	 */
	private LocalProcessor<LocInfoBean> localProcessor = new LocalProcessor<LocInfoBean>() {
		/**
		 * 请求成后数据缓存操作
		 * 
		 * @param response
		 */
		@Override
		public void save2Local(Context context, LocInfoBean response) {
			saveLocInfo(context, (LocInfoBean) response);
		}

		public void saveLocInfo(Context context, LocInfoBean r) {

		}

	};

	/**
	 * Replaced on every showUser call; the response callback reads this field when the response
	 * arrives, so the tag it logs and passes on belongs to the latest request.
	 */
	ApiRequest<LocInfoBean> locRequest = null;

	private final class OnClick_Impl implements View.OnClickListener {
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.image_btn_left:
				finish();
				break;
			case R.id.image_btn_phone:
				callUser();
				break;
			case R.id.message_center:

				break;
			default:
				// Any id not handled above is logged as an error rather than ignored silently.
				Log.e(LOG_TAG, "not support: " + view);
			}
		}

	}

	/**
	 * One instance serves the back, message-centre and phone buttons wired in initViews.
	 */
	private View.OnClickListener clickListener = new OnClick_Impl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lbs);
		mapView = (MapView) findViewById(R.id.mapView);
		// The MapView needs each lifecycle call forwarded; passing savedInstanceState lets it
		// restore its state, and the overrides below forward resume, pause, save and destroy.
		mapView.onCreate(savedInstanceState);
		if (null == aMap) {
			aMap = mapView.getMap();
		}
		// Zoom controls are hidden and listeners registered before the first camera move sets zoom
		// 16.
		uiSettings = aMap.getUiSettings();
		uiSettings.setZoomControlsEnabled(false);
		initMapListeners();
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
		context = GDLbsActivity.this;
		// initViews must finish here because onResume, which runs after onCreate, calls showUser,
		// which writes into titleView and toolsBar.
		initViews();
		handleIntentExtras();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// locationClient exists only after the map has called activate, which follows
		// setupMyLocation, so before a failed request this step does nothing.
		if (locationClient != null) {
			locationClient.startLocation();
		}
		// Selection and request run on every resume, so coming back to the activity fetches a
		// fresh location.
		ArrayList<PingAnTongUserTable> userList = LocalUserStore.getInstance()
				.getUsers(this);
		if (userList != null && userList.size() != 0) {
			// showUser runs once, for the entry whose stuCode matches the cached student number,
			// or for the first user when none matches.
			PingAnTongUserTable selected = userList.get(0);
			for (PingAnTongUserTable user : userList) {
				if (CacheManager.getStuNum().equals(user.getStuCode())) {
					selected = user;
					break;
				}
			}
			showUser(selected);

		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// The client is only stopped here and restarted in onResume; it is destroyed only in
		// deactivate.
		if (locationClient != null) {
			locationClient.stopLocation();
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * 设置一些amap的属性
	 */
	private void initMapListeners() {
		// Registering the activity as info window adapter makes the map call getInfoWindow to
		// build each bubble.
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
	}

	/**
	 * Boundaries for findBoundaryIndex, rising from first to last; its 81 values bound 80
	 * intervals, so a found index is between 0 and 79.
	 */
	private int[] gridBoundaries = new int[] { 3684800, 3688600, 3691700,
			3694800, 3697900, 3701000, 3703400, 3706500, 3709000, 3710300,
			3712100, 3714000, 3715200, 3716500, 3717700, 3719600, 3720800,
			3722000, 3723900, 3725800, 3727600, 3730100, 3732000, 3734400,
			3736900, 3739400, 3741900, 3744400, 3748100, 3750600, 3754300,
			3757400, 3760500, 3764200, 3767900, 3771700, 3776000, 3780300,
			3784700, 3790300, 3795800, 3801400, 3807600, 3814400, 3821300,
			3828700, 3836800, 3844200, 3851600, 3858500, 3865300, 3872700,
			3880200, 3887000, 3893900, 3900000, 3906800, 3913600, 3921100,
			3928500, 3935300, 3942200, 3949600, 3957000, 3965700, 3974400,
			3983100, 3991800, 4001100, 4009100, 4017800, 4026500, 4034200,
			4045100, 4054400, 4064300, 4074200, 4085400, 4097200, 4109000,
			4124500 };

	/**
	 * 返回 value*1000000 所在区间的下标, 不在任何区间内时返回-1
	 * 
	 * @param value
	 * @return
	 */
	private int findBoundaryIndex(double value) {
		// The cast truncates the scaled value. Example: 3.69 gives 3690000, which lies between
		// 3688600 and 3691700, so index 1 is returned.
		int scaled = (int) (value * 1000000);
		for (int i = 0; i < gridBoundaries.length - 1; i++) {
			if (scaled >= gridBoundaries[i] && scaled < gridBoundaries[i + 1]) {
				return i;
			}
		}
		// Reached for values below the first boundary or at or above the last one, since each
		// interval includes its lower bound and excludes its upper bound.
		return -1;
	}

	/**
	 * One options object is reused for every marker; showLocation overwrites its icon and position
	 * before each addMarker.
	 */
	private MarkerOptions markerOptions = new MarkerOptions();

	@Override
	public boolean onMarkerClick(Marker arg0) {

		// Returning false leaves the click to the map's default handling instead of consuming it.
		return false;
	}

	@Override
	public void onMapLoaded() {
	}

	/**
	 * marker的信息窗口
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// A new bubble is inflated with no parent each time the map asks, then filled from the
		// latest response.
		View infoWindow = getLayoutInflater().inflate(R.layout.locinfo_bubble,
				null);
		fillInfoWindow(marker, infoWindow);
		return infoWindow;
	}

	/**
	 * 填充信息窗口
	 * 
	 * @param marker
	 * @param view
	 */
	private void fillInfoWindow(Marker marker, View view) {

		// The icon comes from locInfo, the last response passed to showLocation, not from the
		// marker argument; only one marker exists, so they match. dataType 1 gets the GPS icon, 0
		// the LBS icon, and any other value keeps the layout's default image.
		ImageView loctype_img = (ImageView) view.findViewById(R.id.loctype);
		if (locInfo.getDataType() == 1) {
			loctype_img.setImageResource(R.drawable.ic_marker_gps);
		} else if (locInfo.getDataType() == 0) {
			loctype_img.setImageResource(R.drawable.ic_marker_lbs);
		}
		TextView memberNameTextView = ((TextView) view
				.findViewById(R.id.home_bubble_member_name));
		// The bubble's name comes from currentUser, which showUser sets before the request is
		// sent.
		String memberName = String.format(context.getResources().getString(
				R.string.bubble_member_name), currentUser.getCardname());
		memberNameTextView.setText(memberName);

		double elec = locInfo.getElec();
		elecImage = (ImageView) view.findViewById(R.id.iv_elec_png);

		// Five bands of width 0.2: for example 0.45 picks elec2; 0.8 and above, and any negative
		// value, fall through to elec4.
		if (elec >= 0.0 && elec < 0.2) {
			elecImage.setImageResource(R.drawable.elec);
		} else if (elec >= 0.2 && elec < 0.4) {
			elecImage.setImageResource(R.drawable.elec1);
		} else if (elec >= 0.4 && elec < 0.6) {
			elecImage.setImageResource(R.drawable.elec2);
		} else if (elec >= 0.6 && elec < 0.8) {
			elecImage.setImageResource(R.drawable.elec3);
		} else {
			elecImage.setImageResource(R.drawable.elec4);
		}
		// Three-way comparison against FULL_ELEC: 0.5 gives -1, exactly 1 gives 0, and anything
		// above 1 gives 1.
		int elecState = 0;
		if (elec < FULL_ELEC) {
			elecState = -1;
		} else if (elec == FULL_ELEC) {
			elecState = 0;
		} else {
			elecState = 1;
		}
		TextView updateTime = (TextView) view
				.findViewById(R.id.home_bubble_update_time);
		String updateTimeTxt = String.format(context.getResources().getString(
				R.string.bubble_update_time), locInfo.getTime());
		updateTime.setText(updateTimeTxt);
		Log.d("tag", currentUser.getCardname() + "," + locInfo.getTime() + ","
				+ locInfo.getElec());
	}

	/**
	 * Holds the last response drawn; fillInfoWindow reads it when the bubble is built.
	 */
	private LocInfoBean locInfo = null;

	/**
	 * 某用户的位置
	 */
	private void showLocation(String number, LocInfoBean info,
			boolean zoomToLocation) {
		// Stored before the marker is added so that an info window built for the new marker reads
		// this response.
		locInfo = info;
		double lat = info.getLat();
		double lon = info.getLon();
		String time = info.getTime();
		int dataType = info.getDataType();
		Log.d(LOG_TAG, "info>>>>lat:" + lat + "lon:" + lon + ",time:" + time
				+ ",dateType:" + dataType + ",elec:" + info.getElec());
		latLng = new LatLng(info.getLat(), info.getLon());
		Log.d(LOG_TAG, "gps_p:>>>>>>>>>>" + latLng);
		if (StringUtil.parseInt(info.getDataType()) == 1) {// dataType为1时是GPS坐标, 需转换为高德坐标
			// dataType 1 marks a GPS point, which is converted to AMap coordinates; other types
			// are placed as received.
			CoordinateConverter converter = new CoordinateConverter(
					getApplicationContext());
			// CoordType.GPS 待转换坐标类型
			converter.from(CoordinateConverter.CoordType.GPS);
			// sourceLatLng待转换坐标点
			converter.coord(latLng);
			// 执行转换操作
			LatLng desLatLng = converter.convert();
			latLng = desLatLng;
			Log.d(LOG_TAG, "gaode_p:>>>>>>>>>" + latLng);
		}
		// markerOptions is a single shared instance. Each call removes the previous marker
		// through removeMarker, adds another marker and replaces the marker field.
		if (markerOptions != null) {
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.location_ico));
			markerOptions.position(latLng);
		}

		// The old marker is removed before the new one is added, so at most one location marker is
		// on the map.
		removeMarker();
		marker = aMap.addMarker(markerOptions);

		// The camera centres on the point, then zooms to 16 whatever the zoom was before.
		aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
		marker.setTitle("");
	}

	/**
	 * 移除当前marker
	 */
	private void removeMarker() {
		// Guards the first call, when no marker has been added yet.
		if (null != marker) {
			marker.remove();
		}
	}

	/**
	 * 点击信息窗口时将其隐藏
	 */

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Clicking an open bubble closes it; a closed bubble is left as is.
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
		}
	}

	@Override
	public View getInfoContents(Marker arg0) {
		// Returning null is enough here because getInfoWindow already supplies the whole bubble
		// view.
		return null;
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// The title id comes from another package's R class, so this layout must include that
		// title view.
		titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		titleView.setText(getResources().getString(R.string.title_lbs));

		ImageButton btnBack = (ImageButton) findViewById(R.id.image_btn_left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(clickListener);
		ImageView btnMessageCenter = (ImageView) findViewById(R.id.message_center);
		btnMessageCenter.setOnClickListener(clickListener);

		ImageButton btnPhone = (ImageButton) findViewById(R.id.image_btn_phone);
		btnPhone.setOnClickListener(clickListener);

		toolsBar = (FrameLayout) findViewById(R.id.toolsbar);

		// 家庭成员列表
		ListView memberListView = (ListView) findViewById(R.id.member_list_view);
		memberAdapter = new GdMemberAdapter(this, memberListView);
		memberListView.setAdapter(memberAdapter);

		final Button memberBtn = (Button) findViewById(R.id.member_bt);
		memberLayout = (LinearLayout) findViewById(R.id.members_ly);

		memberBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggles on the list's current visibility and swaps the button background to
				// match the new state.
				if (memberLayout.getVisibility() == View.VISIBLE) {
					setMemberListVisible(false);
					memberBtn.setBackgroundResource(R.drawable.member_zoomin_normal);
				} else {
					setMemberListVisible(true);
					memberBtn.setBackgroundResource(R.drawable.member_zoomout_normal);
				}
			}
		});
	}

	/**
	 * 获取当前位置信息
	 */
	public void showUser(PingAnTongUserTable user) {
		// Set before the request so the callback's identity check compares against this user; a
		// later showUser call makes an older response stale.
		currentUser = user;
		Log.d("debug", "getCurLocation: " + user.getCardid());
		// Stores this user's mobile number in CardInfoStore when the user is selected.
		CardInfoStore.getInstance().setMobile(this, user.getStumobile());
		String titleName = getResources().getString(R.string.title_lbs)
				+ "(" + user.getCardname() + ")";
		titleView.setText(titleName);

		Map<String, String> map = new ArrayMap<String, String>();
		map.put("cardId", user.getCardid());
		map.put("userId", user.getUserId());
		Log.d("debug", "param:" + map);
		final PingAnTongUserTable requestUser = user;
		Response.Listener<LocInfoBean> remote2local = new Response.Listener<LocInfoBean>() {
			public void onLocInfo(LocInfoBean response) {

				// Example: showUser(A) then showUser(B) before A's reply; A's response arrives
				// with currentUser being B, so it is dropped and nothing is drawn.
				if (locRequest != null && currentUser == requestUser) {
					Log.d(LOG_TAG, "request tag: " + locRequest.getTag());
					String number = (String) locRequest.getTag();
					// Resetting the flag lets the next device fix move the camera again, even
					// after the user's location has been shown.
					isFirstLocate = true;
					showLocation(number, response, true);// 定位位置
				}
			}

			@Override
			public void onResponse(LocInfoBean response) {
				onLocInfo(response);
			}

		};
		// The listener reads locRequest at response time, so it sees the field set here or a later
		// replacement.
		locRequest = LbsApiClient.getInstance().getLocInfo(this, map,
				localProcessor, remote2local, errorListener);
		// The bottom bar is shown at once for the selected user, without waiting for the response.
		showMemberBubble(true, user);// 选择当前用户
	}

	private void showMemberBubble(boolean show, PingAnTongUserTable user) {
		if (show) {
			// A new bar is built on each call; removeAllViews keeps only the latest one in
			// toolsBar.
			DeviceBottomBar deviceBottomBar = new DeviceBottomBar(this, user);
			toolsBar.removeAllViews();
			toolsBar.addView(deviceBottomBar);
			toolsBar.setVisibility(View.VISIBLE);
		} else {
			toolsBar.setVisibility(View.GONE);
		}
	}

	public void setMemberListVisible(boolean show) {
		if (show) {
			memberLayout.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the list's space in the layout, unlike GONE in showMemberBubble.
			memberLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 处理intent携带的extra
	 */
	private void handleIntentExtras() {
		// 获取Intent对象携带的extra内容
		if (getIntent().getExtras() != null) {
			// The fixed id 14 is handled first and then the passed sessionId, so the final
			// updateSessionId call leaves the passed session in place.
			String session = getIntent().getExtras().getString("sessionId");
			AttachmentOpener.cancelNotification(this, 14);
			ProcessUtil.updateSessionId(this, "14");
			AttachmentOpener.cancelNotification(this,
					StringUtil.parseInt(session));
			ProcessUtil.updateSessionId(this, session);

			// Bundle.getInt returns 0 when the key is absent, so that value is broadcast then.
			int checkedId = getIntent().getExtras().getInt("checkedId");
			AttachmentOpener.broadcastTabChecked(this, checkedId);
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		// The listener is always replaced, but the client is built only once; later activate calls
		// reuse the existing client.
		locationListener = listener;
		if (locationClient == null) {
			locationClient = new AMapLocationClient(getApplicationContext());
			locationClient.setLocationListener(this);
			locationOption = new AMapLocationClientOption();
			// 设置定位模式为高精度
			locationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			// 返回地址
			locationOption.setNeedAddress(true);
			// 设置是否只定位一次
			locationOption.setOnceLocation(false);
			// 设置是否强制刷新WIFI
			locationOption.setWifiActiveScan(true);
			// 关闭模拟定位
			locationOption.setMockEnable(false);
			// 设置定位间隔
			locationOption.setInterval(2000);
			locationClient.setLocationOption(locationOption);
			// Starts continuous fixes every 2000 ms, with mock locations disabled.
			locationClient.startLocation();
		}
	}

	protected void setupMyLocation() {

		// 当前位置和定位模式箭头样式设置
		MyLocationStyle myLocationStyle = null;
		myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		// Zero alpha makes the accuracy circle's outline and fill fully transparent, so only the
		// icon shows.
		myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
		myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));
		aMap.setMyLocationStyle(myLocationStyle);

		// The source must be set before setMyLocationEnabled(true) so that enabling the layer
		// calls activate on this activity.
		aMap.setLocationSource(this);
		// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationEnabled(true);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
	}

	protected void callUser() {
		// Before any user is shown there is no number to dial, so a toast is shown and no intent
		// is sent.
		if (currentUser == null) {
			Toast.makeText(this, R.string.duliankahao_no_num,
					Toast.LENGTH_LONG).show();
			return;
		}
		String num = currentUser.getStumobile();
		Intent intent = new Intent();
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + num));
		startActivity(intent);
	}

	@Override
	public void deactivate() {
		// The client is stopped, destroyed and cleared, so the next activate builds a new one and
		// onResume and onPause skip it meanwhile.
		locationListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// A null fix is ignored; error code 0 means success, and any other code goes to the error
		// branch.
		if (aLocation != null) {
			if (aLocation.getErrorCode() == 0) {
				// 这里可以获取到定位信息
				aLocation.getLocationType();// 获取当前定位结果来源，如网络定位结果，详见定位类型表
				aLocation.getLatitude();// 获取纬度
				aLocation.getLongitude();// 获取经度
				aLocation.getAccuracy();// 获取精度信息

				// Only a fix that arrives while isFirstLocate is true moves the camera. Every fix
				// reaches the map's listener.
				if (isFirstLocate) {
					aMap.moveCamera(CameraUpdateFactory
							.changeLatLng(new LatLng(aLocation.getLatitude(),
									aLocation.getLongitude())));
					aMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
					isFirstLocate = false;
				}
				// Every successful fix is forwarded so the map's location layer follows the
				// device.
				locationListener.onLocationChanged(aLocation);
			} else {
				// 显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
				Log.e("AmapError", "location Error, ErrCode:"
						+ aLocation.getErrorCode() + ", errInfo:"
						+ aLocation.getErrorInfo());
				// The toast is built only while the static field is null, so failures after the
				// first are only logged.
				if (null == toast) {
					toast = Toast.makeText(getContext(), "定位失败", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}

}
