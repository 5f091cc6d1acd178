/*
 * Keeps the chosen study stages as one preference string holding a JSON array of {"name": ...}
 * objects. updateStage toggles a name in the array and containsStage tests for one. toStageNames
 * and toStageCodes turn the array into a "、"-joined name list and a comma-joined code list. JSON
 * failures are caught, so callers get an empty or partial result instead of an exception.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.obteria.macyandlarry.util.PreferencesUtils;
import com.valrivel.common.utils.StringUtil;
import com.valrivel.register.entity.StuStage;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageCache {


    private static String stageKey = "stageStrKey";

    private static StageCache instance = new StageCache();

    public static StageCache getInstance() {
        return instance;
    }


    public String getStageString(Context context) {
        return PreferencesUtils.getString(context, stageKey);
    }

    /**
     * Joins the names with "、" and drops the last separator; for example,
     * [{"name":"A"},{"name":"B"}] gives "A、B". If parsing fails part way, the names collected so
     * far are returned with their trailing "、".
     */
    public String toStageNames(String stageArray) {
        String stageName = "";
        try {
            JSONArray array = new JSONArray(stageArray);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                stageName += object.getString("name") + "、";
            }
            if (stageName.endsWith("、"))
                return stageName.substring(0, stageName.length() - 1);
            return stageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stageName;
    }

    /**
     * 如果选择了 有的班级信息，那么久将其从 缓存 中移除。
     *
     * @param stageName
     */
    public void updateStage(Context context, String stageName) {

        try {
            // A null or empty name clears the whole selection.
            if (StringUtil.getNotNullStr(stageName).length() == 0) {
                PreferencesUtils.putString(context, stageKey, "");
                return;
            }

            String stageJson = getStageString(context);

            // An empty stored value starts a new one-element array, because JSONArray cannot parse
            // "".
            if (stageJson.length() > 0) {
                JSONArray array = new JSONArray();
                // Toggle: a name already present is removed by copying every other object into a
                // new array, and an absent name is appended. From [A], updateStage("B") stores
                // [A,B], and a later updateStage("A") stores [B].
                if (containsStage(context, stageName)) {
                    JSONArray cArray = new JSONArray(stageJson);
                    for (int i = 0; i < cArray.length(); i++) {
                        JSONObject object = (JSONObject) cArray.get(i);

                        if (!object.getString("name").equals(stageName)) {
                            array.put(object);
                        }
                    }

                } else {
                    array = new JSONArray(stageJson);
                    JSONObject object = new JSONObject();
                    object.put("name", stageName);
                    array.put(object);
                }
                PreferencesUtils.putString(context, stageKey, array.toString());

            } else {

                JSONArray array = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("name", stageName);
                array.put(object);
                PreferencesUtils.putString(context, stageKey, array.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Removes every "null" substring, including any inside names. The trial parse does not change
     * the returned text, and a parse failure is ignored.
     */
    public String getStageJson(Context context) {
        String stageJson = PreferencesUtils.getString(context, stageKey);
        stageJson = stageJson.replaceAll("null", "");
        try {
            JSONArray array = new JSONArray(stageJson);
        } catch (Exception e) {
        }
        return stageJson;
    }

    /**
     * An empty name list still splits into one empty name, so "" is looked up once.
     */
    public String toStageCodes(String stageArray) {
        String[] array = toStageNames(stageArray).split("、");
        String stageCodes = "";
        for (String name : array) {
            stageCodes += StuStage.getCodeByName(name) + ",";
        }
        return stageCodes.length() > 0 ? stageCodes.substring(0, stageCodes.length()-1) : stageCodes;
    }


    /**
     * 年级信息缓存中是否包含了 某个班级信息。
     *
     * @param className
     */
    public boolean containsStage(Context context, String className) {
        try {
            // Every "null" substring is stripped before parsing; an empty or unparseable value
            // counts as not containing the name.
            String classJson = PreferencesUtils.getString(context, stageKey);
            classJson = classJson.replaceAll("null", "");
            if (classJson.length() > 0) {
                JSONArray array = new JSONArray(classJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.get(i);
                    if (object.getString("name").equals(className)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


}
