/*
 * Holds one page of topics along with its paging values and the SQL strings and times that go with
 * it. hasContent and checkEnd report whether the page has items, and getIdArray and getIdList
 * expose the topic ids. updateStatus copies fresh comment and like lists from TopicStatus entries
 * onto the matching topics. computeMemoryTime hands this object to BjqRequestTime.
 */
package com.obteria.macyandlarry.entity;

import android.text.TextUtils;

import java.util.List;

/**
 * 可以显示的家校圈 话题
 */
public class TopicInfo {
    public List<Topic> items;
    public boolean has_more;
    public int start;
    public int total;
    public int limit;
    public String querySql;
    public String countSql;
    public String maxUpdateTime;
    public String classId;

    /**
     * True when items is null or empty, the inverse of hasContent.
     */
    public boolean checkEnd() {
        return !hasContent();
    }

    public BjqRequestTime computeMemoryTime(boolean isUp) {
        return new BjqRequestTime(this, isUp).invoke();
    }

    /**
     * Returns null when items is null; otherwise an array with one id per topic, in list order.
     */
    public String[] getIdArray() {

        String[] ids = null;
        try {
            if (items != null) {
                ids =new String[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    ids[i] = items.get(i).id;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * Joins ids with commas in list order, so ids "3" and "8" give "3,8"; null or empty items give
     * "".
     */
    public String getIdList() {
        String ids = "";
        try {
            if (items != null) {
                StringBuilder sb = new StringBuilder();
                for (Topic t : items) {
                    sb.append(t.id);
                    sb.append(",");
                }
                ids = sb.toString();
                if (!TextUtils.isEmpty(ids) && ids.lastIndexOf(",") != -1) {
                    ids = ids.substring(0, ids.length() - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * 当前话题是否有内容
     * 
     * @return
     */
    public boolean hasContent() {
        return items != null && !items.isEmpty();
    }

    /**
     * For each status, finds the first topic with the same id and replaces its comment list and
     * replynum, and separately its like list and likenum. Only non-null, non-empty lists are
     * copied, so an empty list in a status never clears existing data. Returns true if any topic
     * changed, and false for a null saveList or no topics.
     */
    public boolean updateStatus(List<TopicStatus> saveList) {
        if (saveList == null) {
            return false;
        }
        if (!hasContent()) {
            return false;
        }
        int newSaveSize = saveList.size();
        int topicSize = items.size();
        boolean updateState = false;
        for (int i = 0; i < newSaveSize; i++) {
            TopicStatus tp = saveList.get(i);
            for (int k = 0; k < topicSize; k++) {
                Topic dst = items.get(k);
                if (dst.id.equals(tp.id)) {
                    if (tp.commList != null && tp.commList.size() > 0){
                        // Zeroing and then adding makes replynum equal the new list's size, so 4
                        // comments give replynum 4. The list from getTotalComment is the topic's
                        // own, so it is edited in place.
                        dst.replynum = 0;
                        dst.getTotalComment().clear();
                        dst.replynum += tp.commList.size();
                        dst.getTotalComment().addAll(tp.commList);
                        updateState = true;
                    }
                    if (tp.plList != null && tp.plList.size() > 0) {
                        dst.likenum = 0;
                        dst.plList.clear();
                        dst.likenum += tp.plList.size();
                        dst.plList.addAll(tp.plList);
                        updateState = true;
                    }
                    break;
                }
            }
        }
        return updateState;
    }

}
