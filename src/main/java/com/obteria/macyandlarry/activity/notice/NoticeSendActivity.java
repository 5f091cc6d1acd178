/*
 * Composes and sends a notice. onCreate binds the views and a SendInfoManager that owns the text
 * and media inputs, then builds a SendPresenter. Only when the launching intent carries extras
 * does it restore the presenter's draft into the contact label, the text and the attachments. The
 * recipient selection comes back from GroupTreeActivity and template text from
 * TemplateGroupActivity, both through onActivityResult. Sending checks contacts and content, may
 * ask for confirmation, copies the inputs into messageTheme and hands it to the presenter, whose
 * SendCallback methods drive the loading dialog and toasts. Leaving saves a draft when there is
 * text or an attachment, and upload progress events update the open loading dialog.
 */
package com.obteria.macyandlarry.activity.notice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.GroupTreeActivity;
import com.obteria.macyandlarry.activity.TemplateGroupActivity;
import com.obteria.macyandlarry.activity.base.BaseMsgActivity;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.business.notice.send.SendCallback;
import com.obteria.macyandlarry.business.notice.send.SendModel;
import com.obteria.macyandlarry.business.notice.send.SendPresenter;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.SendInfoManager;
import com.obteria.macyandlarry.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 通知发布窗口
 */
public class NoticeSendActivity extends BaseMsgActivity implements View.OnClickListener,SendCallback,SendInfoManager.SendInfoManagerListener {
	/**
	 * Request codes that tell the two child screens apart in onActivityResult; every result is
	 * also forwarded to SendInfoManager whatever its code.
	 */
	private static final int REQUEST_GROUP_TREE = 1;
	private static final int REQUEST_TEMPLATE = 2;
    
	private SendPresenter presenter;
	private TextView contactNameView;

	private int messageType;
	private View templateLayout;
	/**
	 * Replaced by the loaded draft in restoreDraft; fillMessageTheme then changes this same object
	 * in place, so the draft id set there is kept for both send and save.
	 */
	private MessageTheme messageTheme = new MessageTheme();
	protected String sendTitle;
	private String title;
	private SendInfoManager sendInfoManager;
	/**
	 * Replaced by the selection read from the application cache after contact picking; the null
	 * check in isContactEmpty covers a missing cache entry.
	 */
	private SelectInfo selectInfo = new SelectInfo();
	private ImageButton leftButton;

	private void initPresenter(){
		presenter = new SendPresenter(new SendModel(),this);
	}
	
