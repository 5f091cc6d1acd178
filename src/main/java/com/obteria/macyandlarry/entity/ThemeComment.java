/*
 * ORMLite entity for a row of table theme_comment, holding one comment on a theme and its
 * attachments. buildComment renders "name回复reply-name:content" into a TextView with both names
 * colored, and equals compares comment_id. Attachments are kept both as JSON in the stored
 * attach_json column and in the in-memory attachList. setAttach_list writes both, and
 * getAttach_list rebuilds attachList from the JSON. getRequestCotent serializes whatever
 * attachList holds at that moment, so one of those two must run first for attachments to be
 * included.
 */
package com.obteria.macyandlarry.entity;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "theme_comment")
public class ThemeComment extends BaseEntity implements Serializable {

    /**
     * Assigned by the database on insert; equals uses comment_id instead.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String create_at;
    @DatabaseField
    public String content;
    @DatabaseField
    public int is_read;
    @DatabaseField
    public String true_name;
    public static final String COMMENT_ID = "comment_id";
    @DatabaseField
    public String comment_id;
    @DatabaseField
    public String relation_id;
    public static final String RELATION_ID = "relation_id";
    @DatabaseField
    public String relation_user_id;
    @DatabaseField
    public String reply_true_name;
    @DatabaseField
    public String user_id;
    @DatabaseField
    public String theme_id;
    @DatabaseField
    public String attach_json;

    /**
     * Not a database column; starts empty and is filled only by setAttach_list or getAttach_list.
     */
    private List<AttachDescription> attachList = new ArrayList<>();

    /**
     * The reply part is added only when both relation_id and reply_true_name are non-empty.
     * content is appended after ':' without color, and appears as the text "null" when unset.
     */
    public void buildComment(Context ctx, TextView textView) {
        SpannableString str = new SpannableString("");
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        int start;
        int commentTextColor = ctx.getResources().getColor(R.color.bjq_comment_user);
        // 第1部分
        start = style.length();
        if (!TextUtils.isEmpty(true_name)) {
            style.append(true_name);
            // The span covers exactly the name just appended, from its start offset to the start
            // plus its length.
            style.setSpan(new ForegroundColorSpan(commentTextColor), start, start
                    + true_name.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        if (!TextUtils.isEmpty(relation_id) && !TextUtils.isEmpty(reply_true_name)) {
            // 第2部分
            style.append("回复");
            // 第3部分
            start = style.length();
            style.append(reply_true_name);
            style.setSpan(new ForegroundColorSpan(commentTextColor), start, start
                    + reply_true_name.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        style.append(":" + content);
        textView.setText(style);
    }

    @Override
    public boolean equals(Object o) {
        // A null comment_id on this object throws inside the try; the exception is caught and
        // logged, and the method returns false.
        try {
            if (o instanceof ThemeComment) {
                ThemeComment tc = (ThemeComment) o;
                return comment_id.equals(tc.comment_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<AttachDescription> getAttach_list() {
        // Parses attach_json with a Gson TypeToken so the elements become AttachDescription
        // objects, and stores the result in attachList. Empty JSON or a parse error returns null
        // and leaves attachList as it was.
        if(!TextUtils.isEmpty(attach_json)){
            try {
                Gson gson = new Gson();
                TypeToken<List<AttachDescription>> token = new TypeToken<List<AttachDescription>>() {
                };
                attachList = gson.fromJson(attach_json, token.getType());
                return attachList;
            }catch (Exception e){
              return null;
            }
        }else{
            return null;
        }
    }
    /**
     * Builds a JSON object with a "content" key and a "url" key, the latter holding the current
     * attachList.
     */
    public String getRequestCotent(){
        Map<String,Object> contentmap = new ArrayMap<>();
        contentmap.put("content",content);
        contentmap.put("url",attachList);
        return GsonUtil.toJson(contentmap);
    }
    public void setAttach_list(List<AttachDescription> attach_list) {
        // A null or empty list is ignored, leaving attach_json and attachList unchanged.
        if(attach_list!=null&&attach_list.size()>0){
            attach_json = GsonUtil.toJson(attach_list);
            this.attachList = attach_list;
        }
    }
}
