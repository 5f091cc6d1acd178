/*
 * Builds the lists of app entries shown to users. Each entry pairs a display name and icon with a
 * code from AppCodeConfig, and some add a background, a description color and a subtitle. One
 * eager singleton serves every caller, and each getter builds a fresh list on each call, so a
 * caller can modify a list without affecting others. The learning and personal tool lists depend
 * on the current user. Each checks the user again through ProcessUtil, adding the parent-only
 * entries and two blank filler entries for students. Colors are resolved from the application
 * context captured when the class initializes.
 */
package com.obteria.macyandlarry.config;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.AppItem;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.util.ArrayList;
import java.util.List;

public class AppItemConfig {

    /**
     * Created when the class initializes, so getInstance always returns this same object. Its
     * currentItem field is shared by every caller.
     */
    private static AppItemConfig instance = new AppItemConfig();

    public static AppItemConfig getInstance() {
        return instance;
    }

    /**
     * Captured once at class initialization and used only to resolve description colors through
     * ContextCompat.
     */
    private static final Context appContext = UxinApplication.getContext();

    /**
     * Returns six entries, each carrying a name, icon, code, background, resolved color and
     * subtitle. The list order follows the add calls below, not the order of the codes.
     */
    public List<AppItem> getMainAppItems() {
        List<AppItem> appCategories = new ArrayList<AppItem>();

        AppItem jaasjItem = new AppItem("教案设计", R.drawable.ic_jxyy_jansj, AppCodeConfig.LESSON_DESIGN, R.drawable.bg_jxyy_jansj, ContextCompat.getColor(appContext, R.color.app_destext_jansj), "名师教案，高效备课");
        AppItem ktjxItem = new AppItem("课堂教学", R.drawable.ic_jxyy_ktjx, AppCodeConfig.CLASSROOM_TEACHING
                , R.drawable.bg_jxyy_ktjx, ContextCompat.getColor(appContext, R.color.app_destext_ktjx), "名师同步，匹配教学");
        AppItem stlxItem = new AppItem("随堂练习", R.drawable.ic_jxyy_stlx, AppCodeConfig.PRACTICE_WITH_LESSON
                , R.drawable.bg_jxyy_stlx, ContextCompat.getColor(appContext, R.color.app_destext_stxl), "资源精选，翻转课堂");
        AppItem jxypItem = new AppItem("教学云盘", R.drawable.ic_jxyy_jxyp, AppCodeConfig.TEACHING_CLOUD
                , R.drawable.bg_jxyy_jxyp, ContextCompat.getColor(appContext, R.color.app_destext_jxyp), "个性资源，多端共享");
        AppItem jxfxItem = new AppItem("教学分析", R.drawable.ic_jxyy_jxfx, AppCodeConfig.TEACHING_ANALYSIS
                , R.drawable.bg_jxyy_jxfx, ContextCompat.getColor(appContext, R.color.app_destext_jxfx), "学情掌控，精准教学");
        AppItem sxksItem = new AppItem("升学考试", R.drawable.ic_jxyy_sxks, AppCodeConfig.EXAM_PREP
                , R.drawable.bg_jxyy_sxks, ContextCompat.getColor(appContext, R.color.app_destext_sxks), "同步资源，动态把控");

        // The entries are added in a fixed sequence, from 教案设计 to 升学考试. Reordering these calls
        // reorders the returned list.
        appCategories.add(jaasjItem);
        appCategories.add(ktjxItem);
        appCategories.add(stlxItem);
        appCategories.add(jxypItem);
        appCategories.add(jxfxItem);
        appCategories.add(sxksItem);

        return appCategories;
    }

    /*----------------------首页圆形图标列表 start------------------------*/

    public List<AppItem> getQuickAccessItems() {
        List<AppItem> quickAccessItems = new ArrayList<AppItem>();

        // The code here is the literal 5 rather than an AppCodeConfig constant.
        // getCodeFromName("每日推荐") returns 4151, so the two lookups disagree for this name.
        AppItem mrtjItem = new AppItem("每日推荐", R.drawable.ic_jxyy_mrtj, 5);
        AppItem kwydItem = new AppItem("课外阅读", R.drawable.ic_jxyy_kwyd, AppCodeConfig.EXTRACURRICULAR_READING);
        AppItem kcbItem = new AppItem("课程表", R.drawable.ic_jxyy_kcb, AppCodeConfig.COURSE_TABLE);

        quickAccessItems.add(mrtjItem);
        quickAccessItems.add(kwydItem);
        quickAccessItems.add(kcbItem);

        return quickAccessItems;
    }

    /*----------------------首页圆形图标列表 end------------------------*/

    /*----------------------首页应用工具列表 start------------------------*/

    public List<AppItem> getSyncToolItems() {
        List<AppItem> syncResources = new ArrayList<AppItem>();
        // Two entries. They reuse the app_destext_jansj and app_destext_ktjx colors that
        // getMainAppItems gives to 教案设计 and 课堂教学.
        syncResources.add(new AppItem("同步学习", R.drawable.app_tbxx, AppCodeConfig.SYNC_STUDY, R.drawable.icon_notification, ContextCompat.getColor(appContext, R.color.app_destext_jansj), "巩固学习，打牢基础"));
        syncResources.add(new AppItem("名师微课", R.drawable.app_mskt, AppCodeConfig.FAMOUS_MICRO_LESSON, R.drawable.icon_wrong_book, ContextCompat.getColor(appContext, R.color.app_destext_ktjx), "拆分问题，各个击破"));
        return syncResources;
    }

    /**
     * A scratch reference that the two role-dependent builders overwrite for each entry they add.
     * After a call it holds only the last entry built. Because the singleton owns it, it is shared
     * across all callers.
     */
    private AppItem currentItem;

