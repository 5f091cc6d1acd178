/*
 * Supplies an Android list view with one text row per SSOClassInfo, showing its className. The
 * adapter keeps the list reference it is given, and setClassList swaps that reference and triggers
 * a redraw. getView reuses recycled rows through a ViewHolder2 stored as the view's tag.
 */
package com.obteria.macyandlarry.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.SSOClassInfo;

import java.util.List;

public class ClassInfoAdapter extends BaseAdapter {
    private List<SSOClassInfo> classList;
    private Context context;

    public ClassInfoAdapter(Context context, List<SSOClassInfo> classList){
        this.context=context;
        this.classList=classList;
    }

    public void setClassList(List<SSOClassInfo> classList) {
        this.classList = classList;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null list reports zero rows, so no row is requested while nothing has been set.
        return classList != null ? classList.size() : 0;

    }

    @Override
    public Object getItem(int i) {
        return classList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are simply positions, so an id can point at a different class after
        // setClassList.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(context, R.layout.item_textview, null);
            // 构造时把自己设为view的tag
            new ViewHolder2(view);
        }
        // A new view got its tag from the ViewHolder2 constructor, and a recycled one still
        // carries it, so this cast expects every view passed in to have been built here.
        ViewHolder2 viewHolder2 = (ViewHolder2) view.getTag();
        SSOClassInfo classInfo = (SSOClassInfo) getItem(i);
        viewHolder2.nameView.setText(classInfo.className);
        return view;
    }

    class ViewHolder2 {
        TextView nameView;

        public ViewHolder2(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(this);
        }
    }
}
