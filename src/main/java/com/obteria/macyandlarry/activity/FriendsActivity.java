/*
 * Shows the contacts screen: a pinned-section list whose header holds group shortcut buttons and a
 * search bar, and whose rows are the top-level group nodes from FriendsRepository. Tapping a group
 * row toggles it: expanding rebuilds the rows at once with that group's members after it and fills
 * adapter.indexMap for SideBar jumps, while collapsing reloads only the group rows in a
 * LoadFriendsTask. Tapping a member row opens FriendProfileActivity. The sync button calls
 * ContactApi.loadGroups, and on success the contacts are reset and the list reloaded with every
 * group collapsed; onResume does the same reload when the MUST_RELOAD_KEY preference is true.
 * currentNode and expandedCount carry the previous expansion into scrollToSection.
 */
package com.obteria.macyandlarry.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.adapter.FriendsTreeAdapter;
import com.obteria.macyandlarry.adapter.RelationAdapter;
import com.obteria.macyandlarry.api.ErrorMessageHelper;
import com.obteria.macyandlarry.business.ContactsSyncManager;
import com.obteria.macyandlarry.business.event.ContactsChangedEvent;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.contact.ContactApi;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.FriendsRepository;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendsZhuLiuItem;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.DialogUtil;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.widget.NoScroolGridView;
import com.obteria.macyandlarry.widget.SideBar;
import com.obteria.macyandlarry.widget.SideBar.OnTouchingLetterChangedListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.valrivel.common.async.FixedAsyncTask;
import com.valrivel.common.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FriendsActivity extends FriendsAbstractActivity implements OnClickListener,
		OnTouchingLetterChangedListener {
	/**
	 * Preference key read in onResume; when true the list is reloaded with all groups collapsed
	 * and the key is set back to false.
	 */
	public static String MUST_RELOAD_KEY = "friendsTongXunLuMustReload";
	private PinnedSectionListView listView;
	/**
	 * Group node tapped most recently; assigned at the end of handleItemClick, so while a toggle
	 * is being handled it still holds the previous group.
	 */
	private Node currentNode;
	private FriendsTreeAdapter adapter;
	private Toast toast;
	private TextView hintText;
	private SideBar sideBar;
	private FriendsTreeAdapter contactsAdapter;
	private View updatingFlagView;
	private User user;
	private ContactsSyncManager contactsManager;

	/**
	 * 获得联系人分组所有的树结点列表
	 */
	private List<Node> buildNodeList(Node node) {
		// Walks the top-level groups and gives each a click and section position equal to its
		// index. Only the group matching the argument on value, type and text keeps its members,
		// and every other group is marked hidden, so at most one group is expanded. Example: if
		// the matched group is at index 2 and has 5 members, "first" is 2, "end" is 7, and a
		// key-index member at j = 3 is stored under its text as 5.
		List<Node> rNodes = new ArrayList<>();
		List<Node> nodes = FriendsRepository.getInstance()
				.getNodeTree(this, FriendsRepository.TYPE_ALL_GROUPS).getChildren();
		for (int i = 0; i < nodes.size(); i++) {
			Node n = nodes.get(i);
			n.setClickPos(i);
			n.setSectionPosition(i);
			rNodes.add(n);
			if (n.getValue().equals(node.getValue())
					&& n.getType().equals(node.getType())
					&& node.getText().equals(n.getText())) {
				n.setHidden(node.isHidden());
				adapter.indexMap.put("first", i);
				List<Node> nodeList = FriendsRepository.getInstance()
						.getGroupMembers(this, node.getValue(),
								node.getType(),
								Init.getInstance().getUserTypeByGroupName(node))
						.getChildren();
				// Member count of the expanded group; handleItemClick reads it as
				// lastExpandedCount before the next toggle.
				expandedCount = nodeList.size();
				for (int j = 0; j < nodeList.size(); j++) {
					Node subNode = nodeList.get(j);
					subNode.setHidden(false);
					rNodes.add(subNode);
					if (subNode.isIskeyindex()) {
						adapter.indexMap.put(subNode.getText(), i + (j));
					}
				}
				adapter.indexMap.put("end", i + nodeList.size());
				// Skips the setHidden(true) below so the matched group stays expanded.
				continue;
			}
			n.setHidden(true);
		}
		return rNodes;
	}

	private int expandedCount = 0;

	/**
	 * Wires the four header shortcut buttons, choosing the target screen by the user's role. An
	 * exception stops binding the remaining buttons and is only printed.
	 */
	private void bindButtons(final View headerView) {
		try {
			headerView.findViewById(R.id.buttonjiazhangzu).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (user.isStudent()) {
								startActivity(new Intent(FriendsActivity.this,
										FriendsXueShengZuActivity.class));
							} else {
								startActivity(new Intent(FriendsActivity.this,
										FriendsJiaZhangZuActivity.class));
							}
						}
					});

			headerView.findViewById(R.id.buttontongxunlu).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (ProcessUtil
									.getUser(FriendsActivity.this)
									.getType()
									.equals(Init.getInstance().getRoleTeacher())) {
								startActivity(new Intent(FriendsActivity.this,
										FriendsXueShengZuActivity.class));
							} else {
								startActivity(new Intent(FriendsActivity.this,
										FriendsTongXunLuZuActivity.class));
							}
						}
					});

			headerView.findViewById(R.id.buttonjiaoshizu).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(FriendsActivity.this,
									FriendsJiaoShiZuActivity.class));
						}
					});
			headerView.findViewById(R.id.buttonwodequnzu).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(FriendsActivity.this,
									FriendsWoDeQunZuActivity.class));
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 点击Item
	 */
	private void handleItemClick(FriendsZhuLiuItem contactsItem) {
		if (contactsItem != null) {
			// type 1: group item, type 0: contact item
			if (contactsItem.getType() == 1) {

				// Cleared in both branches; after a collapse the map stays empty, so SideBar
				// letters find no position.
				adapter.indexMap.clear();
				// Both values are taken before the rows change, so scrollToSection works from the
				// old layout.
				int lastExpandedCount = expandedCount;
				int lastPosition = listView.getFirstVisiblePosition();
				// A hidden group is expanded synchronously on this thread; an expanded group is
				// collapsed by reloading the group rows in the background.
				if (contactsItem.getNode().isHidden()) {
					listView.setUseZhuLiu(true);
					contactsItem.getNode().setHidden(false);

					List<Node> nodes = buildNodeList(contactsItem.getNode());
					adapter.setNodes(nodes);
					adapter.notifyDataSetChanged();

					setSideBarVisible(sideBar, true);

					scrollToSection(listView, currentNode,
							contactsItem.getNode(), lastExpandedCount,
							lastPosition);

				} else {
					listView.setUseZhuLiu(false);
					setSideBarVisible(sideBar, false);
					contactsItem.getNode().setHidden(true);
					// No group is expanded after a collapse, so the next toggle sees zero member
					// rows above it.
					expandedCount = 0;
					// lastExpandedCount and lastPosition arrive as the task's position and top,
					// and are passed to scrollToSection in the same order as in the expand branch.
					new LoadFriendsTask(false, contactsItem.getNode(),
							lastExpandedCount, lastPosition).execute(new Void[0]);
				}

				currentNode = contactsItem.getNode();

			} else if (contactsItem.getType() == 0) {
				// Member rows carry the person id in the node value.
				Intent intent = new Intent(this, FriendProfileActivity.class);
				intent.putExtra("person_id", contactsItem.getNode().getValue());
				startActivity(intent);
			}
		}
	}

	/**
	 * Loads the top-level groups in the background and shows them through contactsAdapter. Any
	 * exception while loading yields null, which ends in an error toast instead of an empty list.
	 */
	private class LoadContactsTask extends FixedAsyncTask {
		protected List<Node> loadChildren(Void... params) {
			try {
				List<Node> nodeList = FriendsRepository.getInstance().getNodeTree(
						FriendsActivity.this, FriendsRepository.TYPE_ALL_GROUPS).getChildren();
				return nodeList;

			} catch (Exception e) {
			}
			return null;
		}

		protected void showContacts(List<Node> result) {
			try {
				DialogUtil.getInstance().dismissProgressDialog();
				if (result != null) {
					contactsAdapter.setNodes(result);
					contactsAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(
							FriendsActivity.this,
							getResources().getString(R.string.loadingerrortip),
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			DialogUtil.getInstance().showProgressDialog(FriendsActivity.this,
					getResources().getString(R.string.loadingtip));
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadChildren((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showContacts((List<Node>) result);
		}
	}

	/**
	 * Loads the top-level group rows in the background. With reload true, every group's chosen
	 * count, hidden flag and check state are reset; with reload false, the state is kept and the
	 * list is scrolled back afterwards. The two-argument constructor leaves position and top at 0.
	 */
	private class LoadFriendsTask extends FixedAsyncTask {
		boolean reload = false;
		Node node;
		int position;
		int top;

		public LoadFriendsTask(boolean relo, Node node) {
			this.reload = relo;
			this.node = node;
		}

		public LoadFriendsTask(boolean relo, Node node, int position, int top) {
			this.reload = relo;
			this.node = node;
			this.position = position;
			this.top = top;
		}

		protected List<Node> loadNodes(Void... params) {
			try {
				List<Node> nList = new ArrayList<Node>();
				List<Node> m_nodeList = FriendsRepository.getInstance().getNodeTree(
						FriendsActivity.this,
						FriendsRepository.TYPE_ALL_GROUPS).getChildren();
				for (int i = 0; i < m_nodeList.size(); i++) {
					Node node = m_nodeList.get(i);
					if (reload) {
						// Resetting here makes a reload show every group collapsed and unselected.
						node.setChoseRenShu(0);
						node.setHidden(true);
						node.setCheck_state(Node.CheckState.OFF);
					}
					node.setSectionPosition(i);
					nList.add(node);
				}
				return nList;
			} catch (Exception e) {
				return null;
			}
		}

		protected void showNodes(List<Node> result) {
			try {
				DialogUtil.getInstance().dismissProgressDialog();
				if (result != null) {
					if (reload) {
						// With exactly one group, it is expanded straight away through
						// handleItemClick, which rebuilds the rows with buildNodeList.
						if (result.size() == 1) {
							handleItemClick(result.get(0)
									.getFriendsZhuLiuItem());
						} else {
							adapter.setNodes(result);
							adapter.notifyDataSetChanged();
						}
					} else {
						adapter.setNodes(result);
						adapter.notifyDataSetChanged();
						scrollToSection(listView, currentNode, node, position,
								top);
					}
				} else {
					Toast.makeText(
							FriendsActivity.this,
							getResources().getString(R.string.loadingerrortip),
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog appears only when the repository has no cached tree, so loads
			// answered from the cache show no dialog.
			if (FriendsRepository.getInstance()
					.getTreeCache(FriendsActivity.this) == null) {
				DialogUtil.getInstance().showProgressDialog(
						FriendsActivity.this,
						getResources().getString(R.string.loadingtip));
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadNodes((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showNodes((List<Node>) result);
		}
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("showtabtip");
		user = ProcessUtil.getUser(this);
		// The update flag view is shown only when the user's flag string equals "true".
		if (StringUtil.getNotNullStr(user.getFlag_of_updating()).equals("true")) {
			findViewById(R.id.flag_of_updating).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
		}
		if (StringUtil.getNotNullStr(
				ProcessUtil.getUser(FriendsActivity.this)
						.getFlag_of_updating()).equals("true")) {
			findViewById(R.id.flag_of_updating).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.flag_of_updating).setVisibility(View.GONE);
		}
		// The second title-bar button starts a contacts update.
		Button startSyncBtn = (Button) findViewById(R.id.btn_right2);
		startSyncBtn.setVisibility(View.VISIBLE);
		startSyncBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startUpdate();
			}
		});
		// Kept for setUpdatingFlagVisible, which updateListener calls after a successful update.
		updatingFlagView = findViewById(R.id.flag_of_updating);
	}

	/**
	 * On a successful update: resets the local contacts, closes the progress dialog, hides the
	 * update flag, reports success and reloads the list collapsed.
	 */
	protected Response.Listener<Void> updateListener = new Response.Listener<Void>() {
		@Override
		public void onResponse(Void result) {
			contactsManager.resetContacts(getApplicationContext());
			DialogUtil.getInstance().dismissProgressDialog();
			setUpdatingFlagVisible(false);
			Toast.makeText(FriendsActivity.this,
					R.string.update_contacts_success_tip, Toast.LENGTH_LONG)
					.show();
			new LoadFriendsTask(true, null).execute(new Void[0]);
		}
	};

	/**
	 * Logs the start time and shows a progress dialog. updateListener or errorListener closes it
	 * when the request ends.
	 */
	private void startUpdate() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		LogUtil.i("开始更新通讯录，开始时间:" + df.format(new Date()));
		DialogUtil.getInstance().showProgressDialog(this, "正在更新通讯录,请稍后...");
		ContactApi.loadGroups(FriendsActivity.this, updateListener,
				errorListener);
	}

	/**
	 * Closes the progress dialog and shows the failure tip followed by the message
	 * ErrorMessageHelper derives from the Volley error.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			DialogUtil.getInstance().dismissProgressDialog();
			String tip = getString(R.string.update_contacts_failure_tip) + ":"
					+ new ErrorMessageHelper().getErrorMessage(FriendsActivity.this, error);
			DialogUtil.showDialog(FriendsActivity.this, tip);
		}
	};

	/**
	 * Changes the flag only when the requested state differs from the current one. Example:
	 * isVisible false on a VISIBLE view sets GONE, and a view that is INVISIBLE is left unchanged
	 * for either argument.
	 */
	private void setUpdatingFlagVisible(boolean isVisible) {
		int visible = View.VISIBLE;
		if (isVisible && View.GONE == updatingFlagView.getVisibility()) {
			visible = View.VISIBLE;
		} else if (!isVisible && View.VISIBLE == updatingFlagView.getVisibility()) {
			visible = View.GONE;
		} else {
			return;
		}
		updatingFlagView.setVisibility(visible);
	}

	private void startSync() {
		UserSessionManager sessionManager = new UserSessionManager(this);
		sessionManager.openTeachingManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: initViews sets the user field that createHeaderView reads, and the header
		// is added before initList sets the adapter, which older ListView versions require.
		// contactsManager is created here, before onResume first uses it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friendszhuliu);
		initViews();
		listView = (PinnedSectionListView) getListView();
		listView.addHeaderView(createHeaderView());
		sideBar = (SideBar) findViewById(R.id.lettersIndexSelectionBar);
		sideBar.setOnTouchingLetterChangedListener(this);
		setSideBarVisible(sideBar, false);
		((TextView) findViewById(com.valrivel.qrcode.R.id.title)).setText(getResources().getString(
				R.string.lianxirentip));
		initToast();
		initList();
		new LoadFriendsTask(true, null).execute(new Void[0]);
		contactsManager = new ContactsSyncManager();
		// Registration is paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Called by EventBus for each ContactsChangedEvent posted; the event's message is shown in the
	 * large centred toast.
	 */
	public void onEvent(ContactsChangedEvent event) {
		showToast(event.message);
	}

	private View createHeaderView() {
		// Teachers get a header layout without the relations grid. Other users get a grid of
		// sorted friends that is hidden when the list is empty, and the group button's label and
		// target depend on whether the user is a student. The header is null if inflation throws.
		View headerView = null;
		try {
			if (ProcessUtil.getUser(this).getType()
					.equals(Init.getInstance().getRoleTeacher())) {
				headerView = View.inflate(this, R.layout.friend_link_forteacher,
						null);
			} else {
				headerView = View.inflate(this, R.layout.friend_link, null);
				NoScroolGridView myRelationList = (NoScroolGridView) headerView
						.findViewById(R.id.myRelationList);
				FriendDao friendDao = new FriendDao();
				List<Friend> friends = friendDao.getSortedFriends(this, user);
				if (friends.size() > 0) {
					myRelationList.setVisibility(View.VISIBLE);
					RelationAdapter relationAdapter = new RelationAdapter(this);
					relationAdapter.setFriends(friends);
					myRelationList.setAdapter(relationAdapter);
				} else {
					myRelationList.setVisibility(View.GONE);
				}
				if (user.isStudent()) {
					((TextView) headerView.findViewById(R.id.tv_jzz_text))
							.setText(R.string.xueshengzutip);
				} else {
					((TextView) headerView.findViewById(R.id.tv_jzz_text))
							.setText(R.string.jiazhangzutip);
				}

				headerView.findViewById(R.id.buttonjiazhangzu)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (user.isStudent()) {
									startActivity(new Intent(
											FriendsActivity.this,
											FriendsXueShengZuActivity.class));
								} else {
									startActivity(new Intent(
											FriendsActivity.this,
											FriendsJiaZhangZuActivity.class));
								}
							}
						});
			}
			// Both layouts include the search bar; bindButtons then binds the shortcut buttons of
			// whichever layout was inflated.
			bindSearchClick(headerView.findViewById(com.valrivel.common.R.id.search_bar), "");
			bindButtons(headerView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return headerView;
	}

	/**
	 * Inserts 10000 test rows into t_friend and logs the elapsed time.
	 */
	protected void hideKeyboard() {
		// One compiled statement is rebound and reused for every row inside a single transaction.
		// executeInsert returns -1 for a failed row, which is logged, but insertSize counts every
		// attempt, so the final size is always 10000.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		LogUtil.i("测试插入数据，开始时间:" + df.format(new Date()));
		List<Friend> friendList = new ArrayList<Friend>();
		for (int i = 0; i < 10000; i++) {
			Friend faFriend = new Friend();
			faFriend.setUserId("" + i);
			friendList.add(faFriend);
		}
		int insertSize = 0;
		// Using compile statement, it's much more efficient.
		int size = friendList.size();
		Friend friend;
		SQLiteDatabase db = AppDatabase.getInstance(this).getWritableDatabase();
		db.beginTransaction();
		SQLiteStatement stmt = db
				.compileStatement("insert into  t_friend ('f_id') values (?)");
		for (int i = 0; i < size; i++) {
			friend = friendList.get(i);
			stmt.bindString(1, friend.getUserId());
			if (stmt.executeInsert() == -1) {
				LogUtil.e("插入失败");
			}
			insertSize++;
		}
		// Marking the transaction successful before ending it is what commits the inserted rows.
		db.setTransactionSuccessful();
		db.endTransaction();
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		LogUtil.i("测试插入数据，size=" + insertSize + " 结束时间:"
				+ df.format(new Date()));
	}

	/**
	 * Reuses one Toast, so quick letter changes replace the shown text instead of queuing new
	 * toasts.
	 */
	protected void showToast(String str) {
		try {
			hintText.setText(str);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initToast() {
		// A custom view toast centred on screen, showing black text at size 58.
		toast = new Toast(FriendsActivity.this);
		toast.setGravity(Gravity.CENTER, 0, 0);

		hintText = new TextView(FriendsActivity.this);
		hintText.setTextSize(58);
		hintText.setTextColor(Color.BLACK);

		toast.setView(hintText);
	}

	@SuppressLint("NewApi")
	private void initList() {
		adapter = new FriendsTreeAdapter(this);
		// Both flags are false, so image loading continues during scroll and fling.
		getListView().setOnScrollListener(
				new PauseOnScrollListener(ImageLoader.getInstance(), false,
						false, null));
		setListAdapter(adapter);
	}

	@Override
	public void onTouchingLetterChanged(String s, int i) {
		try {
			showToast(s);
			int position = -1;
			if (s.equals("↑")) {
				position = adapter.indexMap.get("first");
			} else if (s.equals("#")) {
				position = adapter.indexMap.get("end");
			} else {
				position = adapter.indexMap.get(s);
			}
			if (position >= 0) {
				listView.setSelection(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key sends the user to the home screen instead of closing this screen
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// The home screen is started and the key is reported as not handled without calling
			// super, so the activity is not finished.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the header view added in onCreate; the list's own adapter wraps the
		// header, so later positions match this adapter's items.
		if (position == 0) {
			return;
		}
		Node node = (Node) getListView().getAdapter().getItem(position);
		FriendsZhuLiuItem contactsItem = node.getFriendsZhuLiuItem();
		handleItemClick(contactsItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Letters are reset on each return; the update check also runs on every resume.
		if (sideBar != null) {
			sideBar.resetLetters();
		}

		contactsManager.checkUpdate(this);
		if (PreferencesUtils.getBoolean(this, MUST_RELOAD_KEY)){
			new LoadFriendsTask(true, null).execute(new Void[0]);
			// The key is cleared after the reload starts, so only the next resume after it is set
			// triggers a reload.
			PreferencesUtils.putBoolean(this, MUST_RELOAD_KEY, false);
		}
	}

}
