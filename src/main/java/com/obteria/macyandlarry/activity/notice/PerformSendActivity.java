/*
 * Composes and sends a daily-performance comment of either a positive or a negative type. onCreate
 * binds the editor and buttons, creates a PerformPresenter and a template popup, and restores a
 * draft when the intent carries extras. It also installs a global layout listener that scrolls the
 * form when the soft keyboard appears. The positive and negative buttons set sendType and ask the
 * presenter for templates; these return through PerformCallback into the popup, and picking one
 * fills the editor. Sending checks recipients and text, may ask for confirmation on positive
 * sends, fills messageTheme (storing sendType inside the selection) and calls the presenter method
 * for that type. Leaving saves a draft when the text is not blank.
 */
package com.obteria.macyandlarry.activity.notice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.activity.GroupTreeActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.business.perform.PerformCallback;
import com.obteria.macyandlarry.business.perform.PerformModel;
import com.obteria.macyandlarry.business.perform.PerformPresenter;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PerformTemplatePop;
import com.obteria.macyandlarry.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 日常表现发布窗口
 */
public class PerformSendActivity extends BaseActivity implements View.OnClickListener,PerformCallback {
	private final static int REQUEST_GROUP_TREE = 1;
	/**
	 * The chosen type picks the presenter call, the feedback_type, the success toast, and whether
	 * the recipient-count check runs; it is also stored in selectInfo.sendType so a restored draft
	 * reopens with the same type.
	 */
	public final static int TYPE_POSITIVE = 1;
    public final static int TYPE_NEGATIVE = 2;

	private Button confirmButton;
	private int messageType;
	protected EditText messageEdit;
	private Button positiveButton;
	private Button negativeButton;
	private Button sendButton;
	private  MessageTheme messageTheme = new MessageTheme();
	private String title;
	private TextView contactNameView;
	private TextView receiverCountView;
	private ImageButton leftButton;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private PerformPresenter presenter;
    private PerformTemplatePop templatePopup;
    /**
     * Kept as a field so onDestroy can remove the exact instance that was added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Last keyboard state seen, so that scrolling fires only on a hidden-to-shown change and not
     * on every layout pass.
     */
    private boolean keyboardVisible;
    private SelectInfo selectInfo = new SelectInfo();
    private int sendType = TYPE_POSITIVE;
    protected String contentText;
    private boolean isEdited;
    
