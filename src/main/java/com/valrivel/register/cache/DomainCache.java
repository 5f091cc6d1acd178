/*
 * Stores the chosen Domain object in preferences through a shared instance; read failures give
 * null, or a placeholder area name.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.obteria.macyandlarry.entity.Domain;
import com.obteria.macyandlarry.util.PreferencesUtils;

public class DomainCache {

    private static String domainKey = "domainKey";

    private static DomainCache instance = new DomainCache();

    public static DomainCache getInstance(){
        return instance;
    }

    /**
     * A null domain makes getAreaName throw, and that exception is caught like a read failure.
     * Both cases therefore yield the fixed placeholder text.
     */
    public String getAreaName2(Context context){
        try {
            Domain domain = getDomain(context);
            return domain.getAreaName();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "未选择";
    }


    public void saveDomain(Context context, Domain domain){
        try {
            PreferencesUtils.storeObject(context, domainKey, domain);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Domain getDomain(Context context){
        try {
            return (Domain) PreferencesUtils.getObject(context, domainKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