    /**
     * Four entries, built with the constructor that takes a subtitle but no background or color.
     */
    public List<AppItem> getSubjectToolItems() {
        List<AppItem> subjectToolItems = new ArrayList<AppItem>();
        subjectToolItems.add(new AppItem("语文提分", R.drawable.app_chinese, AppCodeConfig.CHINESE_PROMOTION, "基础训练，专项提分"));
        subjectToolItems.add(new AppItem("数学提分", R.drawable.app_math, AppCodeConfig.MATH_PROMOTION, "口算训练，奥数学习"));
        subjectToolItems.add(new AppItem("英语提分", R.drawable.app_english, AppCodeConfig.ENGLISH_PROMOTION, "单词，句子，听写练"));

        subjectToolItems.add(new AppItem("课外阅读", R.drawable.app_reading, AppCodeConfig.EXTRACURRICULAR_READING, "开拓视野，增长知识"));
        return subjectToolItems;
    }

    /*----------------------首页应用工具列表 end------------------------*/

    /* 教学工具列表 start**/

    public List<AppItem> getLearningToolItems() {
        // Seven entries are always present. A parent gets 每日推荐 in front, giving eight, and a
        // student gets two filler entries at the end, giving nine. The role is fetched again for
        // each check rather than once.
        List<AppItem> learningToolItems = new ArrayList<AppItem>();

        if (ProcessUtil.getUser(UxinApplication.getContext()).isParent()) {
            // Like the quick access list, this uses the literal code 5.
            currentItem = new AppItem("每日推荐", R.drawable.app_mrtj, 5);
            learningToolItems.add(currentItem);
        }

        currentItem = new AppItem("课外阅读", R.drawable.app_kwyd, AppCodeConfig.EXTRACURRICULAR_READING);
        learningToolItems.add(currentItem);

        currentItem = new AppItem("课程表", R.drawable.app_kcb, AppCodeConfig.COURSE_TABLE);
        learningToolItems.add(currentItem);

        currentItem = new AppItem("升学考试", R.drawable.app_kszt, AppCodeConfig.EXAM_PREP);
        learningToolItems.add(currentItem);

        currentItem = new AppItem("错题本", R.drawable.app_ctb, AppCodeConfig.WRONG_QUESTION_BOOK);
        learningToolItems.add(currentItem);

        currentItem = new AppItem("成语词典", R.drawable.app_cycd, AppCodeConfig.CHENGYU_DICTIONARY);
        learningToolItems.add(currentItem);

        currentItem = new AppItem("在线字典", R.drawable.app_zxcd, AppCodeConfig.ONLINE_DICTIONARY);
        learningToolItems.add(currentItem);

        currentItem = new AppItem("英语同步练", R.drawable.app_yytbl, AppCodeConfig.ENGLISH_SYNC_PRACTICE);
        learningToolItems.add(currentItem);

        // Each filler entry has an empty name, the white drawable and code 0. Code 0 matches no
        // AppCodeConfig constant.
        if (ProcessUtil.getUser(UxinApplication.getContext()).isStudent()) {
            currentItem = new AppItem("", R.drawable.white, 0);
            learningToolItems.add(currentItem);
            currentItem = new AppItem("", R.drawable.white, 0);
            learningToolItems.add(currentItem);
        }

        return learningToolItems;
    }
    /* 教学工具列表 end**/

    /* 个人工具列表 start**/

    public List<AppItem> getPersonalToolItems() {
        // Six entries are always present. A parent gets 每日推荐 first and 家长之友 after 在线字典, giving
        // eight. A student gets two filler entries at the end, also giving eight.
        List<AppItem> personalToolItems = new ArrayList<AppItem>();

        if (ProcessUtil.getUser(UxinApplication.getContext()).isParent()) {
            currentItem = new AppItem("每日推荐", R.drawable.app_mrtj, 5);
            personalToolItems.add(currentItem);
        }

        currentItem = new AppItem("课程表", R.drawable.app_kcb, AppCodeConfig.COURSE_TABLE);
        personalToolItems.add(currentItem);

        currentItem = new AppItem("错题本", R.drawable.app_ctb, AppCodeConfig.WRONG_QUESTION_BOOK);
        personalToolItems.add(currentItem);

        currentItem = new AppItem("成语词典", R.drawable.app_cycd, AppCodeConfig.CHENGYU_DICTIONARY);
        personalToolItems.add(currentItem);

        currentItem = new AppItem("在线字典", R.drawable.app_zxzd, AppCodeConfig.ONLINE_DICTIONARY);
        personalToolItems.add(currentItem);

        // 家长之友 is inserted mid-list, after 在线字典, and only for parents. The position of this check
        // in the method fixes where the entry appears.
        if (ProcessUtil.getUser(UxinApplication.getContext()).isParent()) {
            currentItem = new AppItem("家长之友", R.drawable.app_jzzy, AppCodeConfig.PARENT_FRIEND);
            personalToolItems.add(currentItem);
        }

        currentItem = new AppItem("可可小爱", R.drawable.app_kkxa, AppCodeConfig.KEKE_XIAOAI);
        personalToolItems.add(currentItem);

        currentItem = new AppItem("新十万个为什么", R.drawable.app_xswgwsm, AppCodeConfig.XINSHI_PAPER);
        personalToolItems.add(currentItem);

        // These are the same blank fillers as in getLearningToolItems: empty name, white drawable
        // and code 0.
        if (ProcessUtil.getUser(UxinApplication.getContext()).isStudent()) {
            currentItem = new AppItem("", R.drawable.white, 0);
            personalToolItems.add(currentItem);
            currentItem = new AppItem("", R.drawable.white, 0);
            personalToolItems.add(currentItem);
        }

        return personalToolItems;
    }

    /* 个人工具列表 end**/

}
