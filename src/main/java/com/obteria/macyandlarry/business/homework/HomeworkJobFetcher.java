/*
 * Refreshes homework job records by posting their ids, an auth token, the student account and the
 * class ids to a remote endpoint, then merging each returned item into the local database by its
 * job id. Ids come from the caller or, when the caller passes none, from the cached page of
 * records with type 16. An empty id list returns null before any network call. Each item has its
 * own try block, so one bad item is skipped and the rest still load. The merged list is sorted by
 * the nested comparator before it is returned.
 */
package com.obteria.macyandlarry.business.homework;

import android.content.Intent;
import android.text.TextUtils;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.MessageNotifier;
import com.obteria.macyandlarry.database.StudentInfoManager;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.HttpUtilUseVolley;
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

public class HomeworkJobFetcher {

    /**
     * 获取学生认证的token
     * 
     * @return 返回null表示没有token，否则返回token的value
     */
    private String getAuthToken() {
        // Both a null info object and an empty token yield null.
        SSOAuthInfo info = CacheManager.getAuthorInfo();
        if (null != info && !TextUtils.isEmpty(info.getUt())) {
            return info.getUt();
        }
        return null;
    }

    /**
     * Reads batchid from a message's JSON content. Malformed JSON and a missing key both yield "".
     */
    private String parseBatchId(Message msg) {
        try {
            JSONObject obj = new JSONObject(msg.getContent());
            if (obj.has("batchid")) {
                return obj.getString("batchid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns null when the id list is empty, or when an error occurs before the item loop, such
     * as a failed request or a response without items. Otherwise it returns a list that may be
     * empty.
     */
    public List<HWContent> fetchHomeworkJobs(int page, String hwIdString,
            boolean isNeedSendBroadcast) {

        List<HWContent> getDataList = null;
        try {
            String studentAccount = StudentInfoManager.getInstance()
                    .getStudentInfo(UxinApplication.getContext()).studentAccount;
            // Example: stored ids "a" and "b" become "a,b" once the trailing comma is trimmed.
            if (hwIdString.equals("")) {
                List<HWContent> existMessages = new HwContentDao().loadHomeworkPage(page, 16);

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

            // Only the id list is checked here. The account and class ids are sent even if they
            // are empty.
            if (StringUtil.getNotNullStr(hwIdString).length() == 0) {
                WriteUrlParaLogToFile.saveLogToFile(" batchIds:" + hwIdString + " 无效数据，直接返回");
                return getDataList;
            }
            String classIds = new GroupDao().joinYjtGroupIds(UxinApplication.getContext());
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ids", hwIdString);
            // A missing token stores null as the ut value, which HashMap accepts.
            map.put("ut", getAuthToken());
            map.put("username", studentAccount);
            map.put("classid", classIds);
            String updateMsgUrl = TeachingManagerUtil.requestUrl(UxinApplication.getContext(),
                    8, null);

            String result = HttpUtilUseVolley.sendPost(UxinApplication.getContext(), updateMsgUrl,
                    map);
            JSONObject obj;

            obj = new JSONObject(result);

            // No response code is checked here; the list is built from whatever items array the
            // response holds.
            getDataList = new ArrayList<HWContent>();
            JSONArray items = new JSONArray(obj.getString("items"));
            for (int i = 0; i < items.length(); i++) {
                // A missing field or bad value on one item is caught here. That item is not added,
                // and it is not saved if the failure happens before the save.
                try {
                    JSONObject itemInfo = (JSONObject) items.get(i);
                    HWContent content = new HwContentDao().findByBatchId(itemInfo.getString("jobid"));

                    if (content == null) {
                        content = new HWContent();
                        content.batch_id = itemInfo.getString("jobid");
                    }

                    // An unparsable ret stays 0. A ret of 0 sets is_correct to 0 and is_submit to
                    // 1. A ret of 1 sets is_correct to 1 and takes is_submit from the optional
                    // flag, which is 0 when absent. Any other value leaves both stored flags
                    // unchanged.
                    int intRet = 0;
                    try {
                        intRet = Integer.parseInt(itemInfo.getString("ret"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (intRet == 0) {
                        content.is_correct = 0;
                        content.is_submit = 1;
                    } else if (intRet == 1) {
                        content.is_correct = 1;
                        content.is_submit = itemInfo.optInt("flag");
                    }

                    content.submit_num = StringUtil.parseInt(itemInfo.getString("finishCount"));
                    content.total_num = StringUtil.parseInt(itemInfo.getString("count"));

                    content.send_info_json = itemInfo.getString("activeTime");
                    if (content != null) {
                        if (AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(
                                HWContent.class, content) > 0) {
                            // The broadcasts need a positive save count on the last item. If the
                            // last item throws before it is saved, nothing is sent.
                            if (i == (items.length() - 1)) {
                                // 保存数据成功，发送更新tip消息的广播
                                new MessageNotifier().sendTabTipBroadcast(16, 1);
                                if (isNeedSendBroadcast) {
                                    final Intent intent = new Intent(
                                            "homework.reloadBroadcast");
                                    UxinApplication.getContext().sendBroadcast(intent);
                                }
                            }
                        }
                    }
                    getDataList.add(content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Newest first by create_at; see the comparator below.
            Collections.sort(getDataList, new CreateTimeComparator());
            return getDataList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getDataList;
    }

    /**
     * Same descending order as the info fetcher: create_at values are compared second-to-first,
     * and a null record or equal values return 0.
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
