/*
 * Builds a fixed list of four homework entry links. Each link has an icon, a tip text from string
 * resources, an empty title and time, and a message type that distinguishes it. One shared
 * instance is created eagerly and returned by getInstance.
 */
package com.obteria.macyandlarry.business.homework;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.ZuoYeLink;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业里面的连接提供类，返回集合
 *
 */
public class HomeworkLinkProvider {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static HomeworkLinkProvider instance = new HomeworkLinkProvider();

    public static HomeworkLinkProvider getInstance() {
        return instance;
    }

    /**
     * 作业里面的链接集合
     * */
    public List<ZuoYeLink> buildHomeworkLinks() {
        // If a resource lookup throws, the catch returns only the entries added so far, so the
        // list can hold fewer than four.
        List<ZuoYeLink> urls = new ArrayList<ZuoYeLink>();
        try {
            // url 1
            ZuoYeLink zuoyeLink1 = new ZuoYeLink();
            zuoyeLink1.setLeftPicResId(R.drawable.s_work_wszy);
            // Icon, tip and message type are the only values that differ between the four entries.
            zuoyeLink1.setTitle("");
            zuoyeLink1.setTitletip(UxinApplication.getContext().getResources()
                    .getString(R.string.wangshangzuoye_tip));
            zuoyeLink1.setTime("");
            // Type 18 is the same type the info fetcher loads and assigns to its records.
            zuoyeLink1.setMessageType(18);
            urls.add(zuoyeLink1);

            // url 2
            ZuoYeLink zuoyeLink2 = new ZuoYeLink();
            zuoyeLink2.setLeftPicResId(R.drawable.s_work_lxzy);
            zuoyeLink2.setTitle("");
            zuoyeLink2.setTitletip(UxinApplication.getContext().getResources()
                    .getString(R.string.lixianzuoye_tip));
            zuoyeLink2.setTime("");
            zuoyeLink2.setMessageType(9);
            urls.add(zuoyeLink2);

            // url 3
            ZuoYeLink zuoyeLink3 = new ZuoYeLink();
            zuoyeLink3.setLeftPicResId(R.drawable.s_work_dx);
            zuoyeLink3.setTitle("");
            zuoyeLink3.setTitletip(UxinApplication.getContext().getResources()
                    .getString(R.string.daoxue_tip));
            zuoyeLink3.setTime("");
            zuoyeLink3.setMessageType(4129);
            urls.add(zuoyeLink3);

            // url 4
            ZuoYeLink zuoyeLink4 = new ZuoYeLink();
            zuoyeLink4.setLeftPicResId(R.drawable.s_work_tj);
            zuoyeLink4.setTitle("");
            zuoyeLink4.setTitletip(UxinApplication.getContext().getResources()
                    .getString(R.string.tuijian_tip));
            zuoyeLink4.setTime("");
            zuoyeLink4.setMessageType(11);
            urls.add(zuoyeLink4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urls;
    }
}