    /**
     * Caps the editor at 500 characters: lastText holds the sequence passed to beforeTextChanged,
     * and when it is longer than 500 everything from index 500 on is deleted, e.g. a paste that
     * reaches 520 loses its last 20 characters.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private final static int MAX_TEXT_LENGTH = 500;
        private CharSequence lastText;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lastText = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (lastText.length() > MAX_TEXT_LENGTH) {
                showToast("最多输入500个字");
                s.delete(MAX_TEXT_LENGTH, lastText.length());
            }
        }
    };
    
	private void fillMessageTheme(){
		// The text is trimmed, so leading and trailing whitespace is dropped from both sent and
		// saved messages.
		messageTheme.text = messageEdit.getText().toString().trim();
		String create_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(System.currentTimeMillis());
		messageTheme.create_at = create_at;
		messageTheme.message_type = messageType;
		messageTheme.is_come = 0 ;
		messageTheme.is_read = 1;
		messageTheme.statu = 1;
		// Copying sendType into the selection and re-attaching it is how the type travels with the
		// message and the draft.
		selectInfo.sendType = sendType;
		messageTheme.setSelectInfo(selectInfo);
	}
	
	private void openGroupTree(){
		Intent intent = new Intent(getContext(),GroupTreeActivity.class);
		intent.putExtra("message_type", 7);
		startActivityForResult(intent, REQUEST_GROUP_TREE);
	}
	
	private void showSendResult(){
		if(sendType == TYPE_POSITIVE){
			showToast(getResources().getString(R.string.perform_positive_send_ok));
		}else {
			showToast(getResources().getString(R.string.perform_negative_send_ok));
		}
		finish();
	}
	
	private SpannableString buildRedText(String text){
		SpannableString content = new SpannableString(text);
		// The span covers the whole string; trySend uses this to show the contact prompt in red.
		content.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return content;
	}
	
	private void showTemplates(List<TemplateContent> templates){
		templatePopup.setOnItemClickListener(itemClickListener);
		templatePopup.showActionWindow(findViewById(R.id.rl_main), getContext(), templates);
	}
   
    //监听软键盘弹出，弹出时把内容向上滚动一个输入框的高度
	private void addLayoutListener(){
		keyboardVisible = false;
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Keyboard detection compares the visible window height with screenHeight: with
				// 1920 and a visible height of 1000, the 920 hidden exceeds 640 (one third), so
				// the keyboard counts as shown.
				Rect r = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				int rootViewHeight = screenHeight;
				int visibleHeight = r.bottom-r.top;
				boolean visible = rootViewHeight-visibleHeight>rootViewHeight/3;
				if(keyboardVisible && !visible || !keyboardVisible && visible){
					keyboardVisible = visible;
					if(keyboardVisible){
						// The 50 ms delay lets the resize settle before scrolling down by one
						// editor height, so the editor stays visible above the keyboard.
						messageEdit.postDelayed(new Runnable() {
							@Override
							public void run() {
								int height = messageEdit.getHeight();
								scrollView.smoothScrollBy(0, height);
							}
						}, 50);
					}
				}
			}
		};
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	private void removeLayoutListener(){
		// removeOnGlobalLayoutListener exists from API 16; older versions use the older method
		// name.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}else {
			getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		}
	}
	
	private void initPresenter(){
		presenter = new PerformPresenter(new PerformModel(),this);
		templatePopup = new PerformTemplatePop();
	}
	
	private void initFromIntent(){
		if(getIntent().getExtras()!=null){
			restoreDraft();
			messageEdit.setHint(R.string.hint_perform_edit);
			((TextView)findViewById(com.valrivel.qrcode.R.id.title)).setText(title);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnClickListener(this);
		}
	}
	
	private void  restoreDraft(){
		Bundle bundle = getIntent().getExtras();
		messageType = getIntent().getExtras().getInt("message_type");
		// A null draft leads to a fresh theme with a negative time-based id, e.g. 1000 ms becomes
		// "-1000".
		messageTheme = presenter.loadDraft();
		if (messageTheme==null) {
			messageTheme = new MessageTheme();
			String id = -System.currentTimeMillis()+"";
			messageTheme.id = StringUtil.getNotNullStr(id);
		}
		title = bundle.getString("title");
		SelectInfo info = messageTheme.getSelect_info();
		if(info!=null){
			selectInfo = info;
			// The stored type is restored along with the selection, so the send path and its
			// checks follow the draft's type.
			sendType = info.sendType;
			String name = selectInfo.getSelectedName();
			if(!TextUtils.isEmpty(name)){
				contactNameView.setText(name);
			}
		}
		String text = messageTheme.text;
		if(!TextUtils.isEmpty(text)){
			messageEdit.setText(text);
		}
	}

	private void showReceiverCount(){
		int count = selectInfo.getReceiverNum();
		// For count 12 the text is "共12个" (length 4): index 0 is black, indexes 1 to 3 (the
		// digits) red, and the last character black; a count of 0 or less leaves the view
		// unchanged.
		if (count>0) {
			String text = "共"+count+"个";
			SpannableString content = new SpannableString(text);
			content.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.setSpan(new ForegroundColorSpan(Color.RED), 1, text.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			content.setSpan(new ForegroundColorSpan(Color.BLACK), text.length()-1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			receiverCountView.setText(content);
		}
	}

	private void trySend(){
		if (isContactEmpty()) {
            // An empty selection shows no toast; instead the contact label turns into a red
            // prompt.
            contactNameView.setText(buildRedText(getResources().getString(R.string.click_to_select_contacts)));
    		return;
        }
		
        if(isContentEmpty()){
            showToast("内容不能为空");
            return;
        }
        
        // Only positive sends are checked against maxPerformNum; the 100 only fills the message
        // text.
        if(sendType==TYPE_POSITIVE && selectInfo.maxPerformNum()){
			String content = String.format(getString(R.string.toast_max_perfrom_num), 100);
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
	
	private void doSend(){
		fillMessageTheme();
		if(sendType==TYPE_POSITIVE){
			// The class check runs after fillMessageTheme, so on failure nothing is sent but
			// messageTheme already holds the current text and type.
			if(isClassEmpty()){
				showToast("未获取到学生班级信息,请更新通讯录");
				return;
			}
			// feedback_type is a fixed string for each type, set just before the presenter call.
			messageTheme.feedback_type = "好评";
			presenter.sendPositive(messageTheme);
		}else{
			messageTheme.feedback_type = "鼓励";
			presenter.sendNegative(messageTheme);
		}
	}

	private boolean isContactEmpty(){
		return selectInfo == null || selectInfo.isNoSelected();
	}
	
	private boolean isClassEmpty(){
		return selectInfo==null || selectInfo.isNoSelectedClass();
	}

	private boolean isContentEmpty(){
		return TextUtils.isEmpty(messageEdit.getText().toString().trim());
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
	public void onPositiveTemplatesLoaded(List<TemplateContent> templates) {
		showTemplates(templates);
	}
	
	@Override
	public void onSendEnd() {
		hideLoading();
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// The item is taken from the popup's own adapter by position, and its text replaces
			// the whole editor content, which still passes through textWatcher.
			TemplateContent content = (TemplateContent) templatePopup.getAdapter().getItem(position);
			messageEdit.setText(content.content);
			templatePopup.dismiss();
		}
	};
	
	@Override
	public void onNegativeTemplatesLoaded(List<TemplateContent> templates) {
		showTemplates(templates);	
	}

	@SuppressLint("NewApi")
	protected void bindViews() {
		leftButton = (ImageButton) findViewById(R.id.image_btn_left);
		scrollView = (ScrollView) findViewById(R.id.sv_parent);
		messageEdit = (EditText) findViewById(R.id.et_edit_message);
		// The length cap applies to typed, pasted and template text alike, because every change
		// goes through this watcher.
		messageEdit.addTextChangedListener(textWatcher);
		messageEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				messageEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 200);
				
			}
		});
		
		Button right = (Button) findViewById(R.id.btn_right);
		right.setText(R.string.send);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(this);
		
		findViewById(R.id.layout_select_contact).setOnClickListener(this);
		contactNameView = (TextView) findViewById(R.id.tv_sc_content);

		positiveButton = (Button) findViewById(R.id.img_btn_positive);
		negativeButton = (Button) findViewById(R.id.img_btn_negative);
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	protected void saveDraft() {
		// A draft is saved only when the trimmed text is not blank; this screen has no attachments
		// to consider.
		if (!isContentEmpty()) {
			fillMessageTheme();
			presenter.saveDraft(messageTheme);
			showToast("日常表现草稿已保存");
            LogUtil.i("保存到草稿");
		}
	}

	@Override
	public void onPositiveSendSuccess() {
		showSendResult();
	}
	
	@Override
	public void onNegativeSendSuccess() {
		showSendResult();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,	Intent data) {
		if(requestCode == REQUEST_GROUP_TREE && resultCode == Activity.RESULT_OK && data!=null){
			 Bundle args = data.getExtras();   
			 if (args!=null) {
				 // The selection comes from the application cache under "select_info"; the
				 // returned extras are only checked for null.
				 selectInfo = (SelectInfo) ((UxinApplication) getApplication()).getCache().get("select_info");
				 messageTheme.setSelectInfo(selectInfo);
				 contactNameView.setText(selectInfo.getSelectedName());
			 }
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before every click action.
		AttachmentOpener.hideSoftInput(getContext(), messageEdit);
		switch (v.getId()) {
		case R.id.layout_select_contact:
			openGroupTree();
			break;
		case R.id.image_btn_left:
			saveDraft();
			finish();
			break;
		case R.id.btn_right:
			trySend();
			break;
		case R.id.img_btn_positive:
			// The type changes as soon as a button is pressed, even if the user then closes the
			// template popup without choosing.
			sendType = TYPE_POSITIVE;
			presenter.loadPositiveTemplates();
			break;
		case R.id.img_btn_negative:
			sendType = TYPE_NEGATIVE;
			presenter.loadNegativeTemplates();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_perform_send);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		bindViews();
        initPresenter();
		initFromIntent();
        // Added after the views are bound, because the listener uses messageEdit and scrollView.
        addLayoutListener();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the decor view no longer calls back into this
		// activity.
		removeLayoutListener();
		super.onDestroy();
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

}