	private void initViews(){
		// Draft restore, the template row, the title and the back button are all set up only when
		// the intent has extras; otherwise messageType stays 0 and messageTheme stays a fresh
		// instance.
		if(getIntent().getExtras()!=null){
			restoreDraft();
			templateLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_show_hw_deadline).setVisibility(View.GONE);
			findViewById(R.id.layout_select_hw_deadline).setVisibility(View.GONE);
			sendInfoManager.setTextHint(R.string.hint_notice_send);
			((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(title);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnClickListener(this);
		}
	}
	
	private void  restoreDraft(){
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt gives 0 when the key is absent.
		messageType = getIntent().getExtras().getInt("message_type");
		messageTheme = presenter.loadDraft();
		if (messageTheme==null) {
			messageTheme = new MessageTheme();
			// With no draft, the theme gets a negative id built from the current time, e.g. 1000
			// ms becomes "-1000".
			String id = -System.currentTimeMillis()+"";
			messageTheme.id = StringUtil.getNotNullStr(id);
		}
		title = bundle.getString("title");
		if(messageTheme.getSelect_info()!=null){
			selectInfo = messageTheme.getSelect_info();
			String name = selectInfo.getSelectedName();
			if(!TextUtils.isEmpty(name)){
				contactNameView.setText(name);
			}
		}
		String text = messageTheme.text;
		if(!TextUtils.isEmpty(text)){
			sendInfoManager.setTextContent(text);
		}
		 
		List<AttachDescription> urls = messageTheme.getAttach_list();
		// Draft attachments replace the inherited list only when non-empty; either way the
		// resulting list is pushed into the manager on the next line.
		if(urls!=null && urls.size()>0){
			attachments = urls;
		}
		sendInfoManager.setMediaData(attachments);
	}

	private void trySend(){
		// Pull the attachments the user has now, so that isContentEmpty and fillMessageTheme work
		// on the current list rather than the restored one.
		attachments = sendInfoManager.getAttachList();
		if (isContactEmpty()) {
            showToast("请选择联系人");
			return;
		}
		if (isContentEmpty()) {
			showToast("内容不能为空");
			return;
		}

		// The dialog offers going back to the recipient tree or sending anyway; the 500 only fills
		// the message text.
		if (messageTheme.maxNoticeSendNum()) {
			String content = String.format(getString(R.string.toast_max_notice_send_num), 500);
			showConfirmDialog(getString(R.string.welcom_tip),content, getString(R.string.reselect), getString(R.string.toast_still_send), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							openGroupTree();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							doSend();
						}
					}, null);
		}else {
			doSend();
		}
	}
	
	private void doSend() {
		fillMessageTheme();
		presenter.send(messageTheme);
	}

	private boolean isContactEmpty(){
		return selectInfo == null || selectInfo.isNoSelected();
	}

	private boolean isContentEmpty(){
		// Content counts as present if there is text or at least one attachment, so a notice with
		// only attachments passes.
		return (TextUtils.isEmpty(sendInfoManager.getTextContent()) && (attachments==null||attachments.size()==0));
	}

	private  void fillMessageTheme(){
		Map<String, Object> msg = new  ArrayMap<String, Object>();
		msg.put("subject", MessageTypeUtil.getTypeTitle(messageType));
		msg.put("content", sendInfoManager.getTextContent());
		msg.put("url", attachments);
        messageTheme.text = sendInfoManager.getTextContent();
		messageTheme.setAttach_list(attachments);
		// create_at is recomputed on every send and draft save, so a saved draft carries the time
		// it was last saved.
		String create_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
		messageTheme.create_at = create_at;
		messageTheme.message_type = messageType;
		messageTheme.is_come = 0 ;
		messageTheme.is_read = 1;
		messageTheme.statu = 1;
	}
	
	private void openTemplateSelect(){
		startActivityForResult(new Intent(getContext(),TemplateGroupActivity.class), REQUEST_TEMPLATE);
	}
	
	private void openGroupTree(){
		// Opened both from the contact row and from the dialog's reselect button.
		Intent intent = new Intent(getContext(),GroupTreeActivity.class);
		intent.putExtra("message_type", 6);
		startActivityForResult(intent, REQUEST_GROUP_TREE);
	}


	@Override
	public void onSendStart() {
		showLoading("正在发送...");
	}

	@Override
	public void onSendError(VolleyError result) {
		showToast(getContext().getString(R.string.send_failure_tip)
				+ ":" + new ErrorMessageHelper().getErrorMessage(getContext(), result));
	}

	@Override
	public void onSendEnd() {
		hideLoading();
	}

	@SuppressLint("NewApi")
	protected void bindViews() {
		leftButton = (ImageButton) findViewById(R.id.image_btn_left);
		Button right = (Button) findViewById(R.id.btn_right);
		right.setText(R.string.send);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(this);

		findViewById(R.id.layout_select_course).setVisibility(View.GONE);
		// The manager must exist before initViews runs, because restoreDraft writes text, hint and
		// media into it.
		sendInfoManager = new SendInfoManager(this, findViewById(R.id.rl_main), this);
		findViewById(R.id.layout_select_contact).setOnClickListener(this);
		contactNameView = (TextView) findViewById(R.id.tv_sc_content);

		templateLayout = findViewById(R.id.layout_select_template);
		templateLayout.setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title_hint)).setText(R.string.perform_send_hint);
	}

	protected void saveDraft() {
		attachments = sendInfoManager.getAttachList();
		
		if (!isContentEmpty()) {
			fillMessageTheme();
			presenter.saveDraft(messageTheme);
			showToast(MessageTypeUtil.getTypeTitle(messageType)+"草稿已保存");
            LogUtil.i("保存到草稿");
		}
	}

	@Override
	public void onSendSuccess() {
        showToast(getResources().getString(R.string.notice_send_ok)+selectInfo.getSelectedName());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("onActivityResult begin");
		// The picked selection is read from the application cache under "select_info", not from
		// the returned extras, which are only checked for null; copying it into messageTheme keeps
		// a later draft in step.
		if(requestCode == REQUEST_GROUP_TREE && resultCode == Activity.RESULT_OK && data!=null){
			 Bundle args = data.getExtras();   
			 if (args!=null) {
				 selectInfo = (SelectInfo) ((UxinApplication) getApplication()).getCache().get("select_info");
				 messageTheme.setSelectInfo(selectInfo);
				 contactNameView.setText(selectInfo.getSelectedName());
			 }
		}else if(requestCode == REQUEST_TEMPLATE && resultCode == Activity.RESULT_OK && data!=null){
			String template = data.getExtras().getString("template_content");
			sendInfoManager.setTextContent(template);
		}
		// Every result reaches SendInfoManager, including codes this method does not handle
		// itself.
		sendInfoManager.onActivityResult(requestCode, resultCode, data);
		LogUtil.d("onActivityResult end");
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any of the actions below run.
		sendInfoManager.hideKeyboard();
		switch (v.getId()) {
		case R.id.image_btn_left:
			saveDraft();
			finish();
			break;
		case R.id.layout_select_contact:
			openGroupTree();
			break;
		case R.id.btn_right:
			trySend();
			break;
		case R.id.layout_select_template:
			openTemplateSelect();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d("onCreate");
		setContentView(R.layout.act_hw_send);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Order matters: views and the manager first, then the presenter, because initViews needs
		// both to restore the draft.
		bindViews();
		initPresenter();
		initViews();
		registerEventBus();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterEventBus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The manager is released on every stop, not only when the activity is destroyed.
		sendInfoManager.release();
	}

	public void onEventMainThread(MessageSender event) { 
		LogUtil.d("上传进度:current"+event.current+"--total="+event.total);
		// Updates appear only while the loading dialog from showLoading is showing; once the
		// upload is finished the text switches to the waiting message while the send continues.
		if(progressDialog!=null && progressDialog.isShowing()){
			if (event.finished) {
				progressDialog.setMessage(getString(R.string.waiting));
			}else{
				String text = "正在上传附件："+event.getProgressText();
				progressDialog.setMessage(text);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held key repeats with a count above 0, so a draft is saved once per press; super still
		// handles the key.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			saveDraft();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void smLoading() {
		showLoading("请稍候...");
	}

	@Override
	public void smhideLoading() {
		hideLoading();
	}
}
