/*
 * Shows a flat list of Node objects as a collapsible contact tree in a pinned-section list,
 * drawing each row by its FriendsZhuLiuItem type: 1 is a pinned section header, 2 is a grey
 * sub-level row and 0 is a contact row. getView inflates or reuses one shared layout, then binds a
 * header, hides a row whose parent node is hidden, or binds an item. Each bind step sets the
 * visibility of the parts it depends on, because a recycled view keeps whatever the previous row
 * left. Contact rows get click listeners that open a chat, the dialer or a profile, keyed by the
 * node's value.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.activity.ChatDetailActivity;
import com.obteria.macyandlarry.activity.FriendProfileActivity;
import com.obteria.macyandlarry.entity.FriendsZhuLiuItem;
import com.obteria.macyandlarry.entity.Node;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.PictureUtil;
import com.obteria.macyandlarry.util.PinnedSectionListView;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FriendsTreeAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter{

	private List<Node> nodes = new ArrayList<Node>();
	public ArrayMap<String, Integer> indexMap = new ArrayMap<String, Integer>();
	private Context context;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	/**
	 * Read once in the constructor; its id decides which contact row is the user's own, and its
	 * type decides whether phone numbers and the call icon are shown.
	 */
	private User user;

	public FriendsTreeAdapter(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		displayOptions = ImgOptionBuilder.getHeaderOptions(R.drawable.lxr_head);
		user = ProcessUtil.getUser(context);
	}

	public List<Node> getNodes() {
		return nodes;
	}

	public void setNodes(List<Node> nodes) {
		// Only swaps the list reference and does not call notifyDataSetChanged, so the caller must
		// do that; a null list would make getCount throw.
		this.nodes = nodes;
	}

	@Override
	public int getCount() {
		return nodes.size();
	}

	@Override
	public Object getItem(int position) {
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The returned type indexes the ListView's recycling pools, so it must stay in 0..2 to
		// match getViewTypeCount.
		return nodes.get(position).getFriendsZhuLiuItem().type;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder2 viewHolder;
		if (convertView == null) {
			// Inflated with attachToRoot false because the ListView adds the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_friends_tree, parent, false);
			viewHolder = new ViewHolder2();
			viewHolder.infoLayout = (LinearLayout) convertView.findViewById(R.id.infoll);

			// Tree node Objects
			viewHolder.avatar = (ImageView) convertView.findViewById(R.id.touxiang);

			// first/second level(section) Objects
			viewHolder.sectionLayout = (LinearLayout) convertView.findViewById(R.id.lanmull);
			viewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.jiantou);
			viewHolder.sectionTitle = (TextView) convertView.findViewById(R.id.lanmutitle);
			viewHolder.sectionLine = (TextView) convertView.findViewById(R.id.lanmuxian);

			viewHolder.nameText = (TextView) convertView.findViewById(R.id.renming);
			viewHolder.countText = (TextView) convertView.findViewById(R.id.renshu);
			viewHolder.phoneText = (TextView) convertView.findViewById(R.id.dianhua);
			viewHolder.callIcon = (ImageView) convertView.findViewById(R.id.dadianhua);
			viewHolder.messageIcon = (ImageView) convertView.findViewById(R.id.faxiaoxi);
			viewHolder.divider = (TextView) convertView.findViewById(R.id.xian);
			viewHolder.contentLayout = (LinearLayout) convertView.findViewById(R.id.rl_lxr_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder2) convertView.getTag();
		}

		Node node = nodes.get(position);
		FriendsZhuLiuItem item = node.getFriendsZhuLiuItem();
		// A collapsed section is not removed from the list: its type 0 and 2 children stay in
		// nodes and are drawn with infoLayout GONE while their parent node is hidden.
		if (item.type == 1) {// header
			bindSectionHeader(viewHolder, parent, item, position);
			return convertView;
		} else if (item.type == 2) {// first/second level
			if (item.getNode().getParent().isHidden() == true) {
				viewHolder.infoLayout.setVisibility(View.GONE);
				return convertView;
			}
		} else if (item.type == 0) {// contact item
			if (item.getNode().getParent().isHidden() == true) {
				viewHolder.infoLayout.setVisibility(View.GONE);
				return convertView;
			}
		} else {
			// Any type other than 0, 1 or 2 returns the view without binding, so a recycled view
			// keeps its old content.
			return convertView;
		}
		bindItem(viewHolder, parent, item, position);
		return convertView;
	}

	/**
	 * Fills a section header: arrow_right when the node is hidden (collapsed), arrow_down when
	 * expanded, the title and child count, and it hides every contact-only view. Any exception is
	 * printed and swallowed, which can leave a partly bound row.
	 */
	private void bindSectionHeader(ViewHolder2 viewHolder, ViewGroup parent, final FriendsZhuLiuItem item, int position) {
		try {
			viewHolder.sectionLayout.setVisibility(View.VISIBLE);
			// The separator line shows only if the next row is also a header. For example, headers
			// at positions 3 and 4 give row 3 a line; the size check keeps the last row from
			// reading past the end.
			if (nodes.size() > position + 1 && nodes.get(position + 1).getFriendsZhuLiuItem().type == item.type) {
				viewHolder.sectionLine.setVisibility(View.VISIBLE);
			} else {
				viewHolder.sectionLine.setVisibility(View.GONE);
			}
			if (item.getNode().isHidden()) {
				viewHolder.arrowIcon.setImageResource(R.drawable.arrow_right);
			} else {
				viewHolder.arrowIcon.setImageResource(R.drawable.arrow_down);
			}
			viewHolder.sectionTitle.setVisibility(View.VISIBLE);
			viewHolder.sectionLayout.setBackgroundColor(parent.getResources().getColor(R.color.blue_light));

			viewHolder.sectionTitle.setText(item.getNode().getText());
			viewHolder.countText.setVisibility(View.VISIBLE);
			// The count is the number of direct children, for example 5 children shows "5".
			viewHolder.countText.setText(StringUtil.getNotNullStr(item.getNode().getChildren().size()));
			viewHolder.nameText.setVisibility(View.GONE);
			viewHolder.avatar.setVisibility(View.GONE);
			viewHolder.callIcon.setVisibility(View.GONE);
			viewHolder.messageIcon.setVisibility(View.GONE);
			viewHolder.phoneText.setVisibility(View.GONE);
			viewHolder.divider.setVisibility(View.GONE);
			viewHolder.contentLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on every contact bind, so each listener replaces the one a recycled view held and
	 * captures the current item. Errors while setting listeners are swallowed silently.
	 */
	private void bindClickListeners(ViewHolder2 viewHolder, final FriendsZhuLiuItem item) {
		try {
			viewHolder.messageIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(v.getContext(), ChatDetailActivity.class);
						// The chat screen gets the node value as receiver_id, the same value
						// openProfile sends as person_id.
						intent.putExtra("receiver_id", item.getNode().getValue());
						v.getContext().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			viewHolder.callIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still has to place the call.
						intent.setData(Uri.parse("tel:" + item.getNode().getDianhua()));
						v.getContext().startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						openProfile(item, v);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						openProfile(item, v);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Shared by the name and avatar clicks so both open the same profile.
	 */
	private void openProfile(final FriendsZhuLiuItem item, View v) {
		try {
			Intent intent = new Intent(v.getContext(), FriendProfileActivity.class);
			intent.putExtra("person_id", item.getNode().getValue());
			v.getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the header-only views first, then draws type 2 as a grey label without contact
	 * controls, and any other type as a full contact row.
	 */
	private void bindItem(ViewHolder2 viewHolder, ViewGroup parent, final FriendsZhuLiuItem item, int position) {
		try {
			viewHolder.sectionLayout.setVisibility(View.GONE);
			viewHolder.sectionTitle.setVisibility(View.GONE);
			viewHolder.sectionLine.setVisibility(View.GONE);
			viewHolder.countText.setVisibility(View.GONE);

			viewHolder.infoLayout.setVisibility(View.VISIBLE);
			viewHolder.infoLayout.setBackgroundColor(parent.getResources().getColor(com.valrivel.common.R.color.white));
			viewHolder.infoLayout.setVisibility(View.VISIBLE);
			if (item.getType() == 2) {
				viewHolder.avatar.setVisibility(View.GONE);
				viewHolder.phoneText.setVisibility(View.GONE);
				viewHolder.callIcon.setVisibility(View.GONE);
				viewHolder.messageIcon.setVisibility(View.GONE);
				viewHolder.divider.setVisibility(View.GONE);
				viewHolder.contentLayout.setBackgroundColor(parent.getResources().getColor(com.valrivel.common.R.color.bg_gray));
				viewHolder.nameText.setTextColor(parent.getResources().getColor(R.color.hdxx_font_gray_1));
			} else {
				try {
					// On the user's own row the message and call icons are hidden, and the phone
					// text is shown only when a number exists.
					if (user.getUserId().equals(item.getNode().getValue())) {
						viewHolder.messageIcon.setVisibility(View.GONE);
						viewHolder.callIcon.setVisibility(View.GONE);
						if (StringUtil.getNotNullStr(item.getNode().getDianhua()).equals("")) {
							viewHolder.phoneText.setVisibility(View.GONE);
						} else {
							viewHolder.phoneText.setText(com.obteria.macyandlarry.util.StringUtil.phoneNumMidHide(item.getNode().getDianhua()));
						}
					}else{
						viewHolder.messageIcon.setVisibility(View.VISIBLE);
						// Users who are not teachers see only the message icon. The call icon is
						// INVISIBLE so it keeps its space, while the phone text is GONE.
						if (!user.getType().equals(Init.getInstance().getRoleTeacher())) {//非老师
							//隐藏电话，只能发短信
							viewHolder.callIcon.setVisibility(View.INVISIBLE);
							viewHolder.phoneText.setVisibility(View.GONE);
						}else{
							// For a teacher, an empty number hides the call icon and phone text,
							// and a non-empty number shows both.
							if (StringUtil.getNotNullStr(item.getNode().getDianhua()).equals("")) {
								//隐藏电话，只能发短信
								viewHolder.callIcon.setVisibility(View.INVISIBLE);
								viewHolder.phoneText.setVisibility(View.GONE);
							}else{
								viewHolder.callIcon.setVisibility(View.VISIBLE);
								viewHolder.phoneText.setVisibility(View.VISIBLE);
								viewHolder.phoneText.setText(com.obteria.macyandlarry.util.StringUtil.phoneNumMidHide(item.getNode().getDianhua()));
							}
						}
					}
					viewHolder.avatar.setVisibility(View.VISIBLE);
					// Uses the default header drawable when the icon URL is not valid. That also
					// replaces any image a recycled view still shows.
					if (PictureUtil.isValidPicUrl(item.getNode().getIcon())) {
						imageLoader.displayImage(item.getNode().getIcon(), viewHolder.avatar, displayOptions);
					} else {
						viewHolder.avatar.setImageResource(R.drawable.f_default_header);
					}
					// Same rule as the header line: the divider shows only when the next row has
					// the same type.
					if (nodes.size() > position + 1 && nodes.get(position + 1).getFriendsZhuLiuItem().type == item.type) {
						viewHolder.divider.setVisibility(View.VISIBLE);
					} else {
						viewHolder.divider.setVisibility(View.GONE);
					}
					bindClickListeners(viewHolder, item);
				} catch (Exception e) {
				}
				// Runs even if the inner block failed, because that block's exceptions are
				// swallowed without a trace.
				viewHolder.nameText.setTextColor(parent.getResources().getColor(R.color.scm_black_1));
			}
			// Set for both type 0 and type 2 rows.
			viewHolder.nameText.setText(item.getText());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only section headers stick to the top while scrolling.
		if(viewType == 1)
			return true;
		else
			return false;
	}

	@Override
	public int getViewTypeCount() {
		// Covers types 0, 1 and 2 returned by getItemViewType.
		return 3;
	}

	/**
	 * Holds the child views found once when a row is inflated. It is stored as the row's tag so
	 * reused rows skip findViewById.
	 */
	static class ViewHolder2 {

		LinearLayout infoLayout;

		ImageView avatar;

		LinearLayout sectionLayout;
		ImageView arrowIcon;
		TextView sectionTitle;
		TextView sectionLine;
		TextView nameText;
		TextView countText;
		TextView phoneText;
		TextView placeholderText;
		TextView divider;
		ImageView callIcon;
		ImageView messageIcon;
		ExpandableListView expandableList;
		LinearLayout contentLayout;
	}
}
