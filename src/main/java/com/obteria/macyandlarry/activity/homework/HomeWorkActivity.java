/*
 * Shows a paged list of homework and notification messages from the local message store, and lets
 * the user play voice attachments, share or delete a message, and confirm a homework as done.
 * onCreate builds the views, reads the message type and sender from the intent, then starts
 * MessageLoadTask, which queries pages of 10 in the background, appends them to the adapter and
 * reports each unread message as read. Voice playback runs on a worker thread, and playerLock with
 * playGeneration keeps only the newest request's player alive. A confirmed sign updates the
 * server, then the local store, then disables the tapped view through uiHandler.
 */
package com.obteria.macyandlarry.activity.homework;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.adapter.HomeWorkAdapter;
import com.obteria.macyandlarry.adapter.listener.AttachClickListener;
import com.obteria.macyandlarry.activity.BigImageActivity;
import com.obteria.macyandlarry.activity.GroupTreeActivity;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.api.MessageApi;
import com.obteria.macyandlarry.business.ShareDialogHelper;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.http.listener.LocalProcessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 作业及通知页
 */
public class HomeWorkActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView pullListView;
	private ListView listView;
	private MessageDao localMessageDao;
	private FriendDao messageTable;
	private TextView titleView;
	private List<Message> messages = new ArrayList<Message>();
	private MediaPlayer mediaPlayer;
	private ClipboardManager clipboardManager;
	private ImageButton currentVoiceButton;
	// Guards mediaPlayer, currentVoiceButton and playGeneration across the playback threads.
	private final Object playerLock = new Object();
	/**
	 * Ticket counter bumped by every playAudio call and by stopPlayback; a playback thread keeps
	 * its player only if its ticket is still the latest.
	 */
	private int playGeneration;

	private String senderId;
	private int messageType;
	private HomeWorkAdapter adapter;
	/**
	 * Last confirm view tapped, kept so uiHandler can disable it once the sign request succeeds.
	 */
	private TextView confirmView;

	private AttachClickListener attachClickListener = new AttachClickListener() {
		@Override
		public void onImageClick(View view) {
			// The attachment is stored on the view under the view's own id as the tag key.
			AttachDescription attach = (AttachDescription) view.getTag(view.getId());
			Message msg = new Message();
			msg.source_image_url = attach.getSourseImgUrl();
			startActivity(new Intent(getContext(), BigImageActivity.class).putExtra("msg", msg));
		}

		@Override
		public void onShareClick(View view) {
			// 弹出分享布局同时赋值内容
			Message msg = (Message) view.getTag(R.id.gv_media);
			if (msg == null) {
				return;
			}
			showShareDialog(view, msg);
		}

		@Override
		public void onVoiceClick(View view) {
			AttachDescription attach = (AttachDescription) view.getTag(view.getId());
			Message msg = new Message();
			msg.audio_path = attach.source_url;
			playVoice(msg, (ImageButton) view);
		}

		@Override
		public void onFileClick(View view) {

		}

		@Override
		public void onConfirmClick(View confirmImgView) {
			// 确认信息提示框
			final TextView tv = (TextView) confirmImgView;
			confirmView = tv;
			// Only the positive button acts; it reads the message from the view's plain tag and
			// submits the sign request.
			showConfirmDialog("确认信息", "\n您的孩子已完成本次作业？\n", "是", "否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message tmpMsg = (Message) tv.getTag();
					signMessage(tmpMsg, tv);
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
		}

	};

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts without a "value" extra, and any that arrive before initViews has
			// created the list.
			if (intent.getExtras() == null || intent.getExtras().getString("value") == null || pullListView == null) {
				return;
			}
			// Only message types 7 and 18 reload; the list is cleared first so the query restarts
			// at offset 0.
			if (messageType == 7 || messageType == 18) {
				// 家长确认状态更新后重新加载消息列表
				messages.clear();
				new MessageLoadTask().execute(messageType, messages.size(), 10);
			}
		}
	};

	private static final int HAS_SUBMIT_SIGN_SUCC = 0;// 已提交家长确认信息成功
	/**
	 * Runs on the main thread, so the sign callback can post here to touch views.
	 */
	protected Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == HAS_SUBMIT_SIGN_SUCC) {
				// 更新家长确认 UI状态
				if (confirmView != null)
					confirmView.setEnabled(false);
				adapter.notifyDataSetChanged();
			}
			super.handleMessage(msg);
		}
	};

	private String extractContent(Message msg) {
		String text = "";
		try {
			text = msg.getContent();
			if (StringUtil.parseInt(msg.getMessage_type()) != 12) {
				JSONObject json = new JSONObject(text);
				if (json.has("content"))
					text = json.getString("content");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Forward sends the message to GroupTreeActivity as message_type 9. Delete removes it from the
	 * database by id and sender, asks the main tabs to refresh their hint, and drops it from the
	 * shown list. Copy is hidden.
	 */
	private void showShareDialog(View view, final Message msg) {
		String text = msg.content;
		ShareDialogHelper h = DialogUtil.getInstance().shareInfo(this, view, com.valrivel.common.R.layout.share_dialog, text);
		final Dialog dialog = h.getDialog();
		h.getDeleteView().setBackgroundResource(com.valrivel.common.R.drawable.popup_side_l);
		h.getForwardView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putSerializable("forward_msg", msg);
				b.putInt("message_type", 9);
				openActivity(GroupTreeActivity.class, b);
				dialog.dismiss();
			}
		});
		h.getDeleteView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				localMessageDao.deleteMessageBySenderAndId(getContext(), msg.message_id, msg.sender_id);
				// 刷新聊天标签提示
				Intent intent = new Intent("showtabtip");
				intent.putExtra("info", "main_tab_chat");
				sendBroadcast(intent);
				messages.remove(msg);
				// The adapter is attached again and given the shortened list so the removed row
				// disappears.
				listView.setAdapter(adapter);
				adapter.setList(messages);
				dialog.dismiss();
			}
		});
		h.getCopyView().setVisibility(View.GONE);
	}

	private void startVoiceAnimation(final ImageButton imageView) {
		// Posted to the UI thread because it is called from the playback thread inside playAudio.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A clip stopped or replaced before this runs leaves the icon alone.
				synchronized (playerLock) {
					// Checked under the lock: if stopPlayback or a newer tap ran after this was
					// posted, the player or the current button no longer matches, and the icon is
					// not animated.
					if (mediaPlayer == null || currentVoiceButton != imageView) {
						return;
					}
				}
				imageView.setImageResource(R.drawable.voice_play_notice);
				AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
				anim.start();
			}
		});
	}

	/**
	 * Runs on a worker thread. The old player is released under the lock, but the new one is
	 * prepared outside it, so a slow, blocking prepare never holds up other taps or onStop.
	 * Example: tapping clip A takes ticket 1; tapping clip B before A is prepared takes ticket 2
	 * and stops nothing yet; A's thread then sees 1 != 2 and releases its own player, so only B
	 * plays.
	 */
	private void playAudio(final ImageButton imageView, String audioPathl) {
		final int generation;
		synchronized (playerLock) {
			generation = ++playGeneration;
			stopVoiceAnimation(currentVoiceButton);
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		MediaPlayer player = new MediaPlayer();
		LogUtil.i("url:" + audioPathl);
		try {
			player.reset();
			player.setDataSource(audioPathl);
			// Failures while loading the source are only printed; start below may then throw, and
			// that is caught as well.
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error handled, so no completion callback follows.
				stopVoiceAnimation(imageView);
				return true;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopVoiceAnimation(imageView);
			}
		});
		synchronized (playerLock) {
			// A newer request or onStop since this one began supersedes it.
			if (generation != playGeneration) {
				player.release();
				return;
			}
			// The player and its button become current only while holding the lock, after the
			// ticket check, so stopPlayback always sees a consistent pair.
			mediaPlayer = player;
			try {
				mediaPlayer.start();
				mediaPlayer.setLooping(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			currentVoiceButton = imageView;
			startVoiceAnimation(imageView);
		}
	}

	/**
	 * Paths that begin with "/cache" are server paths and get the download base URL in front, e.g.
	 * "/cache/a.amr" becomes base + "/cache/a.amr". Any other path is used as given. A null path
	 * throws here and is caught below, which resets the icon.
	 */
	private void playVoice(Message msg, final ImageButton imageView) {
		// 先重置当前按钮的播放动画
		try {
			stopVoiceAnimation(imageView);
			String audioPath = msg.audio_path;
			if (audioPath.startsWith("/cache")) {
				audioPath = Init.getInstance().getDownLoadBaseUrl() + audioPath;
			}
			final String url = audioPath;
			// Playback moves off the UI thread because prepare in playAudio blocks until the
			// source is loaded.
			new Thread() {
				@Override
				public void run() {
					try {
						playAudio(imageView, url);
					} catch (Exception e) {
						e.printStackTrace();
						stopVoiceAnimation(imageView);
					}
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			stopVoiceAnimation(imageView);
		}
	}

	/**
	 * Marks the message object as signed by the current user before sending it. Success only logs.
	 * The processor's save2Local, given a CodeMessage with code "1", posts HAS_SUBMIT_SIGN_SUCC
	 * and then marks the message signed in the local store. A network error shows a toast. A null
	 * message sends nothing.
	 */
	private void signMessage(Message msg, TextView confirmImgView) {
		if (msg != null) {
			msg.receiver_id = ProcessUtil.getUser(getContext()).getUserId();
			msg.is_sign = 1;
			final String messageId = msg.message_id;
			Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
				public void logSuccess(CodeMessage message) {
					LogUtil.i("提交统计信息成功，message_id=" + messageId);
				}

				@Override
				public void onResponse(CodeMessage message) {
					logSuccess(message);

				}
			};

			LocalProcessor processor = new LocalProcessor() {
				private void updateLocalSign(String messageId) {
					try {
						localMessageDao.markSigned(getContext(), messageId);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e("系统通知或作业，本地更新家长签字状态失败");
					}
				}

				public void onSignResponse(Context c, CodeMessage message) {

					if (message != null && "1".equals(message.getCode())) {
						// 更新到本地
						uiHandler.sendEmptyMessage(HAS_SUBMIT_SIGN_SUCC);
						updateLocalSign(messageId);
					}
				}

				@Override
				public void save2Local(Context c, Object object) {
					onSignResponse(c, (CodeMessage) object);
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					String errorString = new ErrorMessageHelper().getErrorMessage(getContext(), error);
					showToast(errorString);
					LogUtil.e("提交统计信息失败:" + errorString);

				}
			};
			MessageApi.MessageReadReporter.reportSign(getContext(), msg, listener, errorListener, processor);
		}
	}

	private class MessageLoadTask extends FixedAsyncTask {
		/**
		 * Offset of the page requested, kept so handleResult can tell the first page from later
		 * ones.
		 */
		public Integer offset;

		/**
		 * Skips messages already read. Otherwise it sets the reader and read flag on the object
		 * and reports it. Only a server reply with code "1" marks it read in the local store.
		 */
		private void markOneRead(Message msg) {
			if (msg.is_read == 1)
				return;

			msg.receiver_id = ProcessUtil.getUser(getContext()).getUserId();
			msg.is_read = 1;
			final String messageId = msg.message_id;
			Response.Listener<CodeMessage> listener = new Response.Listener<CodeMessage>() {
				public void logSuccess(CodeMessage message) {
					LogUtil.d("提交统计信息成功，message_id=" + messageId);
				}

				@Override
				public void onResponse(CodeMessage message) {
					logSuccess(message);

				}
			};

			LocalProcessor processor = new LocalProcessor() {
				private void updateLocalReadState(String messageId) {
					try {
						localMessageDao.markStaticRead(getContext(), messageId);
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.e("系统通知或作业，本地更新已读状态失败");
					}
				}

				public void onReadResponse(Context c, CodeMessage message) {
					if (message != null && "1".equals(message.getCode())) {
						// 更新到本地
						updateLocalReadState(messageId);
					}
				}

				@Override
				public void save2Local(Context c, Object object) {
					onReadResponse(c, (CodeMessage) object);
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					LogUtil.e("提交统计信息失败:" + new ErrorMessageHelper().getErrorMessage(getContext(), error));

				}
			};
			MessageApi.MessageReadReporter.report(getContext(), msg, listener, errorListener, processor);
		}

		/**
		 * Type "12" messages are never reported. After the per-message reports, the local store is
		 * marked read in bulk: by sender for homework-related types, by type for the rest. The
		 * chat tab is then refreshed. Any exception ends the loop and is only printed.
		 */
		private void markAllRead(List<Message> messages) {
			try {
				for (Message currentMsg : messages) {
					if (StringUtil.getNotNullStr(currentMsg.getMessage_type()).equals("12")) {
						continue;
					}
					markOneRead(currentMsg);
				}
				if (MessageTypeUtil.isHomeworkRelated(messageType)) {
					localMessageDao.markSenderNotificationsRead(senderId);
				} else {
					localMessageDao.markReadOfTypeWithContext(HomeWorkActivity.this, messageType);
				}
				AttachmentOpener.showChatTab(getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 查询数据
		protected List<Message> queryMessages(Object... value) {
			try {
				offset = (Integer) value[1];
				if (messageType != 0 && (messageType == 7 || messageType == 18)) {
					return localMessageDao.queryRecentByType(HomeWorkActivity.this, (Integer) value[0], senderId, (Integer) value[1], (Integer) value[2]);
				} else if (messageType == 13) {
					return localMessageDao.queryByTypeWithPaging((Integer) value[0], (Integer) value[1], (Integer) value[2]);
				} else {
					return localMessageDao.queryByTypeWithPaging((Integer) value[0], (Integer) value[1], (Integer) value[2]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(e.getMessage());
			}
			return null;
		}

		// 处理结果
		protected void handleResult(List<Message> msgs) {
			pullListView.onRefreshComplete();
			// An empty first page shows the "nothing" view in place of the list. An empty later
			// page just ends the pull-to-refresh.
			if (msgs == null || msgs.size() == 0) {
				if (offset == 0) {
					findViewById(R.id.nothing).setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				return;
			}
			appendMessages(msgs);
			markAllRead(msgs);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return queryMessages(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((List<Message>) result);
		}

	}

	private void appendMessages(List<Message> msgs) {
		// The position is taken before adding, so the list jumps to the first new row; with 10
		// rows shown and 10 more loaded, that is row 10.
		int selection = messages.size();
		adapter.addAll(msgs);
		listView.setSelection(selection);
	}

	private void initData() {
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		new MessageLoadTask().execute(messageType, messages.size(), 10);
	}

	/**
	 * Null-safe and posted to the UI thread, so any thread may call it, including for a button
	 * that was never played.
	 */
	private void stopVoiceAnimation(final ImageButton imageView) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (imageView != null) {
					imageView.clearAnimation();
					imageView.setImageResource(R.drawable.voice_play_03);
				}
			}
		});
	}

	private void initViews() {
		// 标题
		ImageButton leftButton = ((ImageButton) this.findViewById(R.id.image_btn_left));
		if (leftButton != null) {
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HomeWorkActivity.this.finish();
				}
			});
		}

		// Both DAOs must exist before initData starts the first query.
		localMessageDao = new MessageDao();
		messageTable = new FriendDao();
		titleView = (TextView) findViewById(com.valrivel.qrcode.R.id.title);
		pullListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		initListView();
	}

	private void initListView() {
		// 设置上拉加载更多
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullListView.setOnRefreshListener(this);
		listView = pullListView.getRefreshableView();
		adapter = new HomeWorkAdapter(getContext(), messages, attachClickListener);
		listView.setAdapter(adapter);
	}

	private void readIntentExtras() {
		if (getIntent().getExtras() != null) {
			messageType = getIntent().getExtras().getInt("message_type");
			senderId = getIntent().getExtras().getString("sender_id");
			if (messageType != 0) {
				titleView.setText(MessageTypeUtil.getTypeTitle(messageType));
			}

			// 取消通知栏通知
			AttachmentOpener.cancelNotification(this, StringUtil.parseInt(messageType + senderId));
			ProcessUtil.updateSessionId(this, "7");
			int checkedId = getIntent().getExtras().getInt("checkedId");
			AttachmentOpener.broadcastTabChecked(getContext(), checkedId);
		}
	}

	private void stopPlayback() {
		synchronized (playerLock) {
			// Bumping the ticket makes any playAudio thread still preparing discard its player
			// rather than start it after the screen has stopped.
			playGeneration++;
			stopVoiceAnimation(currentVoiceButton);
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
				LogUtil.i("stop play...");
			}
		}
	}

	@Override
	protected void reloadData() {
		messages.clear();
		new MessageLoadTask().execute(messageType, messages.size(), 10);
	}

	/**
	 * initViews must run first, because readIntentExtras writes the title view. readIntentExtras
	 * must come before initData, because the query uses messageType and senderId.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_xitongtuijian);
		initViews();
		readIntentExtras();
		initData();
		IntentFilter filter = new IntentFilter();
		filter.addAction("sign_status_update");
		registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			// Placed in the try so a failing unregister is only printed and does not crash
			// teardown.
			unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtil.d(intent);
		finish();
		startActivity(intent);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		new MessageLoadTask().execute(messageType, messages.size(), 10);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen stops any clip that is playing or still being prepared.
		stopPlayback();
	}

}
