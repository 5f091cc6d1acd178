/*
 * Wraps one integer preference, the business type, through a shared instance; the registration
 * type sent to the server is derived from it.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.obteria.macyandlarry.util.PreferencesUtils;

public class BusinessCache {

    private static String businessKey = "businesskey";

    private static BusinessCache instance = new BusinessCache();

    public static BusinessCache getInstance(){ return instance;}

    /**
     * Returns -1 only when reading throws; otherwise it returns whatever int the preference holds.
     */
    public int getBusinessType(Context context){
        try {
            return PreferencesUtils.getInt(context, businessKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    public void saveBusinessType(Context context, int businessType){
        try {
            PreferencesUtils.putInt(context, businessKey, businessType);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getStudentCardType(Context context) {
        return "yjtStudentCard";
    }

    /**
     * Maps the business type: 1 gives "eleCard", 2 gives "rrt", and any other value gives
     * "yjtStudyCard". "" is returned only when reading throws.
     */
    public String getRegType(Context context){
        try {
            int business = PreferencesUtils.getInt(context, businessKey);
            if (business == 1) return "eleCard";
            else if (business == 2) return "rrt";
            return "yjtStudyCard";
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

}
