/*
 * Reads back the city and area saved to preferences during area selection.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.register.entity.Area;
import com.valrivel.register.entity.City;

/**
 * The city and area chosen in SelectCityActivity (prefs regist_city / regist_area); null when none.
 */
public class AreaLocator {

    public City getCity(Context context) {
        try {
            // A read or cast failure is caught and becomes null, so callers must check for null
            // either way.
            return (City) PreferencesUtils.getObject(context, "regist_city");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Area getArea(Context context) {
        try {
            return (Area) PreferencesUtils.getObject(context, "regist_area");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
