/*
 * Runs a one-to-one or group chat screen: the receiver_id or group_id intent extra picks the
 * conversation, and LoadMessagesTask reads history from MessageDao ten rows at a time, prepending
 * each page on first load, on pull-to-refresh and on a CHATLIST broadcast. Text, picked or shot
 * photos (resampled by ImageResampleTask) and recorded voice all go through createAndSendMessage,
 * which builds the message, stores it locally as sending, shows it and posts it through
 * FileUploader. A success swaps the local row for the server reply; a failure marks the message
 * failed. The shared messages list backs ChatMessageAdapter, so every change to it needs
 * notifyDataSetChanged. Each input path sets messageType before buildMessage copies it.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.ChatMessageAdapter;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.message.FileUploader;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.config.PermissionConfig;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Action;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.AudioPlayUtil;
import com.obteria.macyandlarry.util.DateUtil;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.MediaRecorderUtil;
import com.obteria.macyandlarry.util.MediaUtil;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.PopupWindowUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.obteria.macyandlarry.util.UriUtils;
import com.obteria.macyandlarry.widget.VoiceRecordDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.galleryfinal.CoreConfig;
import com.valrivel.common.galleryfinal.FunctionConfig;
import com.valrivel.common.galleryfinal.GalleryFinal;
import com.valrivel.common.galleryfinal.listener.GlidePauseOnScrollListener;
import com.valrivel.common.galleryfinal.loader.GlideImageLoader;
import com.valrivel.common.galleryfinal.model.PhotoInfo;
import com.valrivel.common.permission.RxPermissions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.functions.Action1;

/**
 * Pull-to-refresh asks for the next older page. The recorder callbacks drive the talk button, the
 * VoiceRecordDialog and voice sending.
 */
