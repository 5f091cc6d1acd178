/*
 * Chat-info screen for one person, opened with "person_id" and "person_name" extras. setupViews
 * shows the passed name right away. It then starts LoadFriendTask, which reads the local FriendDao
 * off the main thread, and on the UI thread replaces the name with the stored register name and
 * loads the header image. Tapping the header opens FriendProfileActivity for the same id. A single
 * lazily created ProgressDialog is shown while the task runs.
 */
package com.obteria.macyandlarry.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.qrcode.R;

public class FriendProfileChatInfoActivity extends BaseActivity {
	
	private String personId;
	private String personName;
	private ProgressDialog progressDialog;
	private FriendDao friendDao;
	
	private void setupViews(){
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("聊天信息");
		((TextView) findViewById(com.ecom.jiaxiaoxinshi.R.id.person_name)).setText(personName);
		
		findViewById(com.ecom.jiaxiaoxinshi.R.id.header_lay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Passes only the id, so FriendProfileActivity falls back to its own lookup
				// instead of reusing the Friend loaded here.
				Intent i = new Intent(FriendProfileChatInfoActivity.this, FriendProfileActivity.class);
				i.putExtra("person_id", personId);
				startActivity(i);
			}
		});
		View add_layout = findViewById(com.ecom.jiaxiaoxinshi.R.id.add_layout);
		add_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		
		// Started from setupViews, so friendDao and personId must already be set before this call.
		LoadFriendTask task = new LoadFriendTask();
		task.execute();
		
		super.hideRightButton();
	}
	
	private class LoadFriendTask extends FixedAsyncTask<Void, Void, Friend> {
		
		/**
		 * Holds the exception thrown by the background read so onPostExecute, which runs on the UI
		 * thread, can report it.
		 */
		private Exception error;

		@Override
		protected void onPreExecute() {
			showProgress();
		}
		
		@Override
		protected Friend doInBackground(Void... params) {
			// A failure is stored and null returned. onPostExecute can then tell "not stored
			// locally" (no error) apart from a failed read (error set).
			try {
				return friendDao.getFriendByUserId(FriendProfileChatInfoActivity.this, personId);
			} catch (Exception e) {
				this.error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Friend result) {
			hideProgress();
			
			// If there is no result and no error, the name passed in the intent stays and no image
			// is loaded.
			if (result != null) {
				((TextView) findViewById(com.ecom.jiaxiaoxinshi.R.id.person_name)).setText(result
						.getRegisterName());
				String imgUrl = "";
				if (!TextUtils.isEmpty(result.getHeader_image_url())) {
					imgUrl = UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), result.getHeader_image_url());
				}
				
				// The default header drawable comes from the image options; imgUrl stays empty
				// when the friend has no image path.
				ImageLoader.getInstance().displayImage(imgUrl,
	                    (ImageView)findViewById(com.ecom.jiaxiaoxinshi.R.id.header), ImgOptionBuilder.getHeaderOptions(com.ecom.jiaxiaoxinshi.R.drawable.f_default_header));
			} else if (error != null) {
				Toast.makeText(FriendProfileChatInfoActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The dialog is built on the first call and reused after that; it is indeterminate and can be
	 * cancelled by the user.
	 */
	protected ProgressDialog showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(com.ecom.jiaxiaoxinshi.R.string.waiting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
		}
		
		progressDialog.show();
		
		return progressDialog;
	}

	/**
	 * Requires showProgress to have run first, since progressDialog starts null. An
	 * IllegalArgumentException from dismiss is ignored.
	 */
	protected void hideProgress() {
		try {
			progressDialog.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.ecom.jiaxiaoxinshi.R.layout.act_friend_profile_chatinfo);
		
		Intent i = getIntent();
		// With no extras, neither the views nor the task are set up.
		if(i.getExtras() != null){
			personId = getIntent().getExtras().getString("person_id");
			personName = getIntent().getExtras().getString("person_name");
			LogUtil.i("person_id=" + personId
					+ "; person_name=" + personName);
			
			friendDao = new FriendDao();
			setupViews();
		}
	}
}
