/*
 * Shows one contact's profile and lets the viewer call or message them. onCreate either binds a
 * serialized Friend passed in the intent or reads a person id, and loadFriend then finds the data
 * in one of three places: the logged-in user, the local FriendDao, or a UserApi request.
 * bindProfile fills the views from that Friend. It decides whether the phone number and buttons
 * show by comparing the viewer with the profile and with the teacher role. The dial button goes
 * through requestDial, which asks for call permission before dialPhone opens the dialer.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.UserApi;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.permission.RxPermissions;
import com.obteria.macyandlarry.util.LogUtil;

import rx.functions.Action1;

public class FriendProfileActivity extends BaseActivity {
	
	/**
	 * Read from the "person_id" extra, and only when the intent carries no "friend" extra;
	 * loadFriend depends on it being set.
	 */
	private String personId;
	private FriendDao friendDao;
	private String reserved;
	/**
	 * The Friend on screen, taken from the intent extra or assigned by loadFriend.
	 */
	private Friend friend;
	
	/**
	 * Can run from onCreate, from loadFriend, or later from the network callback, so it must only
	 * read from the Friend passed in and not from the field.
	 */
	private void bindProfile(final Friend friend) {
		ImageButton leftBtn = (ImageButton) findViewById(R.id.image_btn_left);
		if (leftBtn != null) {
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FriendProfileActivity.this.finish();
				}
			});
		}
		
		User user = ProcessUtil.getUser(this);
		
		// Viewing your own profile hides the message and dial buttons but shows your number. A
		// viewer whose type equals the teacher role gets the number and the dial button. Any other
		// viewer gets neither.
		if (user.getUserId().equals(friend.getUserId())) {
			findViewById(R.id.operate_btn).setVisibility(View.GONE); // 隐藏发消息按钮
			findViewById(R.id.phone_button).setVisibility(View.GONE); // 隐藏通讯按钮
			findViewById(R.id.phone_textview_rl).setVisibility(View.VISIBLE);
			findViewById(R.id.phone).setVisibility(View.VISIBLE);
		} else if (ProcessUtil.getUser(getContext()).getType()
				.equals(Init.getInstance().getRoleTeacher())) {
			findViewById(R.id.phone_button).setVisibility(View.VISIBLE); // 显示通讯按钮
			findViewById(R.id.phone_textview_rl).setVisibility(View.VISIBLE);
			findViewById(R.id.phone).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.phone_button).setVisibility(View.GONE); // 隐藏通讯按钮
			findViewById(R.id.phone_textview_rl).setVisibility(View.GONE);
			findViewById(R.id.phone).setVisibility(View.GONE);
		}
		TextView title = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		title.setText(getResources().getString(R.string.detail_info));
		// The download base URL is joined only when the friend has an image path; otherwise the
		// drawee is given the empty string unchanged.
		String headerUrl = "";
		if (!TextUtils.isEmpty(friend.getHeader_image_url())) {
			headerUrl = UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), friend.getHeader_image_url());
		}
		final SimpleDraweeView image_view = (SimpleDraweeView)findViewById(R.id.header);
		image_view.setImageURI(headerUrl);
		
		if (friend.getType().equals(Init.getInstance().getRoleTeacher())) {
		}
		((TextView) findViewById(R.id.register_name)).setText(friend
				.getRealName());
		String mobile = friend.getMobile();
		((TextView) findViewById(R.id.phone)).setText(mobile);

		// Falls back to fixed placeholder text when the signature is null or empty.
		String sign = TextUtils.isEmpty(friend.getSign()) ? "未填写" : friend
				.getSign();
		((TextView) findViewById(R.id.sign)).setText(sign);
		
		findViewById(R.id.image_btn_right).setVisibility(View.GONE);

		findViewById(R.id.phone_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestDial(friend);  //请求打电话
					}
				}
		);

		// 向人发发送消息按钮
		((Button) findViewById(R.id.operate_btn)).setText("发消息");
		// Needs a non-empty user id. It passes it as "receiver_id" to ChatDetailActivity and
		// closes this screen, so going back skips the profile.
		findViewById(R.id.operate_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						String uid = friend.getUserId();
						if (TextUtils.isEmpty(uid)) {
							showToast("接受者信息不存在");
							return;
						}

						Intent intent = new Intent(FriendProfileActivity.this,
								ChatDetailActivity.class);
						intent.putExtra("receiver_id", uid);
						startActivity(intent);
						FriendProfileActivity.this.finish();
					}
				});
	}

	/**
	 * Tries sources in order: the logged-in user if the id is their own, then the local FriendDao,
	 * then a remote request. Needs personId and friendDao set first, as onCreate does.
	 */
	private void loadFriend() {
		try {
			User u = ProcessUtil.getUser(this);
			Friend f;
			// For example, if personId matches the logged-in user's id, the user's fields are
			// copied into a new Friend and no lookup is made.
			if (u != null && personId.equals(u.getUserId())) {
				f = new Friend();
				f.setRegisterName(u.getRegisterName());
				f.setRealName(u.getRealName());
				f.setGender(u.getGender());
				f.setHeader_image_url(u.getHeader_image_url());
				f.setMobile(u.getMobile());
				f.setUserId(u.getUserId());
				f.setType(u.getType());
				f.setSign(u.getSign());
				bindProfile(f);
			} else {
				f = friendDao.getFriendByUserId(this, personId);
				// When the friend is not stored locally, binding happens later in the response
				// listener, which removes the loading indicator before filling the views.
				if (f == null) {
					showLoading(R.string.waiting);
					Response.Listener<Friend> listener = new Response.Listener<Friend>() {
						@Override
						public void onResponse(Friend response) {
							FriendProfileActivity.this.hideLoading();
							bindProfile(response);
						}
					};
					UserApi.getUserProfile(getContext(), personId, listener, getErrorListener(), null);
				} else {
					bindProfile(f);
				}
			}
			friend = f;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialer opens only after the callback reports the permissions granted; a refusal shows a
	 * short toast and nothing else.
	 */
	private void requestDial(final Friend friend) {
		RxPermissions rxPermissions = RxPermissions.getInstance(getContext());
		 rxPermissions.request(PermissionConfig.CALL_PHONE_PERMISSIONS).subscribe(new Action1<Boolean>() {
			 @Override public void call(Boolean granted) {
				 if (granted) {  //所有权限都被成功授予
					 LogUtil.d("所有权限允许");
					 // 电话权限被授予后才能发起打电话操作
					 dialPhone(friend);
					 
				 } else {  //至少一个权限被拒绝
					 LogUtil.e("部分权限拒绝");
					 Toast.makeText(getContext(),R.string.permission_dail_refuse,Toast.LENGTH_SHORT).show();
				 }
			 }
		 });
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. If
	 * starting it throws, for example because no app handles the intent, a toast appears instead.
	 */
	private void dialPhone(Friend friend) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			Uri data = Uri.parse(friend.getType().equals(Init.getInstance().getRoleTeacher()) ? "tel:" + friend.getMobile()
					: "tel:" + friend.getMobile());
			intent.setData(data);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, "此机器不支持电话", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friend_profile);

		Intent i = getIntent();
		// Without extras nothing is bound and the layout stays as inflated.
		if (i.getExtras() != null) {
			// A serialized Friend extra takes priority and skips every lookup.
			friend = (Friend) getIntent().getSerializableExtra("friend");
			if (friend != null) {
				//如果intent中传递了friend对象，则直接使用给出的数据
				bindProfile(friend);
			} else {
				personId = getIntent().getExtras().getString("person_id");
	
				friendDao = new FriendDao();
				loadFriend();
			}
		}
	}
	
}
