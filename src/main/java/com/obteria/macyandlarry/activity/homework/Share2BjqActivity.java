/*
 * Lets the user share a homework message, with a comment, to one or more classes. onCreate binds
 * views, builds the presenter and reads the extras, in that order. The extras give a JSON class
 * list, which is sorted, a current class, which is pre-checked, and the message, whose sender,
 * text and first picture are shown. With more than one class, a grid lets the user toggle classes;
 * with exactly one, that class is checked and the range controls are hidden. Send writes the
 * checked class ids into the message's select info and calls the presenter, whose callbacks drive
 * the progress dialog, the error tip and finishing.
 */
package com.obteria.macyandlarry.activity.homework;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.homework.circle.HomeworkCircleModel;
import com.obteria.macyandlarry.business.homework.circle.HomeworkCirclePresenter;
import com.obteria.macyandlarry.business.homework.circle.ItemActionListener;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.util.BeanUtils;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.obteria.macyandlarry.util.ViewHolder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.adapter.BaseListAdapter;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Share2BjqActivity extends BaseActivity implements View.OnClickListener, BaseListAdapter.OnInternalClickListener {

	private MessageTheme message;

	private String classInfoJson;
	/**
	 * Sorted after parsing; each entry's isChecked flag is the selection that submit reads.
	 */
	private List<SSOClassInfo> classList;
	private TextView sendRangeView;
	private GridView rangeGrid;
	private EditText contentEdit;
    private ImageView attachImage;
    private TextView senderView;
    private TextView contentView;


	private ClassListAdapter classAdapter;

	private SSOClassInfo currentClass;

	

	private HomeworkCirclePresenter presenter;

	/**
	 * Tracks which arrow the send-range label shows; it flips on each tap of that label.
	 */
	private boolean rangeExpanded;

	 
	/**
	 * The sender is shown by the real name FriendDao returns for sender_id; the text is the
	 * cost-time description followed by the message text.
	 */
	private void showMessage(MessageTheme messageTheme) {
        loadAttachImage(messageTheme);
		FriendDao friendDao = new FriendDao();
		String senderName = friendDao.getRealName2(getActivityContext(),messageTheme.sender_id);
        senderView.setText(senderName);
		String content = messageTheme.getCostTimeDes()+ messageTheme.text;
        contentView.setText(content);

	}

	/**
	 * Matches on classId; false whenever there is no current class.
	 */
	private boolean isCurrentClass(SSOClassInfo info) {
		return currentClass!=null
				&& currentClass.classId.equals(info.classId);
	}

	private void initPresenter() {
		presenter = new HomeworkCirclePresenter(new HomeworkCircleModel(), resultListener);
	}

	/**
	 * Only start, finish, error and share success do anything here; the other callbacks are empty.
	 */
	private ItemActionListener resultListener = new ItemActionListener() {
		@Override
		public void onRequestFinish(){
			dismissProgressDialog();
		}

		@Override
		public void onRequestStart() {
			showProgressDialog(R.string.waiting);
		}

		@Override
		public void onRequestError(VolleyError e) {
			// Closes the progress dialog before showing the tip built by ErrorMessageHelper.
			onRequestFinish();
			ErrorMessageHelper vem = new ErrorMessageHelper();
			showTip(vem.getErrorMessage(getActivityContext(), e));
		}

		@Override
		public void onShareSuccess() {
			showToast(R.string.toast_share_success);
			finish();
		}
		
		
	
		@Override
		public void onTemplatesLoaded(List<TemplateContent> list) {
			
		}
		
		@Override
		public void onDeleteSuccess() {
			
		}
		@Override
		public void onPublishSuccess() {
			
		}
		
		@Override
		public void onCheckResult(Boolean result) {
			
		}
		@Override
		public void onEmptyData() {
			
		}
		@Override
		public void onLoadMoreSuccess() {
			
		}
		@Override
		public void onNoMoreData() {
			
		}
		@Override
		public void onRefreshSuccess() {
			
		}
		@Override
		public void onPraiseChanged(boolean result) {
			
		}
		@Override
		public void onRevokeSuccess() {
			
		}
		@Override
		public void onCollectChanged(boolean result) {
			
		}
		@Override
		public void onReplySuccess() {
			
		}
		@Override
		public void onCommentSuccess() {
			
		}
	};

    /**
     * Only the first picture attachment is shown; its URL joins the download base URL with
     * source_url.
     */
    private void loadAttachImage(MessageTheme messageTheme) {
        List<AttachDescription> attachList = messageTheme.getAttach_list();
        if (BeanUtils.noEmptyList(attachList)) {
            for (AttachDescription ad : attachList) {
                if(ad.isPic()){
                    attachImage.setVisibility(View.VISIBLE);
                    String downLoadUrl = UriUtils.concatMapUrl(
                            Init.getInstance().getDownLoadBaseUrl(), ad.source_url);
                    ImageLoader.getInstance().displayImage(downLoadUrl, attachImage, ImgOptionBuilder.getThumbImgOptions());
                    break;
                }
            }
        }
    }

	/**
	 * Checked classes are drawn in white text on the title color, unchecked ones in gray on white.
	 */
	private class ClassListAdapter extends BaseListAdapter<SSOClassInfo> {
		
		public ClassListAdapter(Context context, List<SSOClassInfo> datas) {
			super(context, datas);
		}

		@Override
		protected View bindView(int position, View itemView,ViewGroup parent) {
			if (itemView == null) {
				itemView = mInflater.inflate(R.layout.item_send_range, null);
			}

			TextView classNameText = ViewHolder.get(itemView,R.id.tv_class);
			SSOClassInfo classInfo = (SSOClassInfo) getItem(position);
			if (classInfo.isChecked) {
				classNameText.setTextColor(Color.WHITE);
				itemView.setBackgroundColor(mContext.getResources().getColor(
						com.valrivel.common.R.color.bg_title));
			} else {
				classNameText.setTextColor(mContext.getResources().getColor(
						R.color.business_gray));
				itemView.setBackgroundColor(Color.WHITE);
			}
			classNameText.setText(classInfo.className);
			return itemView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_share_2bjq);
		bindViews();
		initPresenter();
		// loadIntentData fills senderView, contentView and contentEdit, so bindViews must run
		// before it.
		loadIntentData();
		initHook();
	}

	private void initHook() {
		
	}

	private void loadIntentData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			classInfoJson = bundle.getString("classInfo");
			TypeToken<List<SSOClassInfo>> typeToken = new TypeToken<List<SSOClassInfo>>() {
			};
			try {
				// A parse failure leaves an empty class list, so nothing can be checked and submit
				// stops at the class check.
				classList = GsonUtil.fromJson(classInfoJson, typeToken);
				Collections.sort(classList);
			} catch (DataParseError e) {
				e.printStackTrace();
				classList = new ArrayList<>();
			}
			// The class passed as current starts checked in the parsed list.
			currentClass = (SSOClassInfo) bundle.getSerializable("curClassItem");
			for (SSOClassInfo classInfos : classList) {
				if (isCurrentClass(classInfos)) {
					classInfos.isChecked = true;
				}
			}

			this.message = (MessageTheme) bundle.getSerializable("share_message");

			// Only a present message gets an empty class set, which submit refills.
			if (message != null) {
				showMessage(message);
				initSelectInfo();
			}

			sendRangeView = (TextView) findViewById(R.id.tv_send_range);
			rangeGrid = (GridView) findViewById(R.id.lv_range);

			if (classList != null) {
				// The grid's class cells report clicks through OnInternalClick, which toggles
				// their checked state.
				if (classList.size() > 1) {

					sendRangeView.setVisibility(View.VISIBLE);
					rangeGrid.setVisibility(View.VISIBLE);
					classAdapter = new ClassListAdapter(getActivityContext(), classList);
					rangeGrid.setAdapter(classAdapter);
					classAdapter.setOnInViewClickListener(R.id.tv_class,this);
					rangeExpanded = false;
				} else if (classList.size() == 1) {
					sendRangeView.setVisibility(View.GONE);
					rangeGrid.setVisibility(View.GONE);
					// A single class is selected automatically, with no range controls shown.
					classList.get(0).isChecked = true;
				}
			}
			// The hint string is set as real text, so the comment is not blank unless the user
			// clears it.
			contentEdit.setText(R.string.hint_share_comment);
		}
	}

	private void initSelectInfo() {
		SelectInfo selectInfo = new SelectInfo();
		selectInfo.class_set = new HashSet<>();
		message.setSelectInfo(selectInfo);
	}

	private void bindViews() {
		ImageButton leftBtn = (ImageButton) findViewById(R.id.image_btn_left);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Share2BjqActivity.this.finish();
			}
		});
		Button rightBtn =(Button) findViewById(R.id.btn_right);
		rightBtn.setText(R.string.send);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);

        TextView titleText = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
        titleText.setText(R.string.share2_bjq);

		contentEdit = ((EditText) findViewById(R.id.et_content));
        contentEdit.addTextChangedListener(textWatcher);

        attachImage  = (ImageView) findViewById(R.id.iv_hw_attach);
        senderView  = (TextView) findViewById(R.id.tv_hw_sender);
        contentView= (TextView) findViewById(R.id.tv_hw_content);
	}

	/**
	 * Rebuilds class_set from the checked classes; for example, with two of three classes checked,
	 * the set holds those two ids. Then the class check runs before the trimmed-comment check, and
	 * each shows its own tip.
	 */
	private void submit() {
		if (message == null) {
			return;
		}
		String content = contentEdit.getText().toString().trim();
		List<SSOClassInfo> checkedClasses = new ArrayList<>();
		SelectInfo selectInfo= message.getSelect_info();
		if (selectInfo != null) {
			selectInfo.class_set.clear();
		}
		for (SSOClassInfo classInfo : classList) {
			if (classInfo.isChecked) {
				if(selectInfo!=null) {
					selectInfo.class_set.add(classInfo.classId);
				}
				checkedClasses.add(classInfo);
			}
		}
		
		if (checkedClasses.size() == 0) {
			showTip("请选择班级");
			return;
		}

		if (TextUtils.isEmpty(content)) {
			showTip("请勿发送空白文本");
			return;
		}
		presenter.share(message, content);
	}

	/**
	 * Flips the tapped class's isChecked flag and redraws the grid; submit reads these flags.
	 */
	@Override
	public void OnInternalClick(View parentView, View view, Integer position,
			Object value) {
		int id = view.getId();
		switch (id) {
		case R.id.tv_class:
			SSOClassInfo classInfo = (SSOClassInfo) value;
			classInfo.isChecked = !classInfo.isChecked;
			classAdapter.notifyDataSetChanged();
			break;
		}
	}

    /**
     * Limits the comment to MAX_LENGTH characters. When the stored text is longer than 500, a tip
     * is shown and everything from index 500 onward is deleted; for example, 510 characters lose
     * the last 10.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private CharSequence text;
        private static final int MAX_LENGTH= 500;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            this.text = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(this.text.length() > MAX_LENGTH){
                showTip("文本内容请勿超过500个文字");
                s.delete(MAX_LENGTH,this.text.length());
            }
        }
    };

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_right:
			submit();
			break;
		case R.id.tv_send_range:
			// Flips both the arrow and the grid's visibility on each tap of the send-range label.
			rangeExpanded = !rangeExpanded;
			Drawable drawableRight;
			if (rangeExpanded) {
				drawableRight = getResources().getDrawable(
						R.drawable.arrow_down);
			} else {
				drawableRight = getResources().getDrawable(
						R.drawable.arrow_right);
			}
			// 这一步很重要，使得上面设置有效
			drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(),
					drawableRight.getMinimumHeight());
			sendRangeView.setCompoundDrawables(null, null, drawableRight, null);
			if (rangeGrid.getVisibility() == View.VISIBLE) {
				rangeGrid.setVisibility(View.GONE);
			} else {
				rangeGrid.setVisibility(View.VISIBLE);
				// A fresh adapter over the same classList keeps the checked flags when the grid
				// reappears.
				ClassListAdapter adapter = new ClassListAdapter(getActivityContext(), classList);
				rangeGrid.setAdapter(adapter);
			}
			break;
		default:
			break;
		}
		
	}

}
