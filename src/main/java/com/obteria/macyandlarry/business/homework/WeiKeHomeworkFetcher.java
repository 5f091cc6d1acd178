/*
 * Refreshes locally stored records of one homework type from a remote service and returns them
 * sorted. Ids come from the caller or, when the caller passes none, from the cached page of
 * records with type 21. The request is sent through TeachingManagerUtil.updataWeikeHW with the
 * student account, and each returned item is merged into the database by its homeworkid. The
 * method is synchronized, so overlapping calls on one instance run one after another. After the
 * last item saves, an optional reload broadcast is sent with an extra key.
 */
package com.obteria.macyandlarry.business.homework;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.database.HwContentDao;
import com.obteria.macyandlarry.database.StudentInfoManager;
import com.obteria.macyandlarry.database.AppDatabase;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.SSOAuthInfo;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.TeachingManagerUtil;
import com.obteria.macyandlarry.util.WriteUrlParaLogToFile;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微课作业处理类
 */
public class WeiKeHomeworkFetcher {

    /**
     * 获取学生认证的token
     * 
     * @return 返回null表示没有token，否则返回token的value
     */
    private String getAuthToken() {
        // A null info object or an empty token gives null.
        SSOAuthInfo info = CacheManager.getAuthorInfo();
        if (null != info && !TextUtils.isEmpty(info.getUt())) {
            return info.getUt();
        }
        return null;
    }

    /**
     * Returns null for an empty id list or an error before the loop. An error inside the loop
     * falls to the outer catch, which returns the partly built list unsorted.
     */
    public synchronized List<HWContent> fetchWeikeHomeworks(int page, String hwIdString,
            boolean isNeedSendBroadcast) {

        List<HWContent> getDataList = null;
        try {
            String studentAccount = StudentInfoManager.getInstance()
                    .getStudentInfo(UxinApplication.getContext()).studentAccount;
            Log.i("WeiKeHomeWorkBusiness", "username:" + studentAccount);
            if (hwIdString.equals("")) {
                List<HWContent> existMessages = new HwContentDao().loadHomeworkPage(page, 21);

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
            if (StringUtil.getNotNullStr(hwIdString).length() == 0) {
                WriteUrlParaLogToFile.saveLogToFile(" batchIds:" + hwIdString + " 无效数据，直接返回");
                return getDataList;
            }
            Context context = UxinApplication.getContext();
            String updateMsgUrl = TeachingManagerUtil.requestUrl(context,
                    9, null);

            // Only the ids, the account and the URL go to the helper; no token or class ids are
            // passed.
            String result = TeachingManagerUtil.updataWeikeHW(context, hwIdString, studentAccount,
                    updateMsgUrl);

            JSONObject obj;

            obj = new JSONObject(result);

            getDataList = new ArrayList<HWContent>();
            JSONArray items = new JSONArray(obj.getString("items"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemInfo = (JSONObject) items.get(i);
                HWContent content = new HwContentDao().findByBatchId(itemInfo.getString("homeworkid"));

                if (content == null) {
                    content = new HWContent();
                    content.batch_id = itemInfo.getString("homeworkid");
                }
                // flagTest is stored in is_all_post and flagView in is_submit.
                content.is_all_post = StringUtil.parseInt(itemInfo.getString("flagTest"));
                content.is_submit = StringUtil.parseInt(itemInfo.getString("flagView"));

                // A JSON null paperid reads back from getString as the text "null". Such an item
                // gets is_correct 0, and any other paperid gets 1. A missing key throws.
                if (itemInfo.getString("paperid").equals("null")) {
                    content.is_correct = 0;
                } else {
                    content.is_correct = 1;
                }
                if (content != null) {
                    if (AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(HWContent.class , content) > 0) {
                        // No tab tip broadcast is sent here. The reload broadcast needs both a
                        // positive save count on the last item and isNeedSendBroadcast.
                        if (i == (items.length() - 1)) {
                            if (isNeedSendBroadcast) {
                                final Intent intent = new Intent("homework.reloadBroadcast");
                                // 作为唯一标识
                                intent.putExtra("key", "hw_weike_intent_value");
                                UxinApplication.getContext().sendBroadcast(intent);
                            }
                        }
                    }
                }
                getDataList.add(content);
            }
            // Sorted newest first by create_at.
            Collections.sort(getDataList, new CreateTimeComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getDataList;
    }

    /**
     * Descending by create_at: compareTo is called on the second argument, and a null record or
     * equal values give 0.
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
