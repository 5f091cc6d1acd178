/*
 * Keeps the registration account object in preferences under one fixed key through a shared
 * instance. Read and write failures are printed and swallowed, so getAccountInfo returns null when
 * reading or the cast throws. ActivityStack.clearCache resets the account by saving null.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.register.entity.AcountInfo2;

public class AccountCache {

    private static String accountKey = "acountInfo2Key";


    private static AccountCache instance = new AccountCache();
    public static AccountCache getInstance(){ return instance;}

    public AcountInfo2 getAccountInfo(Context context){
        try {
            return (AcountInfo2) PreferencesUtils.getObject(context, accountKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void saveAccountInfo(Context context, AcountInfo2 mAccount2){
        try {
            PreferencesUtils.storeObject(context, accountKey, mAccount2);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
