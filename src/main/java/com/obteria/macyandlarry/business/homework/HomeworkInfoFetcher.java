/*
 * Refreshes a page of locally stored homework records by posting their batch ids, the student
 * account and the joined group ids to a remote endpoint, then merging each returned item into the
 * local database. When the caller passes no ids, a comma-separated id list is built from the
 * cached page of records with type 18. If the account, group ids or id list is empty, the call is
 * logged and returns null before any network request. Each returned item is matched to its stored
 * record by batch id and saved with insertOrUpdate. The nested comparator then sorts the result
 * newest first.
 */
package com.obteria.macyandlarry.business.homework;

import android.content.Intent;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageNotifier;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.HttpUtilUseVolley;
import com.obteria.macyandlarry.util.SubjectHelper;
import com.obteria.macyandlarry.util.TeachingManagerUtil;
import com.obteria.macyandlarry.util.WriteUrlParaLogToFile;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkInfoFetcher {

    /**
     * Returns null when an input is missing, when the response code is not 0, or when any
     * exception is thrown. A required field missing from one item throws, and that discards the
     * whole list. Otherwise the merged records are returned. hwIdString must not be null, because
     * equals is called on it.
     */
    public List<HWContent> fetchHomeworkInfos(int page, String hwIdString,
            boolean isNeedSendBroadcast) {

        List<HWContent> getDataList = null;

        try {
            String studentAccount = CacheManager.getStudentAccount();
            String classIds = new GroupDao().joinYjtGroupIds(UxinApplication.getContext());
            // Example: stored batch ids "a", "b" and "c" build "a,b,c,", and the trailing comma is
            // then trimmed to give "a,b,c". An empty page leaves the string empty, and the check
            // below rejects it.
            if (hwIdString.equals("")) {
                List<HWContent> existMessages = new HwContentDao().loadHomeworkPage(page, 18);
                if (existMessages != null) {
                    Iterator<HWContent> it = existMessages.iterator();
                    while (it.hasNext()) {
                        hwIdString += (it.next()).batch_id + ",";
                    }
                }

                if (hwIdString.length() > 0) {
                    hwIdString = hwIdString.substring(0, hwIdString.length() - 1);
                }

            }

            // An empty value for any of the three stops the method before the request is built,
            // and the caller receives null.
            if (StringUtil.getNotNullStr(studentAccount).length() <= 0
                    || StringUtil.getNotNullStr(classIds).length() <= 0
                    || StringUtil.getNotNullStr(hwIdString).length() <= 0) {
                WriteUrlParaLogToFile.saveLogToFile("username:" + studentAccount + " classid:"
                        + classIds + " batchIds:" + hwIdString + " 无效数据，直接返回");
                return getDataList;
            }

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("username", studentAccount);
            map.put("classid", classIds);
            map.put("batchIds", hwIdString);
            // The endpoint URL comes from TeachingManagerUtil and is keyed by the number passed
            // here. The other fetchers pass different numbers.
            String updateMsgUrl = TeachingManagerUtil.requestUrl(UxinApplication.getContext(),
                    6, null);

            String result = HttpUtilUseVolley.sendPost(UxinApplication.getContext(), updateMsgUrl,
                    map);
            JSONObject obj = new JSONObject(result);
            // A list is built only when recode is 0. Any other code falls through and returns
            // null, not an empty list.
            if (StringUtil.parseInt(obj.getString("recode")) == 0) {
                getDataList = new ArrayList<HWContent>();
                JSONArray items = new JSONArray(obj.getString("homeworkinfo"));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemInfo = (JSONObject) items.get(i);
                    // Reusing the stored record lets insertOrUpdate overwrite the same row.
                    // Creation time and subject are set only on new records, so a stored record
                    // keeps its own values for them.
                    HWContent content = new HwContentDao().findByBatchId(itemInfo.getString("BATCHID"));
                    if (content == null) {
                        content = new HWContent();
                        content.batch_id = itemInfo.getString("BATCHID");
                        content.setCreate_at(itemInfo.getString("STARTTIME"));
                        content.subject = SubjectHelper
                                .getSubjectTypeBySubjectName(itemInfo.getString("COURSENAME"));
                    }
                    content.text = itemInfo.getString("NAME");
                    // 获取附件内容
                    content.attach_json = (itemInfo.getString("URL"));
                    content.message_type = 18;
                    // 已提交
                    content.submit_num = itemInfo.getInt("NUMSUBMITTED");
                    content.is_submit = itemInfo.getInt("STATE");
                    // optInt yields 0 when MARKFLAG is absent. The getInt calls around it throw on
                    // a missing key, and that aborts the whole fetch.
                    content.is_correct = itemInfo.optInt("MARKFLAG");
                    // A submitted item is also marked read. An unsubmitted item keeps its stored
                    // read flag.
                    if (content.is_submit > 0) {
                        content.is_read = 1;
                    }
                    content.send_info_json = itemInfo.getString("ENDTIME");
                    content.receiver_type = itemInfo.getInt("COMMENTSTATE");
                    content.cost_time = StringUtil.parseInt(
                            itemInfo.getString("DURATIONANSWER"), 0);
                    // QNUM is optional and defaults to "0".
                    content.group_id = (itemInfo.has("QNUM") ? itemInfo
                            .getString("QNUM") : "0");
                    content.total_num = itemInfo.getInt("TNUMPUBLISHED");

                    if (content != null) {
                        if (AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(
                                HWContent.class, content) > 0) {
                            // Only the last item's save can trigger the broadcasts, and only if it
                            // reports a positive count. If that save fails, nothing is sent even
                            // when the earlier saves succeeded.
                            if (i == (items.length() - 1)) {
                                // 保存数据成功，发送更新tip消息的广播
                                new MessageNotifier().sendTabTipBroadcast(18, 1);
                                if (isNeedSendBroadcast) {
                                    final Intent intent = new Intent(
                                            "homework.reloadBroadcast");
                                    UxinApplication.getContext().sendBroadcast(intent);
                                }
                            }
                        }
                    }
                    getDataList.add(content);
                }
            }
            // Sorting is skipped for null, empty or single-element lists.
            if (getDataList != null && getDataList.size() > 1) {
                Collections.sort(getDataList, new CreateTimeComparator());
            }
            return getDataList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getDataList;
    }

    /**
     * Orders records by create_at descending, because compareTo is called on the second argument:
     * "b" sorts before "a". Equal values or a null record compare as 0. The raw Comparator casts,
     * so every element must be an HWContent.
     */
    class CreateTimeComparator implements Comparator {
        public int compare(Object obj, Object obj1) {
            return compareByCreateTime((HWContent) obj, (HWContent) obj1);
        }

        public int compareByCreateTime(HWContent message_obj,
                HWContent message_obj1) {
            if (message_obj != null && message_obj1 != null) {
                if (!message_obj1.create_at
                        .equals(message_obj.create_at))
                    return message_obj1.create_at
                            .compareTo(message_obj.create_at);
            }

            return 0;
        }
    }
}