public class ChatDetailActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>, MediaRecorderUtil.OnMediaRecorderUtilListener,
		MediaRecorderUtil.OnRecordBtnListener {
	/**
	 * Long-press menu; its item data holds the Message the chosen action applies to.
	 */
	private PopupWindowUtil<Action> actionPopup;
	/**
	 * Set in onCreate so the anonymous listeners can use the activity as a Context.
	 */
	private ChatDetailActivity activityRef;
	/**
	 * Registered in onCreate for the CHATLIST action and unregistered in onDestroy. Only an extra
	 * "state" equal to "haveMessage" triggers a reload. The adapter is cleared first because
	 * LoadMessagesTask takes its page offset from messages.size().
	 */
	private BroadcastReceiver chatListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				String state = intent.getExtras().getString("state");
				if (state != null && state.equals("haveMessage")) {
					messageAdapter.clear();
					loadMessages();
				}
			}
		}
	};
	/**
	 * onActivityResult reads this for request code 1 and resamples it only when the file has a
	 * length above zero.
	 */
	private File cameraFile;
	protected static final float CANCEL_OFFSET = -150f;
	/**
	 * Result for AtPersonActivity; it is checked after the result-code branches, so it is handled
	 * for any result code as long as an intent comes back.
	 */
	private static final int REQUEST_AT_PERSON = 17;
	// 从相册中选择图片
	private static final int REQUEST_GALLERY = 926;
	// 拍照取图
	private static final int REQUEST_CAMERA = 1612;
	// 是否在退出时保存草稿
	protected boolean draftEnabled;
	/**
	 * A child screen returning this code closes the chat as well.
	 */
	public static int RESULT_CLOSE = -100;
	// 判断历史记录加载完毕
	protected boolean historyExhausted;
	/**
	 * Hold-to-talk button; it is the view MediaRecorderUtil listens on, so it must be found before
	 * initRecorder runs.
	 */
	private Button voiceButton;
	private LinearLayout mediaLayout;
	private Button sendButton;
	/**
	 * This field and atCidBuffer build up every selection's names and cids by plain concatenation,
	 * with no separator added between selections.
	 */
	private String atNameBuffer;
	private String atName;
	private ProgressDialog progressDialog;
	/**
	 * Set when a message is created and subtracted from the finish time in the send-complete logs.
	 */
	private long sendStartMillis;
	private ImageButton moreButton;
	private ImageButton keyboardButton;
	private PullToRefreshListView refreshListView;
	private String atCidBuffer;
	private ChatMessageAdapter messageAdapter;
	private EditText inputEditText;
	private ListView messageListView;
	private ImageButton voiceSwitchButton;
	private FriendDao friendDao;
	private GroupDao groupDao;
	/**
	 * Backing list of ChatMessageAdapter: older pages are inserted at index 0 and new or failed
	 * sends are appended.
	 */
	private List<Message> messages = new ArrayList<Message>();
	/**
	 * When groupId is non-empty it becomes the receiver of outgoing messages; chatType is "1" for
	 * a person and "2" for a group.
	 */
	private String receiverId, senderId, groupId, groupName, chatType, receiverName;
	private File photoFile;
	private MessageDao messageDao;
	// 消息类型
	private int messageType;
	// 待发送的分享图片消息
	private Message pendingShareMessage = null;
	// 弹窗中的list数据
	private List<Action> actionItems = new ArrayList<Action>();
	/**
	 * Popup title for the user's own messages; it stays empty when ProcessUtil has no user.
	 */
	private String myName = "";
	/**
	 * Last local audio path given to buildMessage; a successful resend copies it onto the resent
	 * message's audio_path, whichever message that is.
	 */
	private String pendingAudioPath;
	// 录音类型
	private int recordType = 0;
	// 语音采样率
	private int sampleRate = 0;
	// 语音最大录制时长
	private int maxRecordSeconds = 180;
	// 发送图片大小限制
	public static final long MAX_FILE_SIZE = 20 * 1024 * 1024;
	/**
	 * Created in initRecorder; onStop calls stopMusic on it.
	 */
	private AudioPlayUtil audioPlayer;
	/**
	 * Created at the end of bindViews, after its try block, so it exists even if view binding
	 * threw.
	 */
	private VoiceRecordDialog voicePopup;
	/**
	 * Row callbacks from the adapter; the three long-click variants all open the same action menu.
	 */
	protected ChatMessageAdapter.MessageItemListener messageItemListener = new ChatMessageAdapter.MessageItemListener() {

		@Override
		public void onContentLongClick(Message message, View view) {
			showMessageActions(message, view);
		}

		@Override
		public void onVoiceClick(Message message, ImageButton imageButton, ImageView voiceReadImageView) {
			LogUtil.i("start play music................");
			// is_come 1 marks a received message, so the received-bubble drawables are chosen;
			// anything else gets the sent-bubble set.
			if (message.is_come == 1) {
				audioPlayer.configResource(R.drawable.sound_black3, R.drawable.chat_voice_receive);
			} else {
				audioPlayer.configResource(R.drawable.sound_white3, R.drawable.chat_voice_send);
			}
			audioPlayer.playMusic(message.audio_path, imageButton);
		}

		@Override
		public void onAvatarClick(Message message) {
			Intent intent = new Intent(activityRef, FriendProfileActivity.class);
			// The intent is built first but only started when the message has a non-empty
			// sender_id.
			if (message != null && !TextUtils.isEmpty(message.sender_id)) {
				intent.putExtra("person_id", message.sender_id);
				startActivity(intent);
			}
		}

		@Override
		public void onImageClick(Message message) {
			// Images and attachments both open the same viewer, at index 0.
			AttachmentOpener.openImageViewer(activityRef, 0, message, 0);
		}

		@Override
		public void onImageLongClick(Message message, View view) {
			showMessageActions(message, view);
		}

		@Override
		public void onAttachmentClick(Message message) {
			AttachmentOpener.openImageViewer(activityRef, 0, message, 0);
		}

		@Override
		public void onVoiceLongClick(Message message, View view) {
			showMessageActions(message, view);
		}

		@Override
		public void onSendStateClick(Message message) {
		}

		@Override
		public void onLinkClick(Message message) {
		}
	};

	/**
	 * Reads the message stored by showMessageActions and the Action at the clicked position. The
	 * popup is dismissed after every choice.
	 */
	private AdapterView.OnItemClickListener actionClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Message infoMessage = (Message) actionPopup.getItemData();
			Action action = (Action) actionPopup.getAdapter().getItem(position);
			switch (action) {
				case RESEND:
					resendMessage(infoMessage);
					break;
				case COPY:
					copyToClipboard(getMessageText(infoMessage));
					break;
				case DELETE:
					// This removal runs whatever deleteMessage returned, so the row leaves the
					// on-screen list even when the database delete reports failure. After a
					// successful delete it finds nothing left to remove.
					deleteMessage(infoMessage);
					messages.remove(infoMessage);
					messageAdapter.notifyDataSetChanged();
					AttachmentOpener.showChatTab(getContext());
					break;
				case FORWARD:
					Bundle myBundle = new Bundle();
					// "1" marks a one-to-one message and "2" a group one, based on whether
					// group_id is empty, before the message is handed to GroupTreeActivity with
					// message_type 9.
					infoMessage.message_source = TextUtils.isEmpty(infoMessage.group_id) ? "1" : "2";
					myBundle.putSerializable("forward_msg", infoMessage);
					myBundle.putInt("message_type", 9);
					openActivity(GroupTreeActivity.class, myBundle);
				// FORWARD falls through into default, which does nothing more.
				default:
					break;
			}
			actionPopup.dismiss();
		}
	};
	// 已@的人, key为cid, value为姓名
	private Map<String, String> mentionMap = new HashMap<String, String>();

	/**
	 * The view argument is not used; the keyboard is always requested for inputEditText, and any
	 * exception is only printed.
	 */
	private void showKeyboard(View input) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(inputEditText, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the menu for one message. COPY appears only when the parsed text is non-empty and
	 * DELETE always appears. RESEND replaces FORWARD while the message is failed or still sending.
	 * For example, a successfully sent image with no text gets DELETE and FORWARD.
	 */
	private void showMessageActions(Message infoMessage, View view) {
		hideInputMethod();
		actionItems.clear();
		if (!TextUtils.isEmpty(getMessageText(infoMessage))) {
			actionItems.add(Action.COPY);
		}
		actionItems.add(Action.DELETE);
		// 发送失败或发送中的消息可重发,其余可转发
		if (AppConfig.SEND_STATE_FAILED.equals(infoMessage.send_state) || AppConfig.SEND_STATE_SENDING.equals(infoMessage.send_state)) {
			actionItems.add(Action.RESEND);
		} else {
			actionItems.add(Action.FORWARD);
		}
		int isCome = StringUtil.parseInt(infoMessage.is_come);
		// Received messages are titled with the group name when there is one, because it is set
		// after, and so overrides, the person's name. Own messages use myName.
		if (1 == isCome) {// 收到消息
			if (receiverName != null && receiverName.length() > 0) {
				actionPopup.setTilte(receiverName);
			}
			if (groupName != null && groupName.length() > 0) {
				actionPopup.setTilte(groupName);
			}
		} else {
			actionPopup.setTilte(myName);
		}
		actionPopup.setOnItemClickListener(actionClickListener);
		actionPopup.setItemData(infoMessage);
		actionPopup.showActionWindow(view, getContext(), actionItems);
	}

	/**
	 * Thin wrapper; the listener receives the Message the server returns.
	 */
	private void postMessage(Message message, final Response.Listener<Message> listener, final Response.ErrorListener errorListener) {
		FileUploader.sendMessage(getContext(), message, listener, errorListener);
	}

	/**
	 * Runs on the UI thread with one page of history. onRefreshComplete comes first so the pull
	 * indicator ends even for an empty page.
	 */
	private void onHistoryLoaded(List<Message> messageList) {
		try {
			refreshListView.onRefreshComplete();
			if (messageList != null && messageList.size() != 0) {
				messages.addAll(0, messageList);
				messageAdapter.notifyDataSetChanged();
				// Selecting the page size keeps the previously top row in view: after 10 rows are
				// prepended, position 10 is the row that was first before.
				messageListView.setSelection(messageList.size());
			}
			// A null page or one shorter than the page size of 10 marks history as fully loaded.
			if (messageList == null || messageList.size() < 10) {
				historyExhausted = true;
			}
			// A shared photo from the intent is sent only after the first page arrives, so it
			// lands after the existing history.
			if (pendingShareMessage != null) {
				sendImages(pendingShareMessage.thumb_image_url, pendingShareMessage.source_image_url);
				pendingShareMessage = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts an existing file of at most 20 × 1024 × 1024 = 20,971,520 bytes; a null or missing
	 * file fails.
	 */
	private boolean isFileSizeValid(File targetFile) {
		return (targetFile != null && targetFile.exists() && targetFile.length() <= MAX_FILE_SIZE);
	}

	/**
	 * Fills an outgoing message in the sending state from the current chat fields. Content and
	 * audio path are set only when non-empty. Giving both image paths forces message_type 2,
	 * whatever messageType holds.
	 */
	private Message buildMessage(String content, String localAudioPath, String thumbImageUrl, String sourceImageUrl) {
		Message message = new Message();
		message.sender_id = senderId;
		// A group chat sends to the group id with receiver_type 2; otherwise it sends to
		// receiverId with type 1.
		message.receiver_id = TextUtils.isEmpty(groupId) ? receiverId : groupId;
		message.receiver_type = TextUtils.isEmpty(groupId) ? 1 : 2;
		message.message_type = messageType;
		message.group_id = groupId;
		message.is_come = 0;
		message.send_state = AppConfig.SEND_STATE_SENDING;
		message.is_read = 1;
		if (!TextUtils.isEmpty(content)) {
			message.content = content;
		}
		if (!TextUtils.isEmpty(localAudioPath)) {
			message.audio_path = localAudioPath;
			// Also remembered for resendMessage, which copies this path onto a message when its
			// resend succeeds.
			pendingAudioPath = localAudioPath;
		}
		if (!TextUtils.isEmpty(thumbImageUrl) && !TextUtils.isEmpty(sourceImageUrl)) {
			message.thumb_image_url = thumbImageUrl;
			message.source_image_url = sourceImageUrl;
			message.message_type = 2;
		}
		// The negated millisecond clock is narrowed to int, which keeps only its low 32 bits, then
		// widened back to long. Its string form is the local message_id that saveSentMessage and
		// onMessageResent later delete by.
		long curTimeLong = (int) -System.currentTimeMillis();
		SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		message.created_at = tempDate.format(System.currentTimeMillis());
		message.message_id = StringUtil.getNotNullStr(curTimeLong);
		return message;
	}

	/**
	 * receiverId wins when both ids are set. The type string "1" or "2" tells queryChatPage which
	 * kind of conversation to page through.
	 */
	private void loadMessages() {
		if (!TextUtils.isEmpty(receiverId)) {
			LoadMessagesTask task = new LoadMessagesTask(receiverId, "1");
			task.execute();
		} else if (!TextUtils.isEmpty(groupId)) {
			LoadMessagesTask task = new LoadMessagesTask(groupId, "2");
			task.execute();
		}
		// Runs on every load, including pull-to-refresh and broadcast reloads, so a stored draft
		// is written back into the input each time.
		restoreDraft();
	}

	private void restoreDraft() {
		// The draft is looked up by both ids; an empty result leaves the input as it is.
		String pending = messageDao.getPendingContent(getContext(), receiverId, groupId);
		if (!TextUtils.isEmpty(pending)) {
			inputEditText.setText(pending);
		}
	}

	private boolean isSendFailed(Message message) {
		if (AppConfig.SEND_STATE_FAILED.equals(message.send_state)) {
			return true;
		}
		return false;
	}

	/**
	 * bindViews must come first: initRecorder hands voiceButton, found there, to
	 * MediaRecorderUtil.
	 */
	private void initComponents() {
		bindViews();
		initRecorder();
	}

	/**
	 * Add the message to the chat list.
	 *
	 * @param message
	 */
	private void addMessageToList(Message message) {
		// A message the list already contains, by Message.equals, is not added again.
		if (messages != null && !messages.contains(message)) {
			messages.add(message);
			// 通知listview刷新
			messageAdapter.notifyDataSetChanged();
		}
	}

	private void initRecorder() {
		// MediaRecorderUtil reports to this activity through both listener interfaces. The sample
		// rate is applied only when above zero, so the default 0 keeps the recorder's own rate.
		// Recording is capped at 180 seconds.
		audioPlayer = new AudioPlayUtil(this);
		MediaRecorderUtil recorderUtil = new MediaRecorderUtil(this, voiceButton);
		recorderUtil.setRecordType(recordType);
		recorderUtil.setListener(this);
		recorderUtil.setRecordBtnLitener(this);
		if (sampleRate > 0) {
			recorderUtil.setSampleRate(sampleRate);
		}
		recorderUtil.setRecordMaxTime(maxRecordSeconds);
	}

	/**
	 * A database exception is swallowed and counts as failure. The toast reports either outcome.
	 */
	private boolean deleteMessage(Message message) {
		boolean isDeleteSuccess = false;
		try {
			isDeleteSuccess = messageDao.deleteByMessageId(this, message.message_id);
		} catch (Exception e) {
		}
		String info = "删除失败";
		if (isDeleteSuccess) {
			// Turning off transcript scrolling keeps the list from jumping to the bottom when the
			// row disappears.
			messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			messages.remove(message);
			messageAdapter.notifyDataSetChanged();
			info = "删除成功";
		}
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
		return isDeleteSuccess;
	}

	/**
	 * A null message yields "", which hides COPY in the menu.
	 */
	private String getMessageText(Message infoMessage) {
		if (infoMessage != null) {
			return infoMessage.parseContent();
		}
		return "";
	}

	// * * * * * * * * * * * * * * Utilities * * * * * * * * * * * * * * * * *

	private boolean isPositiveNumber(String infoChatId) {
		// True only when StringUtil.parseInt gives a value above zero; it gates the group-name
		// lookup.
		return (StringUtil.parseInt(infoChatId) > 0);
	}

	private void copyToClipboard(String content) {
		// The toast is shown before the text is placed on the clipboard.
		Toast.makeText(getContext(), "复制成功", Toast.LENGTH_SHORT).show();
		ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(content); // 将内容放入粘贴管理器
	}

	/**
	 * Finds the views, reads the chat target from the intent and wires every button. The whole
	 * body sits in one try, so an exception part-way leaves the later listeners unset. The click
	 * handlers reference fields assigned further down, which is fine because they only run after
	 * binding.
	 */
	private void bindViews() {
		try {
			ImageButton exitImageButton = (ImageButton) findViewById(R.id.image_btn_left);
			exitImageButton.setVisibility(View.VISIBLE);
			exitImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideInputMethod();
					finish();
				}
			});
			initMessageList();
			if (getIntent().getExtras() != null) {
				receiverId = getIntent().getExtras().getString("receiver_id");
				groupId = getIntent().getExtras().getString("group_id");
				int checkTabId = getIntent().getExtras().getInt("checkedId");
				AttachmentOpener.broadcastTabChecked(getContext(), checkTabId);
				// Session id is the type digit followed by the chat id, e.g. group "25" gives
				// "125". Its numeric value cancels that chat's notification, and the id is stored
				// as the current session.
				messageType = 1;
				String sessionId = null;
				if (!TextUtils.isEmpty(groupId)) {
					sessionId = messageType + groupId;
				} else {
					sessionId = messageType + receiverId;
				}
				AttachmentOpener.cancelNotification(this, StringUtil.parseInt(sessionId));
				ProcessUtil.updateSessionId(this, sessionId);
				// A shared photo message from the intent is held until history loads. Its presence
				// switches messageType to image (2).
				pendingShareMessage = (Message) getIntent().getExtras().get("photo_share_msg");
				if (getIntent().getExtras().containsKey("photo_share_msg")) {
					messageType = 2;
				}
				if (isPositiveNumber(groupId)) {
					groupName = groupDao.findGroupNameById(this, groupId);
				}
				if (!TextUtils.isEmpty(receiverId)) {
					Friend friend = friendDao.getFriendByUserId(this, receiverId);
					chatType = "1";
					// For a teacher-role friend receiverId is kept as given; otherwise it is
					// replaced by the friend's user id before any message is built.
					if (friend.getType().equals(Init.getInstance().getRoleTeacher())) {
						receiverName = friend.getRealName();
					} else {
						receiverId = friend.getUserId();
						receiverName = friend.getRealName();
					}
					((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(receiverName);
				}
				if (!TextUtils.isEmpty(groupId)) {
					chatType = "2";
					((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(groupName);
				}
			}
			ImageButton merberImageButton = (ImageButton) findViewById(R.id.image_btn_right);
			// Group chats show the right button with the group icon; a one-to-one chat only
			// changes its background, leaving visibility as the layout sets it.
			if (groupId != null) {
				merberImageButton.setVisibility(View.VISIBLE);
				merberImageButton.setBackgroundResource(R.drawable.selecter_qunzu);
			} else if (receiverId != null) {
				merberImageButton.setBackgroundResource(R.drawable.ico_info_person);
			}
			LogUtil.i("receiver_id=" + receiverId + ";receiver_name=" + receiverName);
			LogUtil.i("groupId=" + groupId + ";groupName=" + groupName);
			voiceSwitchButton = (ImageButton) findViewById(R.id.btn_voice);
			voiceSwitchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideInputMethod();
					mediaLayout.setVisibility(View.GONE);
					voiceSwitchButton.setVisibility(View.GONE);
					keyboardButton.setVisibility(View.VISIBLE);
					inputEditText.setVisibility(View.GONE);
					voiceButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					moreButton.setVisibility(View.VISIBLE);
				}
			});
			voiceButton = (Button) findViewById(R.id.img_btn_voice);
			inputEditText = (EditText) findViewById(R.id.et_msg);
			inputEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View btnSend) {
					mediaLayout.setVisibility(View.GONE);
				}
			});
			inputEditText.addTextChangedListener(new TextWatcher() {
				// Caps input at 500 characters and swaps the more and send buttons depending on
				// whether the box is empty.
				private static final int MAX_LENGTH = 500;
				private CharSequence prevText;

				@Override
				public void afterTextChanged(Editable arg0) {
					if (prevText.length() > MAX_LENGTH) {
						showToast("最多输入" + MAX_LENGTH + "个字");
						// Everything from index MAX_LENGTH to the end is deleted, and a toast
						// names the limit.
						arg0.delete(MAX_LENGTH, prevText.length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					prevText = s;
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (TextUtils.isEmpty(s)) {
						moreButton.setVisibility(View.VISIBLE);
						sendButton.setVisibility(View.GONE);
					} else {
						moreButton.setVisibility(View.GONE);
						sendButton.setVisibility(View.VISIBLE);
						mediaLayout.setVisibility(View.GONE);
					}
				}
			});

			// Typing a lone @ opens the group member picker.
			inputEditText.setFilters(new InputFilter[] { new AtInputFilter() });

			sendButton = (Button) findViewById(R.id.btn_send);
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Blank or whitespace-only input only shows a toast. Otherwise the trimmed
					// text is sent, with messageType reset to text (1), since earlier image or
					// voice sends changed it.
					if (!StringUtil.getNotNullStr(inputEditText.getText()).trim().equals("")) {
						messageType = 1;
						sendText(inputEditText.getText().toString().trim());
					} else {
						Toast.makeText(ChatDetailActivity.this, "消息不能为空", Toast.LENGTH_SHORT).show();
					}
				}
			});
			findViewById(R.id.image_btn_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View merberImageButton) {
					// receiverId is checked first. The group info screen is opened for result code
					// 5 so that a renamed group comes back into the title.
					if (receiverId != null) {
						Intent intent = new Intent(ChatDetailActivity.this, FriendProfileChatInfoActivity.class);
						intent.putExtra("person_id", receiverId);
						intent.putExtra("person_name", receiverName);
						startActivity(intent);
					} else if (groupId != null) {
						Intent intent = new Intent(ChatDetailActivity.this, GroupProfileChatInfoActivity.class);
						intent.putExtra("group_id", groupId);
						intent.putExtra("group_name", groupName);
						startActivityForResult(intent, 5);
					}
				}
			});
			keyboardButton = (ImageButton) findViewById(R.id.btn_keyboard);
			keyboardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					keyboardButton.setVisibility(View.GONE);
					voiceSwitchButton.setVisibility(View.VISIBLE);
					voiceButton.setVisibility(View.GONE);
					inputEditText.setVisibility(View.VISIBLE);
					// Returning to text mode shows send when text is already present and more when
					// it is empty.
					if (TextUtils.isEmpty(inputEditText.getText().toString())) {
						moreButton.setVisibility(View.VISIBLE);
						sendButton.setVisibility(View.GONE);
					} else {
						sendButton.setVisibility(View.VISIBLE);
						moreButton.setVisibility(View.GONE);
					}
					mediaLayout.setVisibility(View.GONE);
					inputEditText.requestFocus();
					showKeyboard(inputEditText);
				}
			});
			mediaLayout = (LinearLayout) findViewById(R.id.ll_media);
			// A missing panel is only logged; the list's touch listener looks it up again if it is
			// still null.
			if (mediaLayout == null) {
				LogUtil.e("ll_media is null");
			}
			moreButton = (ImageButton) findViewById(R.id.btn_more);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideInputMethod();
					// Toggles the media panel after hiding the keyboard.
					if (mediaLayout.getVisibility() == View.VISIBLE) {
						mediaLayout.setVisibility(View.GONE);
					} else {
						mediaLayout.setVisibility(View.VISIBLE);
					}
				}
			});
			// Both the camera icon and its row start the camera flow, just as the photo icon and
			// its row start the gallery flow.
			findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto();
				}
			});

			findViewById(R.id.rl_camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto();
				}
			});

			findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickPhotos();
				}
			});

			findViewById(R.id.rl_photo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickPhotos();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		voicePopup = new VoiceRecordDialog(this);
	}

	private void pickPhotos() {
		// The gallery opens only when the storage permission request reports granted; otherwise a
		// refusal toast is shown.
		RxPermissions.getInstance(getContext()).request(PermissionConfig.READ_STORAGE_PERMISSIONS).subscribe(new Action1<Boolean>() {
			@Override public void call(Boolean granted) {
				if (granted) {
					LogUtil.d("所有权限允许");
					openGallery();
				} else {
					LogUtil.e("部分权限拒绝");
					showToast(R.string.permission_store_refuse_for_send);
				}
			}
		});
	}

	private void takePhoto() {
		RxPermissions.getInstance(getContext()).request(PermissionConfig.CAMERA_PERMISSIONS).subscribe(new Action1<Boolean>() {
			@Override public void call(Boolean granted) {
				if (granted) {
					LogUtil.d("所有权限允许");
					openCamera();
				} else {
					LogUtil.e("部分权限拒绝");
					showToast(R.string.permission_camara_refuse_for_send);
				}
			}
		});
	}

	private void openGallery() {
		// Allows up to 9 photos with edit and crop. GalleryFinal is re-initialised with this
		// config on every call.
		FunctionConfig functionConfig = new FunctionConfig.Builder()
				.setMutiSelectMaxSize(9)
				.setEnableEdit(true)
				.setEnableCrop(true)
				.build();
		CoreConfig configuration = new CoreConfig
				.Builder(this, new GlideImageLoader(), null)
				.setFunctionConfig(functionConfig)
				.setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
				.build();
		GalleryFinal.init(configuration);
		GalleryFinal.openGalleryMuti(REQUEST_GALLERY, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
			@Override public void onHanlderFailure(int requestCode, String errorMsg) {
				showToast("选择图片失败");
			}

			@Override public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
				if (reqeustCode == REQUEST_GALLERY && resultList != null && !resultList.isEmpty()) {
					// Each picked photo gets its own resample task and so becomes its own message.
					for (PhotoInfo photoInfo : resultList) {
						messageType = 2;
						File file = new File(photoInfo.getPhotoPath());
						new ImageResampleTask().execute(file);
					}
				} else {
					showToast("选择图片失败");
				}
			}
		});
		// The media panel is hidden as soon as the picker is launched, not when a result comes
		// back.
		findViewById(R.id.ll_media).setVisibility(View.GONE);
	}

	private void openCamera() {
		FunctionConfig functionConfig = new FunctionConfig.Builder()
				.setMutiSelectMaxSize(9)
				.setEnableEdit(true)
				.setEnableCrop(true)
				.build();

		CoreConfig configuration = new CoreConfig
				.Builder(this, new GlideImageLoader(), null)
				.setFunctionConfig(functionConfig)
				.setPauseOnScrollListener(new GlidePauseOnScrollListener(false, true))
				.build();
		GalleryFinal.init(configuration);

		GalleryFinal.openCamera(REQUEST_CAMERA, functionConfig, new GalleryFinal.OnHanlderResultCallback() {
			@Override public void onHanlderFailure(int requestCode, String errorMsg) {
				LogUtil.i("取消拍照");
			}

			@Override public void onHanlderSuccess(int reqeustCode, List<PhotoInfo> resultList) {
				// Only the first returned photo is used. A cancelled capture is just logged.
				if (reqeustCode == REQUEST_CAMERA && resultList != null && !resultList.isEmpty()) {
					messageType = 2;
					File file = new File(resultList.get(0).getPhotoPath());
					new ImageResampleTask().execute(file);
				}
			}
		});
		findViewById(R.id.ll_media).setVisibility(View.GONE);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initMessageList() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		// 设置下拉刷新模式
		refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// 设置监听
		refreshListView.setOnRefreshListener(this);
		messageListView = refreshListView.getRefreshableView();
		messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		AbsListView.OnScrollListener oscl = new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				LogUtil.d("onScroll firstVisibleItem =" + firstVisibleItem + " visibleItemCount=" + visibleItemCount + " totalItemCount="
						+ totalItemCount);
				if (refreshListView.isRefreshing()) {
					messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				} else {
					messageListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				LogUtil.d("onScrollStateChanged scrollState =" + scrollState);
				// historyExhausted becomes true when a drag or fling reaches the last row and
				// false whenever scrolling is idle, so scrolling overwrites the value set by
				// onHistoryLoaded.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						historyExhausted = true;
					}
				} else {
					historyExhausted = false;
				}
			}
		};
		ImageLoader imageLoader = ImageLoader.getInstance();
		// With both flags false the image loader keeps loading during scroll and fling, and the
		// wrapper passes every event on to oscl.
		messageListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false, oscl));
		// 触摸列表时收起输入法和更多面板
		messageListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mediaLayout == null) {
					mediaLayout = (LinearLayout) findViewById(R.id.ll_media);
				}
				mediaLayout.setVisibility(View.GONE);
				hideInputMethod();
				// Returning false lets the list still handle the touch and scroll.
				return false;
			}
		});
		// The adapter shares this.messages. friendDao must already exist, which onCreate ensures
		// by creating it before initComponents.
		messageAdapter = new ChatMessageAdapter(this, this.messages, messageItemListener, friendDao);
		messageListView.setAdapter(messageAdapter);
	}

	private void hideInputMethod() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any exception, for example before inputEditText has been found, is swallowed.
			imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	private void clearUnreadCount() {
		try {
			// Checks groupId for null, not emptiness, unlike loadMessages. It is called from the
			// background thread of LoadMessagesTask.
			if (groupId != null) {
				messageDao.markGroupOrChatRead(this, groupId, "2");
			} else {
				messageDao.markGroupOrChatRead(this, receiverId, "1");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 将输入框中的内容保存为草稿
	private void saveDraft() {
		// With draftEnabled false nothing happens. Otherwise deleteSentMessages first clears this
		// chat's rows through the DAO. With empty input only that deletion runs; with text, a
		// type-1 message in the draft state is inserted using the same temporary id and timestamp
		// scheme as buildMessage.
		if (!draftEnabled) {
			return;
		}
		messageDao.deleteSentMessages(getContext(), receiverId, groupId);
		String text = inputEditText.getText().toString();
		if (text != null && text.length() > 0) {
			messageDao.deleteSentMessages(getContext(), receiverId, groupId);
			Message message = new Message();
			message.sender_id = senderId;
			message.receiver_id = TextUtils.isEmpty(groupId) ? receiverId : groupId;
			message.receiver_type = TextUtils.isEmpty(groupId) ? 1 : 2;
			message.message_type = 1;
			message.group_id = groupId;
			message.is_come = 0;
			message.send_state = AppConfig.SEND_STATE_DRAFT;
			message.is_read = 1;
			message.content = text;
			long curTimeLong = (int) -System.currentTimeMillis();
			SimpleDateFormat tempDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			message.created_at = tempDate.format(System.currentTimeMillis());
			message.message_id = StringUtil.getNotNullStr(curTimeLong);
			messageDao.insertMessage(this, message);
			showToast("信息已存入草稿");
		}
	}

	/**
	 * Loads one page of 10 in the background, using the current list size as the offset. For
	 * example, with 20 rows shown, the next query starts at 20. The page is reversed before being
	 * prepended, so it goes in opposite to the order queryChatPage returned.
	 */
	protected class LoadMessagesTask extends FixedAsyncTask<String, Void, List<Message>> {
		private String targetId;
		private String targetType;

		public LoadMessagesTask(String targetId, String targetType) {
			this.targetId = targetId;
			this.targetType = targetType;
		}

		protected List<Message> loadInBackground(String... params) {
			// The chat is marked read before every page query.
			clearUnreadCount();
			List<Message> list = null;
			try {
				list = messageDao.queryChatPage(ChatDetailActivity.this, targetId, targetType, messages.size(), 10);
				Collections.reverse(list);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		/**
		 * Called from onPostExecute, so the list is changed on the UI thread.
		 */
		protected void onLoaded(List<Message> messageList) {
			onHistoryLoaded(messageList);
		}

		@Override
		protected List<Message> doInBackground(String... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(List<Message> result) {
			onLoaded(result);
		}
	}

	/**
	 * Turns one picked file into a thumbnail path and a resampled original path in the background,
	 * then sends them as an image message on the UI thread.
	 */
	private class ImageResampleTask extends FixedAsyncTask<File, Void, String[]> {
		protected void onResampled(String[] pathArray) {
			super.onPostExecute(pathArray);
			LogUtil.i("完成图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));
			// Only a two-element result with both paths non-empty is sent; any other result shows
			// the failure toast.
			if (pathArray != null && pathArray.length == 2) {
				if (!TextUtils.isEmpty(pathArray[0]) && !TextUtils.isEmpty(pathArray[1])) {
					sendImages(pathArray[0], pathArray[1]);
				} else {
					showToast("图片重采样失败");
				}
			} else {
				showToast("图片重采样失败");
			}
		}

		protected String[] resampleInBackground(File... files) {
			LogUtil.i("开始图片重采样:" + DateUtil.getCurDate(System.currentTimeMillis()));
			try {
				File originFile = files[0];
				String thumbnailPath = null;
				File smallPic = PictureUtil.getSampOriginalPic(originFile.getAbsolutePath());
				thumbnailPath = PictureUtil.getThumbnail(originFile.getAbsolutePath()).getAbsolutePath();
				// The order matters: element 0 is the thumbnail and element 1 is the resampled
				// original, matching sendImages(thumb, source).
				return new String[] { thumbnailPath, smallPic.getAbsolutePath() };
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e("图片重采样失败");
			}
			return null;
		}

		@Override
		protected String[] doInBackground(File... params) {
			return resampleInBackground(params);
		}

		@Override
		protected void onPostExecute(String[] result) {
			onResampled(result);
		}
	}

	/**
	 * Never changes the input; its only effect is opening the picker when the inserted text is
	 * exactly "@" or the full-width "＠". A paste that merely contains @ does not trigger it.
	 */
	private class AtInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (source.toString().equalsIgnoreCase("@") || source.toString().equalsIgnoreCase("＠")) {
				openAtPersonSelector();
			}
			return source;
		}
	}

	private void openAtPersonSelector() {
		// Passes already-mentioned cids as a space-separated string, e.g. two entries give "11 12
		// ", in HashMap iteration order.
		StringBuffer selected = new StringBuffer();
		for (Map.Entry<String, String> temp : mentionMap.entrySet()) {
			selected.append(temp.getKey() + " ");
		}
		// Only group chats open the picker; in a one-to-one chat the @ stays as plain text.
		if (groupId != null) {
			Intent intent = new Intent(ChatDetailActivity.this, AtPersonActivity.class);
			intent.putExtra("selected", selected.toString());
			intent.putExtra("Group_id", groupId);
			startActivityForResult(intent, REQUEST_AT_PERSON);
		}
	}

	protected ProgressDialog showProgressDialog() {
		// Created once and reused on later calls.
		if (progressDialog == null) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.waiting));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			progressDialog = dialog;
		}
		progressDialog.show();
		return progressDialog;
	}

	public void loadVoiceLength(Message message) {
		// Builds the full address from the download base URL and audio_path, and sets audio_length
		// from it; it does nothing when there is no audio path.
		if (!TextUtils.isEmpty(message.audio_path)) {
			message.audio_length = MediaUtil.getVoiceLength(this,
					UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), message.audio_path));
		}
	}

	/**
	 * Success path for every first send, not only images. The local sending copy leaves the list
	 * unless it was already failed. The server reply is marked sent and stored in place of the
	 * local row. A NullPointerException's message becomes the toast; other exceptions show the
	 * default text.
	 */
	public void onImageSent(Message infoMessage, Message message) {
		String notification = "发送失败";
		try {
			if (infoMessage != null && !isSendFailed(infoMessage) && messages != null) {
				messages.remove(infoMessage);// 把未发送的原消息去掉
			}
			loadVoiceLength(message);
			message.is_come = 0;
			message.is_read = 1;
			message.send_state = AppConfig.SEND_STATE_SUCCESS;
			// infoMessage.message_id is the temporary local id from buildMessage.
			saveSentMessage(message, infoMessage.message_id);// 把原消息按id删除，换成服务器返回的新消息存入本地
			long startTimeLong = System.currentTimeMillis();
			LogUtil.i("消息发送结束:" + DateUtil.getCurDate(startTimeLong) + "[耗时：" + (startTimeLong - sendStartMillis) + "豪秒]");
			return;
		} catch (NullPointerException e) {
			notification = e.getMessage();
		} catch (Exception e) {
		}
		showToast(notification);
	}

	/**
	 * The server message is inserted and shown only if deleting the row under the original id
	 * succeeded. If it did not, the reply is neither stored nor listed.
	 */
	public void saveSentMessage(Message message, String originMesId) {
		if (null == message) {
			return;
		}
		originMesId = StringUtil.getNotNullStr(originMesId);
		boolean deleteSucc = messageDao.deleteByMessageId(this, originMesId);
		if (deleteSucc) {// 未发送的原消息去掉后
			messageDao.insertMessage(this, message);
			addMessageToList(message);
		}
	}

	/**
	 * 发送语音
	 *
	 * @param audioPath 音频文件路径
	 */
	public void sendAudio(String audioPath) {
		// messageType is expected to be voice (3) already, as onRecorderOver sets it.
		createAndSendMessage(null, audioPath, null, null);
	}

	/**
	 * 消息创建完备后存入本地显示并发送,发送失败则修改发送状态
	 *
	 * @param content        文本内容
	 * @param audioFilePath  音频文件绝对地址
	 * @param thumbImagePath 缩略图绝对地址
	 * @param smallSrcPath   重采样后的原始图片绝对地址
	 */
	public void createAndSendMessage(String content, String audioFilePath, String thumbImagePath, String smallSrcPath) {
		// The message is stored before it is shown or sent. If the insert fails, nothing is posted
		// and only a toast appears. The input is cleared only for text sends.
		sendStartMillis = System.currentTimeMillis();
		LogUtil.i("开始创建消息:" + DateUtil.getCurDate(sendStartMillis));
		Message message = buildMessage(content, audioFilePath, thumbImagePath, smallSrcPath);
		boolean addSucc = messageDao.insertMessage(this, message);
		if (addSucc) {
			if (!TextUtils.isEmpty(content)) {
				inputEditText.setText("");
			}
			addMessageToList(message);
			sendMessage(message);
		} else {
			showToast("消息存储失败");
		}
	}

	protected void dismissProgressDialog() {
		// progressDialog exists only after showProgressDialog has run.
		progressDialog.dismiss();
	}

	/**
	 * 发送消息,成功后处理服务器返回的消息
	 *
	 * @param message
	 */
	public void sendMessage(final Message message) {
		// The static path is reset before each post; FileUploader sets it for this send as its
		// reply is handed on, and the reply reads it back as the uploaded audio address.
		FileUploader.uploadedAudioPath = "";
		// The local image paths are captured before posting and copied onto the reply, so the
		// stored server message points at the local files.
		final String thumb = message.getThumb_image_url();
		final String source = message.getSource_image_url();
		postMessage(message, new Response.Listener<Message>() {
			@Override
			public void onResponse(Message returnMessage) {
				returnMessage.thumb_image_url = thumb;
				returnMessage.source_image_url = source;
				returnMessage.audio_path = FileUploader.uploadedAudioPath;// 获取上传后返回的音频地址
				onImageSent(message, returnMessage);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the message is removed and re-added, so it moves to the end of the
				// list in the failed state, and its stored row is updated to match.
				String errorMessage = getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(getContext(), error);
				showToast(errorMessage);// 发送消息失败时改变状态为发送失败
				if (message != null) {
					if (messages != null) {
						messages.remove(message);
					}
					message.send_state = AppConfig.SEND_STATE_FAILED;
					addMessageToList(message);
					messageDao.updateSendState(ChatDetailActivity.this, message.message_id, AppConfig.SEND_STATE_FAILED + "");
				}
			}
		});
	}

	/**
	 * Updates the resent message in place, since it is already in the list. Only when the old row
	 * is deleted does the message take the server's id and get inserted again. The success state
	 * is then written under whichever id it now has.
	 */
	public void onMessageResent(Message message, Message resend) {
		String notification = "发送失败";
		try {
			loadVoiceLength(message);
			message.is_come = 0;
			message.is_read = 1;
			message.send_state = AppConfig.SEND_STATE_SUCCESS;
			boolean deleteSucc = messageDao.deleteByMessageId(this, StringUtil.getNotNullStr(message.message_id));
			if (deleteSucc) {// 未发送的原消息去掉后
				message.message_id = resend.message_id;
				messageDao.insertMessage(this, message);
			}
			messageDao.updateSendState(ChatDetailActivity.this, message.message_id, AppConfig.SEND_STATE_SUCCESS + "");
			messageAdapter.notifyDataSetChanged();
			long startTimeLong = System.currentTimeMillis();
			LogUtil.i("消息发送结束:" + DateUtil.getCurDate(startTimeLong) + "[耗时：" + (startTimeLong - sendStartMillis) + "豪秒]");
			return;
		} catch (NullPointerException e) {
			notification = e.getMessage();
		} catch (Exception e) {
		}
		showToast(notification);
	}

	public void sendText(String content) {
		createAndSendMessage(content, null, null, null);
	}

	public void resendMessage(final Message message) {
		// Image paths are copied only when both are present; otherwise empty strings are written
		// back onto the message on success.
		final StringBuilder thumb = new StringBuilder();
		final StringBuilder source = new StringBuilder();
		if (message != null && !TextUtils.isEmpty(message.thumb_image_url) && !TextUtils.isEmpty(message.source_image_url)) {
			thumb.append(message.thumb_image_url);
			source.append(message.source_image_url);
		}
		// The message is shown as sending before the post, so the menu offers RESEND until the
		// reply arrives.
		message.send_state = AppConfig.SEND_STATE_SENDING;// 改变状态为发送中
		messageAdapter.notifyDataSetChanged();
		postMessage(message, new Response.Listener<Message>() {
			@Override
			public void onResponse(Message resend) {
				message.thumb_image_url = thumb.toString();
				message.source_image_url = source.toString();
				message.audio_path = pendingAudioPath;
				onMessageResent(message, resend);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String errorMessage = getString(R.string.send_failure_tip) + ":" + new ErrorMessageHelper().getErrorMessage(getContext(), error);
				showToast(errorMessage);// 发送消息失败时改变状态为发送失败
				if (message != null) {
					if (messages != null) {
						messages.remove(message);
					}
					message.send_state = AppConfig.SEND_STATE_FAILED;
					addMessageToList(message);
					messageDao.updateSendState(ChatDetailActivity.this, message.message_id, AppConfig.SEND_STATE_FAILED + "");
				}
			}
		});
	}

	/**
	 * 发送图片
	 *
	 * @param thumbImagePathString 缩略图路径
	 * @param smallSrcPathString   重采样后的原始图片路径
	 */
	public void sendImages(String thumbImagePathString, String smallSrcPathString) {
		createAndSendMessage(null, null, thumbImagePathString, smallSrcPathString);
	}

	@Override
	public void onActionMove() {
		// State 4 while the finger moves on the record button and 0 for the normal state;
		// onActionUp hides the dialog.
		voicePopup.setState(4);
	}

	@Override
	public void onActionNormal() {
		voicePopup.setState(0);
	}

	@Override
	public void onActionUp() {
		if (voicePopup != null)
			voicePopup.hide();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// RESULT_CLOSE finishes the screen, but the @-person check below still runs.
		if (resultCode == RESULT_CLOSE) {
			finish();
		} else {
			// Request code 1 is a camera file, 2 a picked content Uri and 5 a renamed group.
			if (requestCode == 1 && resultCode == RESULT_OK) {// 拍照
				if (cameraFile != null && cameraFile.length() > 0) {
					photoFile = cameraFile;
					if (photoFile != null) {
						messageType = 2;
						new ImageResampleTask().execute(photoFile);
					}
				} else {
					showToast("照片保存失败");
				}
			} else if (requestCode == 2 && resultCode == RESULT_OK && intent != null) {
				Uri originalUri = PictureUtil.getIntentUri(intent);
				if (originalUri != null) {
					// The "_data" column of the picked Uri gives the file path. When no row comes
					// back, a dialog is shown and the method returns, skipping the @-person
					// handling.
					String[] proj = { "_data" };
					Cursor cursor = this.getContentResolver().query(originalUri, proj, null, null, null);
					String imagePath = null;
					if (cursor != null && cursor.moveToNext()) {
						cursor.moveToFirst();
						int column_index = cursor.getColumnIndex(proj[0]);
						// 根据索引值获取图片路径
						imagePath = cursor.getString(column_index);
						cursor.close();
					} else {
						DialogUtil.showDialog(this, "暂不支持!");
						return;
					}
					LogUtil.i("picturePath:" + imagePath);
					if (TextUtils.isEmpty(imagePath)) {
						showToast("照片保存失败");
					} else {
						photoFile = new File(imagePath);
						if (photoFile != null) {
							// Files over 20 MiB, or missing ones, are refused before resampling.
							if (!isFileSizeValid(photoFile)) {
								showToast(R.string.toast_img_max);
							} else {
								messageType = 2;// 图片类型
								// 发送图片前先检查图片大小,再经过取样优化上传,返回路径
								new ImageResampleTask().execute(photoFile);
							}
						}
					}
				} else {
					showToast(R.string.toast_error_take_photo);
				}
			} else if (requestCode == 5 && resultCode == RESULT_OK && intent != null) {// 更改群名返回
				// This local shadows the field; the field is updated only for a non-empty new
				// name.
				String groupName = intent.getStringExtra("new_name");
				if (groupName != null && groupName.length() > 0) {
					((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(groupName);
					this.groupName = groupName;
				}
			}
		}
		if (requestCode == REQUEST_AT_PERSON) {
			if (intent != null) {
				String cid = intent.getStringExtra("cid");
				String name = intent.getStringExtra("name");
				// cid and name are both space-separated and paired by index. For example, "11 12"
				// with "Ann Bob" maps 11 to Ann and 12 to Bob; cids without a matching name are
				// skipped.
				String[] ts = cid.split(" ");
				String[] rt = name.split(" ");
				if (ts != null && ts.length > 0) {
					for (int j = 0; j < ts.length; j++) {
						if (rt.length > j) {
							mentionMap.put(ts[j], rt[j]);
						}
					}
				}
				if (atCidBuffer == null) {
					atCidBuffer = cid;
				} else {
					atCidBuffer += cid;
				}
				if (atNameBuffer == null) {
					atNameBuffer = name;
				} else {
					atNameBuffer += name;
				}
				atName = name;
				// The names go in at the cursor, then the single character before the cursor is
				// removed, which is the @ that opened the picker when the cursor has not moved.
				// For example, "hi @" with the cursor at 4 becomes "hi Ann Bob".
				int mSelectEnd = inputEditText.getSelectionStart();
				inputEditText.getText().insert(mSelectEnd, atName);
				if (mSelectEnd >= 1) {
					inputEditText.getText().replace(mSelectEnd - 1, mSelectEnd, "");
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		// The order matters: the DAOs that bindViews uses are created before initComponents, and
		// messageDao before loadMessages. Any exception is only printed, leaving a partly set up
		// screen.
		super.onCreate(icicle);
		activityRef = this;
		try {
			setContentView(R.layout.act_chat_detail);
			groupDao = new GroupDao();
			friendDao = new FriendDao();
			initComponents();
			// Broadcasts "showtabtip" with info "main_tab_chat".
			Intent intent1 = new Intent("showtabtip");
			intent1.putExtra("info", "main_tab_chat");
			sendBroadcast(intent1);
			try {
				// Register chat message list change
				IntentFilter filter = new IntentFilter("com.obteria.macyandlarry.activity.CHATLIST");
				registerReceiver(chatListReceiver, filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
			User user = ProcessUtil.getUser(getContext());
			if (user != null) {
				// senderId must be set before any message is built, since buildMessage copies it.
				this.senderId = user.getUserId();
				myName = user.getRealName();
			}
			messageDao = new MessageDao();
			loadMessages();
			// 初始化行为菜单
			actionPopup = new PopupWindowUtil<Action>();
			actionPopup.setFullscreenMode(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(chatListReceiver);
		if (actionPopup != null)
			actionPopup.dismiss();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.d(intent);
		// A new intent recreates the activity instead of updating it, so ids, history and title
		// are all rebuilt for the new chat.
		finish();
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves a draft on every pause; nothing is saved unless draftEnabled is true.
		saveDraft();
	}

	@Override
	public void onRecorderError(final int errorCode) {

	}

	@Override
	public void onRecorderOver(AttachDescription file) {
		if (voicePopup != null)
			voicePopup.hide();
		// Sets voice type (3) before sending, because buildMessage copies messageType; the
		// recorded file's source_url becomes the local audio path.
		messageType = 3;
		sendAudio(file.source_url);
	}

	@Override
	public void onRecorderStart() {
		// Recreated if missing, then any playing audio is stopped before recording begins.
		if (audioPlayer == null) {
			audioPlayer = new AudioPlayUtil(activityRef);
		}
		audioPlayer.stopMusic();
		voiceButton.setBackgroundResource(R.drawable.btn_speak_pressed);
		voiceButton.setText(R.string.release_to_cancle);
		voiceButton.setTextColor(getContext().getResources().getColor(com.valrivel.common.R.color.white));
		if (voicePopup != null)
			voicePopup.show();
	}

	@Override
	public void onRecorderStop() {
		voiceButton.setBackgroundResource(R.drawable.bg_chatbottom_input);
		voiceButton.setText(R.string.press_to_talk);
		voiceButton.setTextColor(getContext().getResources().getColor(R.color.press_to_talk));
		if (voicePopup != null)
			voicePopup.hide();
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadMessages();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback when the screen is no longer visible; audioPlayer comes from
		// initRecorder.
		audioPlayer.stopMusic();
	}

	@Override
	public void onVoiceChanged() {
		// Refreshes the volume display in the recording dialog while recording.
		if (voicePopup != null)
			voicePopup.updateVolume();
	}
}
