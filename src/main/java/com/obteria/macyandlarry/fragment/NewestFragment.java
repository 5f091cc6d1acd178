/*
 * Pull-to-refresh list of the newest messages for one category. It starts from the list handed to
 * its constructor, and each pull at the list end runs LoadMoreTask, which fetches the next page
 * after the rows already held and appends it. A long press offers to delete a message from the
 * database and from the held list, then asks AttachmentOpener to refresh the chat list for the
 * category id. messages must be non-null, since paging, appending and deleting all use it.
 */
package com.obteria.macyandlarry.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ecom.jiaxiaoxinshi.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obteria.macyandlarry.activity.base.AttachmentOpener;
import com.obteria.macyandlarry.adapter.MessageAdapter2;
import com.obteria.macyandlarry.adapter.listener.MessageActionListener;
import com.obteria.macyandlarry.database.MessageDao;
import com.obteria.macyandlarry.entity.Categorys;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.async.FixedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 最新页面
 */
@SuppressLint("ValidFragment")
public class NewestFragment extends BaseListFragment {

	private List<Message> messages;

	private MessageAdapter2 adapter;
	private MessageDao database;
	private int categoryId;

	public NewestFragment(){
		super();
	}

	/**
	 * id is the category id later passed to refreshChatList; category fills the base class field.
	 */
	public NewestFragment(Categorys category, List<Message> messages, int id){
		super();
		this.category = category;
		this.messages = messages;
		categoryId = id;
	}

	@Override
	void initViews() {
		// Runs from the base onCreateView before pull-to-refresh is wired, so listView must be
		// assigned here.
		rootView = inflater.inflate(R.layout.common_ptr_list_view, null);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.lv_ptr);
		contentList = listView.getRefreshableView();
		// The adapter starts with an empty list and then receives the constructor's messages
		// through setList.
		adapter = new MessageAdapter2(activity, new ArrayList<Message>(), adapterListener);
		contentList.setAdapter(adapter);
		adapter.setList(messages);
		database = new MessageDao();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call runs initViews and setupPullToRefresh; its return value is dropped in
		// favour of the rootView built by initViews.
		super.onCreateView(inflater, container, savedInstanceState);
		LogUtil.i("NewestFragment 初始化");
		return rootView;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadMoreTask().execute();
	}

	MessageActionListener adapterListener = new MessageActionListener() {

		@Override
		public void onMessageClick(Message message) {
			AttachmentOpener.openRecommendDetail(activity, message);
		}

		@Override
		public void onMessageLongClick(final Message message) {
			// Only installs the ListView's own item long-click listener; the delete dialog is
			// shown from that listener, not from this callback.
			setupLongClick();
		}

		private boolean setupLongClick() {
			contentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The message to delete is looked up by list position, not taken from the
					// onMessageLongClick argument.
					final Message message = (Message) parent.getItemAtPosition(position);
					AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).setTitle("是否删除该记录？").setNegativeButton("取消", null).setTitle("是否删除该记录？").setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// The database delete runs first. If it throws, the exception is
								// printed and the removal and refresh are skipped, so the
								// in-memory list stays unchanged.
								database.deleteByMessageId(activity, message.message_id);
								messages.remove(message);
								AttachmentOpener.refreshChatList(activity, categoryId);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).create();
					dialog.show();
					return true;
				}
			});
			return true;
		}
	};

	protected class LoadMoreTask extends FixedAsyncTask<Void, Void, List<Message>> {

		@Override
		protected List<Message> doInBackground(Void... params) {
			return loadMessages();
		}

		@Override
		protected void onPostExecute(List<Message> result) {
			// The refresh indicator is stopped first, whatever the result.
			listView.onRefreshComplete();
			if (result != null && result.size() > 0)
				appendMessages(result);
			else {
				// An empty result with no messages held triggers a chat list refresh for the
				// category. With messages already shown, it means the end was reached: for
				// example, 10 rows shown and nothing after them gives the toast.
				if (messages.size() == 0)
					AttachmentOpener.refreshChatList(activity, categoryId);
				else
					showToast("没有了");
			}
		}

		private List<Message> loadMessages() {
			int currentCount = messages.size();
			// The local list shadows the field, which is read here only for its size. That size is
			// the paging position, so with 10 messages held each pull asks for the rows after
			// those 10.
			List<Message> messages = database.queryByTypeWithPaging(pageSize, currentCount, 6);
			return messages;
		}

		private void appendMessages(List<Message> olds) {
			// Appends in place to the field list, then tells the adapter to redraw.
			messages.addAll(olds);
			adapter.notifyDataSetChanged();
		}

	}
}
