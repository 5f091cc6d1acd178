/*
 * Maps numeric subject ids to CommonType entries that hold a name and a resource value, and
 * resolves the current user's subjects against them. A static table filled at class load is the
 * shared state that every method reads. A lookup of an unknown id falls back to the id 24 entry.
 * The user's subject field from ProcessUtil is read as a comma-separated id list: getSubjectList
 * turns it into entries, isNeedSelect decides whether a choice is needed, and getDefaultSubject
 * uses both to pick one id.
 */
package com.obteria.macyandlarry.util;

import android.content.Context;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.entity.CommonType;
import com.valrivel.common.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubjectHelper {
    /**
     * Shared, mutable and unsynchronized; setSubjectInfoMap can replace it, and every later lookup
     * then uses the new map.
     */
    static Map<Integer,CommonType> subjectInfoMap = new HashMap<>();

    static {
        // Fills ids 1 to 24 once at class load. Many ids share course_other, and id 24 is the
        // entry getLastItem returns for unknown ids.
        CommonType t = new CommonType(1, "语文", R.drawable.course_chinese);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(2, "数学", R.drawable.course_math);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(3, "英语", R.drawable.course_english);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(4, "物理", R.drawable.course_physics);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(5, "化学", R.drawable.course_chemistry);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(6, "音乐", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(7, "美术", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(8, "科学", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(9, "道德与法治", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(10,"生物", R.drawable.course_biology);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(11, "地理", R.drawable.course_geography);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(12, "政治", R.drawable.course_politics);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(13, "历史", R.drawable.course_history);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(14, "信息技术", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(15, "通用技术", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(16, "计算机", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(17, "思品", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(18, "体育", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(19, "形体", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(20, "心理", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(21, "微机", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(22, "健康", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(23, "教育学", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);
        t = new CommonType(24, "其它", R.drawable.course_other);
        subjectInfoMap.put(t.getId(),t);

    }

    /**
     * Looks the id up and falls back to the id 24 entry, so any unknown id, such as 0 or 99, gets
     * that entry's color field.
     */
    public static int getColor(int subjectType) {
        CommonType t = subjectInfoMap.get(subjectType);
        if (t == null) {
            t = getLastItem();
        }
        return t.color;
    }

    /**
     * With "3" the user has one subject, so its parsed id 3 is returned. With "2,5" or an empty
     * field a choice is needed, so the first entry of getSubjectList is used: 2 for "2,5", or for
     * an empty field the first entry of the whole table in CommonType's sort order.
     */
    public static int getDefaultSubject(Context context){

        if (isNeedSelect(context)) {
            return getSubjectList(context).get(0).getId();
        }else{
            return StringUtil.parseInt(ProcessUtil.getUser(context).getSubject());
        }
    }
    /**
     * Uses the same fallback as getColor, so an unknown id yields the name of the id 24 entry.
     */
    public static String getDes(int subjectType) {
        CommonType t = subjectInfoMap.get(subjectType);
        if (t == null) {
            t = getLastItem();
        }
        return t.getName();
    }

    /**
     * A replacement map must keep key 24, since getColor and getDes use this result without a null
     * check.
     */
    private static CommonType getLastItem() {
        return subjectInfoMap.get(24);
    }

    /**
     * Returns the live map, not a copy, so a caller's changes affect all later lookups.
     */
    public static Map<Integer, CommonType> getSubjectInfoMap() {
        return subjectInfoMap;
    }

    /**
     * A non-empty subject field is split on commas, and each piece becomes a new entry built from
     * its parsed id and its getDes name, kept in the user's order. For example, "2,99" gives (2,
     * its name) and (99, the id 24 name).
     */
    public static List<CommonType> getSubjectList(Context context) {
        List<CommonType> list = new ArrayList<>();

        String subjects = ProcessUtil.getUser(context).getSubject();
        if (!StringUtil.isEmpty(subjects)) {
            String arr[] = subjects.split(",");
            for (String s:arr) {
                int type = StringUtil.parseInt(s);
                list.add(new CommonType(type,getDes(type)));
            }

        }else{
            // With no subjects the whole table is offered, sorted by CommonType's natural ordering
            // because HashMap values come in no defined order.
            list.addAll(subjectInfoMap.values());
            Collections.sort(list);
        }
        return list;
    }

    /**
     * Scans the entries for a matching id and returns the literal default when none matches.
     */
    public static String getSubjectNameBySubjectType(int type){
        String name = "其他";
        for (Map.Entry<Integer, CommonType> entry : subjectInfoMap.entrySet()) {
            CommonType info = entry.getValue();
            if (info.getId() == type) {
                name = info.getName();
                break;
            }
        }
        return name;
    }

    /**
     * Maps that one name straight to id 9. Otherwise it returns the key of the first entry, in map
     * iteration order, whose name contains name as a substring, or 24 if none does. An empty name
     * is contained in every name, so it matches the first entry iterated.
     */
    public static int getSubjectTypeBySubjectName(String name) {
        if("品德".equals(name)) {
            return 9;
        }
        int subType = 24;
        for (Map.Entry<Integer, CommonType> entry : subjectInfoMap.entrySet()) {
            CommonType info = entry.getValue();
            if (info.getName().indexOf(name) != -1) {
                subType = StringUtil.parseInt(entry.getKey());
                break;
            }
        }
        return subType;
    }

    /**
     * True when the subject field is empty or lists several ids: "" and "2,5" give true, "3" gives
     * false.
     */
    public static boolean isNeedSelect(Context context) {
        String subs = ProcessUtil.getUser(context).getSubject();
        if(StringUtil.isEmpty(subs)) {
            return true;
        }
        return subs.contains(",");
    }

    /**
     * Replaces the table for all later calls; the caller's map is used directly, not copied.
     */
    public static void setSubjectInfoMap(Map<Integer, CommonType> subjectInfoMap) {
        SubjectHelper.subjectInfoMap = subjectInfoMap;
    }
}
