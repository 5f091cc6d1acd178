/*
 * Reads the chosen school, grade and class from three separate preference keys through a shared
 * instance; only the school can be written here.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.register.entity.GradeInfo;
import com.valrivel.register.entity.School;

public class SchoolCache {
    private static SchoolCache instance = new SchoolCache();

    public static SchoolCache getInstance() {
        return instance;
    }

    public School getSchool(Context context) {
        try {
            return (School) PreferencesUtils.getObject(context, "regist_shool");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the other writes in these caches, exceptions from storeObject are not caught and
     * reach the caller. ActivityStack.clearCache passes null here.
     */
    public void saveSchool(Context context, School school) {
        PreferencesUtils.storeObject(context, "regist_shool", school);
    }

    /**
     * Each getter returns null when the read or the cast throws.
     */
    public GradeInfo getGrade(Context context) {
        try {
            return (GradeInfo) PreferencesUtils.getObject(context, "regist_grade");
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    public GradeInfo.ClassInfo getClassInfo(Context context){
        try {
            return (GradeInfo.ClassInfo) PreferencesUtils.getObject(context, "regist_class");
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
