/*
 * Shows the stored messages of one type as a paged pull-to-refresh list, opens a message's
 * resource when it is tapped, and deletes a message after a long-click confirmation. onCreate
 * creates the MessageDao and calls initFromIntent, which reads the type, builds the list and
 * starts a MessageLoadTask for the first page of 10. Each load uses the current size of the shared
 * messages group as its offset, appends its results to that group and marks the type as read. A
 * tap resolves the source type and the student's register name, requests the resource description,
 * caches it and opens the content by its format.
 */
package com.obteria.macyandlarry.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.adapter.MessageAdapter;
import com.obteria.macyandlarry.adapter.listener.MessageActionListener;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.activity.base.BaseActivity;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.api.resource.ResourceRequest;
import com.obteria.macyandlarry.business.chat.MessageTypeUtil;
import com.obteria.macyandlarry.convert.ResDescriptionXmlParser;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.ResDescription;
import com.obteria.macyandlarry.entity.VcomResourse;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.listener.LocalProcessor;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONObject;

public class TeacherRecommand extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
	/**
	 * Read from the "message_type" extra and 0 without extras; when it is 0 no adapter is created
	 * and appendMessages adds nothing.
	 */
	int messageType;
	private ListView listView;
	private TextView emptyView;
	private MessageAdapter adapter;
	private PullToRefreshListView refreshListView;
	protected Message currentMessage;
	private Button actionButton;
	private MessageDao messageDb;
	private RelativeLayout contentLayout;
	/**
	 * Backs the adapter and doubles as the paging cursor, since every load passes messages.size()
	 * as its offset.
	 */
	private Group<Message> messages = new Group<Message>();
	/**
	 * Handed to the MessageAdapter to react to taps and long taps on rows.
	 */
	MessageActionListener adapterCallback = new MessageActionListener() {
		@Override
		public void onMessageClick(final Message message) {
			showProgress(R.string.waiting);
			final Message.Detail detail = message.getDetail();
			if (detail == null) {
				dismissProgress();
				return;
			}
			Integer sourceType = detail.getSourceType();
			// A source type of 0 falls back to the "sourceType" key of the JSON content, e.g.
			// content {"sourceType":"3"} yields 3; without the key it stays 0.
			if (sourceType == 0) {
				String mContent = message.getContent();
				sourceType = Integer.valueOf(parseSourceType(mContent));
			}
			//资源打开
			final int type = sourceType;
			// On success the path of the first res_list entry becomes the detail's content URL,
			// and the description is cached before openResource runs so the cache is filled when
			// the opener starts.
			final Response.Listener<ResDescription> listener = new Response.Listener<ResDescription>() {
				@Override
				public void onResponse(ResDescription description) {
					dismissProgress();
					if (description != null && description.hasContent()) {
						VcomResourse vres = description.res_list.get(0);
						detail.setContent_url(vres.path);
						cacheResource(description);
						openResource(message);
					} else {
						showAlert(R.string.tip, getString(R.string.load_res_faiulre_tip), null);
					}
				}
			};
			FriendDao friendDao = new FriendDao();
			Friend friend = friendDao.findFriendByName(getCurrentContext(), detail.getStudentId());
			// With no local friend for the student id, the profile is loaded first and saved
			// through the processor, then the resource is requested with the loaded register name.
			if (friend == null) {
				// 先拉取好友资料，再用其注册名请求资源
				Response.Listener<Friend> flistener = new Response.Listener<Friend>() {
					@Override
					public void onResponse(Friend loadedFriend) {
						ResourceRequest.requestResource(getCurrentContext(), type, detail.getRcode(),
								loadedFriend.getRegisterName(), listener, getErrorListener());
					}
				};
				// Turns any insert failure into a DBError so the loader sees one exception type
				// when saving locally.
				LocalProcessor processor = new LocalProcessor() {
					@Override
					public void save2Local(Context ctx, Object object) throws DBError {
						saveFriend(ctx, (Friend) object);
					}

					public void saveFriend(Context ctx, Friend friend) throws DBError {
						try {
							FriendDao friendDao = new FriendDao();
							friendDao.insertFriend(getCurrentContext(), friend);
						} catch (Exception e) {
							throw new DBError(e);
						}
					};
				};
				ContactApi.loadFriendProfile(getCurrentContext(), detail.getStudentId(), flistener, getErrorListener(), processor);
			} else {
				ResourceRequest.requestResource(getCurrentContext(), type, detail.getRcode(), friend.getRegisterName(), listener, getErrorListener());
			}
			// Set as soon as the request is sent, before any response arrives.
			currentMessage = message;
		}

		@Override
		public void onMessageLongClick(Message message) {
			setupLongClick();
		}

		// Installs a fresh item long-click listener on each message long click, replacing the
		// previous one; the confirmation dialog works on the row under the touch position.
		private boolean setupLongClick() {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					final Message message = (Message) parent.getItemAtPosition(position);
					AlertDialog.Builder builder = new AlertDialog.Builder(TeacherRecommand.this);
					builder.setTitle("是否删除该记录？")
							.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// The database row is deleted first; if that throws, the
										// in-memory list and the adapter are left unchanged and
										// the error is only printed.
										messageDb.deleteByMessageId(TeacherRecommand.this, message.message_id);
										messages.remove(message);
										adapter.notifyDataSetChanged();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							})
							.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					builder.create().show();
					return true;
				}
			});
			return true;
		}
	};

    /**
     * Casts the result to a String and feeds its bytes, in the platform default charset, to
     * ResDescriptionXmlParser.
     */
    private ResDescription parseResDescription(Object result) {
        String xmlStr = (String) result;
        ByteArrayInputStream input = new ByteArrayInputStream(xmlStr.getBytes());
        ResDescriptionXmlParser ParseXml = new ResDescriptionXmlParser();
        ResDescription resDes = ParseXml.parseXml(input);
        return resDes;
    }

	/**
	 * Returns "0" when the content is empty, is not valid JSON or has no "sourceType" key;
	 * otherwise returns the key's value as a string.
	 */
	private String parseSourceType(String mContent) {
		String sourceType = "0";
		if (!TextUtils.isEmpty(mContent)) {
			try {
				JSONObject obj = new JSONObject(mContent);
				if (obj != null && obj.has("sourceType")) {
					sourceType = obj.optString("sourceType");
				}
			} catch (Exception e) {
				LogUtil.e("parse teacher recommand content error!");
			}
		}
		return sourceType;
	}

	/*
	 * 资源拉取成功 文档
	 */
	private void openResource(Message message) {
		Message.Detail detail = message.getDetail();
		if (detail == null) {
			return;
		}
		try {
			String format = "";
			if (!TextUtils.isEmpty(detail.getFormat())) {
				format = detail.getFormat().toLowerCase();
			}
			if (AttachmentOpener.isDocument(format) || AttachmentOpener.isAudioOrVideo(format)) {
				AttachmentOpener.openOrDownloadWithNetCheck(this, detail.getContent_url());
			} else if (AttachmentOpener.isImage(format)) {
				AttachmentOpener.openGallery(this);
			} else if (AttachmentOpener.isGif(format)) {
				AttachmentOpener.openGif(this);
			} else if (AttachmentOpener.isHtml(format)) {
				AttachmentOpener.openRecommendDetail(this,message);
			} else {
				showToast("暂不支持的格式");
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(e);
		}
	}

	@Override
	protected void reloadData() {
		// Clearing first makes the offset 0, so the first page of 10 loads again.
		messages.clear();
		new MessageLoadTask().execute(messageType, messages.size(), 10);
	}

    private void cacheResource(ResDescription description) {
        UxinApplication app = (UxinApplication) getApplicationContext();
        // Stored under the key "resourses", replacing whatever description was cached before.
        app.getCache().put("resourses", description);
    }

    private void appendMessages(List<Message> messages) {
		try {

			// With type 0 the adapter is null, so nothing is appended or marked read.
			if (messageType != 0) {
				int sizeBeforeAppend = this.messages.size();
				this.messages.addAll(messages);
				adapter.notifyDataSetChanged();
				// Scrolls to the first new row; e.g. with 10 rows shown and 10 loaded, index 10 is
				// selected.
				listView.setSelection(sizeBeforeAppend);

				// 标记消息为已读
				markMessagesRead();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initFromIntent() {
		if (getIntent().getExtras() != null) {
			// Bundle.getInt gives 0 when the extra is missing.
			messageType = getIntent().getExtras().getInt("message_type");
            String title=MessageTypeUtil.getTypeTitle(messageType);
            TextView tvTitle=(TextView) findViewById(com.valrivel.qrcode.R.id.title);
            tvTitle.setText(title);
			// The type is turned into its decimal string and parsed back as the notification id,
			// e.g. type 5 gives session "5" and id 5.
			String sessionName = "" + messageType;
			int notifyId = StringUtil.parseInt(sessionName);
			AttachmentOpener.cancelNotification(this, notifyId);
			ProcessUtil.updateSessionId(this, sessionName);

			//选中效果
			int checkedId = getIntent().getExtras().getInt("checkedId");
			AttachmentOpener.broadcastTabChecked(getCurrentContext(), checkedId);
		}

		// 显示最新消息
		initListView();
		// Runs after initListView, because the load result needs refreshListView and listView.
		new MessageLoadTask().execute(messageType, messages.size(), 10);

		//leftBtn
		ImageButton leftBtn = (ImageButton) findViewById(R.id.image_btn_left);
		leftBtn.setVisibility(View.VISIBLE);
		leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emptyView= (TextView) findViewById(R.id.nothing);
		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
	}

	private void initListView(){
		refreshListView = (PullToRefreshListView) findViewById(R.id.msg_list);
		// Only pulling at the bottom triggers onRefresh, which loads the next page.
		refreshListView.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END);
		refreshListView.setOnRefreshListener(this);
		listView = refreshListView.getRefreshableView();

		ImageLoader imageLoader = ImageLoader.getInstance();
		// Both flags false, so image loading keeps going during scrolls and flings.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, false, false));
		// Rows are shown only for a nonzero type; otherwise the list has no adapter.
		if (messageType != 0) {
			adapter = new MessageAdapter(this, adapterCallback);
			listView.setAdapter(adapter);
			adapter.setMessages(messages);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_xitongtuijian);
		messageDb = new MessageDao();
		initFromIntent();
	}

	private class MessageLoadTask extends FixedAsyncTask {

		/**
		 * Kept so that an empty result shows the empty layout only for the first page.
		 */
		public Integer offset;

		protected List<Message> fetchMessages(Object... params) {
			offset = (Integer) params[1];
			try {
				// Params are type, offset and page size in that order; any query exception returns
				// null, which is handled like an empty page.
				return messageDb.queryByTypeWithPaging((Integer) params[0], (Integer) params[1], (Integer) params[2]);
			} catch (Exception e) {
				return null;
			}
		}

		protected void onMessagesLoaded(List<Message> messages) {
			refreshListView.onRefreshComplete();
			// A non-empty page hides the empty layout and shows the list before appending.
			if (messages != null && messages.size() != 0) {
				contentLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				appendMessages(messages);
			} else {
                // An empty later page leaves the current rows visible; only an empty first page
                // switches to the empty layout.
                if(offset==0){
                    contentLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }


			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchMessages(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onMessagesLoaded((List) result);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Uses the number of rows already loaded as the offset, so each pull fetches the next 10.
		new MessageLoadTask().execute(messageType, messages.size(),10);
	}

	/**
	 * 标记消息为已读
	 */
	private void markMessagesRead() {
		try {
			// Marks every message of this type read after each append, then shows the chat tab;
			// failures are only logged.
			messageDb.markReadOfTypeWithContext(getCurrentContext(), messageType);
			AttachmentOpener.showChatTab(getCurrentContext());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

}
