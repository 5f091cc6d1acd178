/*
 * Shows one school account passed in the "snschool" extra (name, description, logo) and offers
 * following it, entering its message list, viewing its history or details in a web page, and, from
 * a popup menu, clearing or unfollowing. Follow and unfollow both go through ToggleAttentionTask,
 * which calls SchoolNoBusiness.updateAttention off the UI thread and, after a successful reply,
 * either opens SchoolNoMessageListActivity or clears the school's stored messages and closes.
 * initViews must build the popup menu before the header button's click listener can show it.
 */
package com.obteria.macyandlarry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.business.SchoolNoBusiness;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.SchoolMessageLogDao;
import com.obteria.macyandlarry.entity.SnSchool;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.PopupWindowUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.http.HttpResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SchoolNoDetailActivity extends BaseActivity {
	/**
	 * Read from the intent extras in initViews and used by every click handler and by the task;
	 * the screen needs the extra, because initViews reads its fields right away.
	 */
	private SnSchool schoolNo;
	/**
	 * Built in setupMoreMenu; the item click handler switches on the item index, so the order of
	 * menuItems decides what each entry does.
	 */
	PopupWindowUtil<String> moreMenu;
	List<String> menuItems;

	/**
	 * Changes the follow state on the server, with a progress dialog shown before and dismissed
	 * after the request.
	 */
	private class ToggleAttentionTask extends FixedAsyncTask {

		// 1 follows the school account, 0 stops following it
		private Integer attentionFlag;

		public ToggleAttentionTask(Integer attention) {
			attentionFlag = attention;
		}

		/**
		 * Runs on the background thread through doInBackground; any exception is logged and null
		 * is returned, which makes handleResult throw at isSuccess and land in its catch after the
		 * dialog is already dismissed.
		 */
		protected HttpResult requestInBackground(String... params) {
			HttpResult result = null;
			try {
				result = SchoolNoBusiness.getInstance().updateAttention(SchoolNoDetailActivity.this, schoolNo.getSchoolId(), attentionFlag.intValue());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Dismisses the dialog first so it closes on every branch, then checks HTTP success, then
		 * a nonzero JSON "state", then the flag; for example state "1" with flag 1 marks the
		 * school followed, opens its message list and finishes this screen.
		 */
		protected void handleResult(HttpResult result) {
			try {
				DialogUtil.getInstance().dismissProgressDialog();
				if (result.isSuccess()) {
					JSONObject jsonObject = new JSONObject(result.getData());
					// A state of 0 is treated as a rejection, and only the server's "message" is
					// shown; the duration 0 is Toast.LENGTH_SHORT.
					if (StringUtil.parseInt(jsonObject.getString("state")) != 0) {
						if (attentionFlag == 1) {
							if (result.isSuccess()) {
								Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), 0).show();
								Intent intent = new Intent(SchoolNoDetailActivity.this, SchoolNoMessageListActivity.class);
								// Set before putExtra so the list screen receives the school
								// already marked as followed.
								schoolNo.setIsAttention(1);
								intent.putExtra("snschool", schoolNo);
								startActivity(intent);
								SchoolNoDetailActivity.this.finish();
							} else {
								Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), 0).show();
							}
						} else {
							if (result.isSuccess()) {
								Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), 0).show();
								// After unfollowing, the school's locally stored message logs are
								// deleted as well.
								new SchoolMessageLogDao().clearBySchool(SchoolNoDetailActivity.this, schoolNo.getSchoolId());
								SchoolNoDetailActivity.this.finish();
							} else {
								Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), 0).show();
							}
						}
					} else {
						Toast.makeText(SchoolNoDetailActivity.this, jsonObject.getString("message"), 0).show();
					}
				} else {
					// When the HTTP call itself fails, the raw response data is shown as the toast
					// text.
					Toast.makeText(SchoolNoDetailActivity.this, result.getData(), 0).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * execute is always called with new String[0] here, so the varargs array really is a
		 * String[] and the cast holds.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return requestInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((HttpResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			DialogUtil.getInstance().showProgressDialog(SchoolNoDetailActivity.this,
					SchoolNoDetailActivity.this.getResources().getString(R.string.loadingtip));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_no_detail);
		initViews();
	}

	/**
	 * Reads the "snschool" extra, fills the header, name, description and logo, then wires the
	 * header button, the web links and the follow and enter buttons.
	 */
	private void initViews() {
		if (getIntent().getExtras() != null) {
			schoolNo = (SnSchool) getIntent().getExtras().get("snschool");
		}
		ImageButton imgBtnLeft = (ImageButton) findViewById(R.id.image_btn_left);
		if (imgBtnLeft != null) {
			imgBtnLeft.setVisibility(View.VISIBLE);
			imgBtnLeft.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(R.string.school_no_detail_titletip);
		((TextView) findViewById(R.id.school_no_name)).setText(schoolNo.getSchoolName());
		((TextView) findViewById(R.id.school_no_des)).setText("\t\t" + schoolNo.getSchoolDes());
		// getFullUrl is static, so it turns the stored logo path into a full URL without needing
		// the BaseApi instance.
		new BaseApi();
		String logo = BaseApi.getFullUrl(this, schoolNo.getSchoolLogo());
		ImageView logoImg = (ImageView) findViewById(R.id.school_no_pic);
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = ImgOptionBuilder.getHeaderOptions(R.drawable.xxh_ico);
		// The same drawable serves as the loader's placeholder and as the image used when the URL
		// is not valid.
		if (PictureUtil.isValidPicUrl(logo)) {
			imageLoader.displayImage(logo, logoImg, options);
		} else {
			logoImg.setImageResource(R.drawable.xxh_ico);
		}
		// The header's second right button becomes the menu trigger: its text is cleared and the
		// icon is set as its background.
		Button moreBtn = (Button) findViewById(R.id.btn_right2);
		moreBtn.setText("");
		moreBtn.setVisibility(View.VISIBLE);
		moreBtn.setBackgroundResource(R.drawable.ico_more);
		setupMoreMenu(moreBtn);
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		findViewById(R.id.btn_right2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View paramView) {
				moreMenu.showActionWindow(findViewById(R.id.header_layout), getActivityContext(), menuItems);

			}
		});
		findViewById(R.id.lookhistory_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SchoolNoDetailActivity.this, CommonWebActivity.class);
				new BaseApi();
				// The URL becomes the history endpoint followed by "?userId=" with the value from
				// Init.desUserId and "&schoolId=" with the school id; the title is the school
				// name.
				String url = BaseApi.getUrl(SchoolNoDetailActivity.this, R.string.url_schoolno_showSchoolNoHistoryInfo)+"?userId="+Init.getInstance().desUserId(ProcessUtil.getUser(SchoolNoDetailActivity.this).getUserId());
				url += "&schoolId=" + schoolNo.getSchoolId();
				intent.putExtra("url", url);
				intent.putExtra("title", schoolNo.getSchoolName());
				startActivity(intent);
			}
		});
		findViewById(R.id.school_no_des).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SchoolNoDetailActivity.this, CommonWebActivity.class);
				new BaseApi();
				String url = BaseApi.getUrl(SchoolNoDetailActivity.this, R.string.url_schoolno_detail)+"?userId="+Init.getInstance().desUserId(ProcessUtil.getUser(SchoolNoDetailActivity.this).getUserId());
				url += "&schoolId=" + schoolNo.getSchoolId();
				intent.putExtra("url", url);
				intent.putExtra("title", schoolNo.getSchoolName());
				startActivity(intent);
			}
		});
		// The follow button appears unless isAttention parses to 1, and then the enter button is
		// hidden; when followed, only the follow button is hidden.
		if (schoolNo == null || StringUtil.parseInt(schoolNo.getIsAttention()) != 1) {
			findViewById(R.id.guanzhu_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.jinruxuexiaohao_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.guanzhu_layout).setVisibility(View.GONE);
		}

		findViewById(R.id.guanzhu_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flag 1 requests following; on success the task opens the message list itself.
				new ToggleAttentionTask(1).execute(new String[0]);
			}
		});
		findViewById(R.id.jinruxuexiaohao_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Entering does not contact the server; it passes the same school on and closes
				// this screen.
				Intent intent = new Intent(SchoolNoDetailActivity.this, SchoolNoMessageListActivity.class);
				intent.putExtra("snschool", schoolNo);
				startActivity(intent);
				SchoolNoDetailActivity.this.finish();
			}
		});
	}

	private void setupMoreMenu(Button moreBtn) {
		moreMenu = new PopupWindowUtil<String>();

		menuItems = new ArrayList<String>();
		menuItems.add("清空内容");
		menuItems.add("不再关注");
		moreMenu.setItemClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The clicked view's tag holds the item index, so 0 clears the logs and 1
				// unfollows, matching the order of menuItems.
				int position = (Integer) v.getTag();
				switch (position) {
				case 0: {
					// Clearing runs synchronously on the UI thread and leaves this screen open.
					new SchoolMessageLogDao().clearBySchool(SchoolNoDetailActivity.this, schoolNo.getSchoolId());
					Toast.makeText(SchoolNoDetailActivity.this, R.string.school_no_cleansuccesstip, Toast.LENGTH_LONG).show();
					break;
				}
				case 1:
					// Flag 0 requests unfollowing; on success the task also clears local logs and
					// finishes.
					new ToggleAttentionTask(0).execute(new String[0]);
					break;
				default:
					break;
				}

				// The popup is dismissed after any item, including unknown indexes.
				moreMenu.dismiss();
			}
		});
	}
}
