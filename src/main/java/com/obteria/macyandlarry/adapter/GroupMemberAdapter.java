/*
 * Binds group members into tiles from item_chat_tile. Two special members are recognised by user
 * id: "add" and "del" become action tiles with fixed icons and the labels 添加 and 删除. Every other
 * member shows an avatar joined to the download base URL and the real name. Its remove mark
 * appears only in delete mode and never at position 0.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.util.ImgOptionBuilder;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.adapter.BaseListAdapter;

/**
 * Member grid of a group chat. Members with user id "add" and "del" are the add and remove tiles;
 * in delete mode every member but the first (the creator) carries a remove mark.
 */
public class GroupMemberAdapter extends BaseListAdapter<Friend> {
    /**
     * setDeleteMode only stores the flag. The caller must refresh the grid before visible tiles
     * change.
     */
    private boolean deleteMode;

    public GroupMemberAdapter(Context context) {
        super(context, null);
    }

    public void setMembers(Group<Friend> members) {
        setList(members);
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
    }

    @Override
    protected View bindView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_chat_tile, parent, false);
        }
        Friend member = getItem(position);
        ImageView header = (ImageView) convertView.findViewById(R.id.item_header);
        TextView name = (TextView) convertView.findViewById(R.id.item_name);
        View deleteMark = convertView.findViewById(R.id.item_delete);
        String userId = member.getUserId();
        // Calling equals on the literal also copes with a null user id, which falls through to the
        // member branch. The action-tile branch never calls the image loader.
        if ("add".equals(userId) || "del".equals(userId)) {
            header.setImageResource("add".equals(userId) ? R.drawable.ico_member_add : R.drawable.ico_member_del);
            name.setText("add".equals(userId) ? "添加" : "删除");
            // Action tiles never carry the remove mark, even in delete mode.
            deleteMark.setVisibility(View.GONE);
        } else {
            String url = member.getHeader_image_url();
            ImageLoader.getInstance().displayImage(TextUtils.isEmpty(url) ? "" : UriUtils.concatMapUrl(Init.getInstance().getDownLoadBaseUrl(), url),
                    header, ImgOptionBuilder.getHeaderOptions(R.drawable.f_default_header));
            name.setText(member.getRealName());
            // For example, in delete mode the tiles at positions 1 and 2 show the mark but
            // position 0 does not. Outside delete mode none do.
            deleteMark.setVisibility(deleteMode && position > 0 ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }
}
