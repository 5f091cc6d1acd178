/*
 * Keeps the chosen subjects as one preference string holding a JSON array of {"name": ...}
 * objects, kept the same way as the stage cache. updateSubject toggles a name and containsSubject
 * tests for one. toSubjectCodes turns the stored array into the comma-joined, zero-padded code
 * list sent when a teacher registers. JSON failures are caught and give empty or partial results.
 */
package com.valrivel.register.cache;

import android.content.Context;

import com.obteria.macyandlarry.util.PreferencesUtils;
import com.obteria.macyandlarry.util.SubjectHelper;
import com.valrivel.common.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubjectCache  {

    private static String subjectKey = "subejctStrKey";

    private static SubjectCache instance = new SubjectCache();


    public static SubjectCache getInstance() { return instance;}

    /**
     * Left-pads each comma-separated code to four digits, so "3,12,105" becomes "0003,0012,0105".
     * Items of length 0, or of four or more characters, are not kept, so "" returns "".
     */
    private String formatSubjectCodes(String subjectCodes){
        String codes = "";
        String[] array = subjectCodes.split(",");
        for (String i : array){
            if (i.length() == 1){
                codes += "000" + i + ",";
            }

            else if (i.length() == 2){
                codes += "00" + i + ",";
            }

            else if (i.length() == 3){
                codes += "0" + i + ",";
            }
        }

        return codes.endsWith(",") ? codes.substring(0, codes.length()-1) : codes;

    }

    /**
     * Every "null" substring is removed. The trial parse does not affect the returned text, and
     * its failure is ignored.
     */
    public String getSubjectJson(Context context){
        String subjectJson = PreferencesUtils.getString(context, subjectKey);
        subjectJson = subjectJson.replaceAll("null", "");
        try {
            JSONArray array = new JSONArray(subjectJson);
        }catch (Exception e){
        }
        return subjectJson;
    }

    /**
     * Unlike the stage version, objects with an empty name are skipped, so
     * [{"name":""},{"name":"A"}] gives "A". On a parse failure, the names gathered so far are
     * returned with their trailing "、".
     */
    public String toSubjectNames(String subjectArray){
        String bookName = "";
        try {
            JSONArray array = new JSONArray(subjectArray);
            for (int i = 0; i<array.length(); i++){
                JSONObject object = (JSONObject) array.get(i);
                if (object.getString("name").length() > 0)
                    bookName += object.getString("name") +"、";
            }
            if (bookName.endsWith("、")) return bookName.substring(0, bookName.length()-1);
            return bookName;
        }catch (Exception e){
            e.printStackTrace();
        }
        return bookName;
    }

    /**
     * 如果选择了 有的班级信息，那么久将其从 缓存 中移除。
     * @param subject
     */
    public void updateSubject(Context context, String subject){

        try {
            // A null or empty subject clears the whole selection.
            if (StringUtil.getNotNullStr(subject).length() == 0) {
                PreferencesUtils.putString(context, subjectKey, "");
                return;
            }
            String subjectJson = getSubjectJson(context);

            // An empty stored value starts a fresh one-element array, because JSONArray cannot
            // parse "".
            if (subjectJson.length() > 0){
                JSONArray array = new JSONArray();
                // Toggle: an existing name is removed by copying the other objects, and a new name
                // is appended. From [A], updateSubject("B") gives [A,B], and then
                // updateSubject("A") gives [B].
                if (containsSubject(context, subject)) {
                    JSONArray cArray = new JSONArray(subjectJson);
                    for (int i=0; i<cArray.length(); i++){
                        JSONObject object = (JSONObject) cArray.get(i);

                        if (! object.getString("name").equals(subject)){
                            array.put(object);
                        }
                    }

                } else {
                    array = new JSONArray(subjectJson);
                    JSONObject object = new JSONObject();
                    object.put("name", subject);
                    array.put(object);
                }
                PreferencesUtils.putString(context, subjectKey, array.toString());

            } else {
                JSONArray  array = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("name", subject);
                array.put(object);
                PreferencesUtils.putString(context, subjectKey, array.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Names come from toSubjectNames. Empty names, and names SubjectHelper maps to 0 or less, are
     * skipped. The joined codes, for example "3,12", are then padded by formatSubjectCodes to
     * "0003,0012".
     */
    public String toSubjectCodes(String subjectNames){
        String[] array = toSubjectNames(subjectNames).split("、");
        String subjectCodes = "";
        for (String name : array){
            if (name.length() > 0) {
                int code = SubjectHelper.getSubjectTypeBySubjectName(name);
                if (code > 0)
                    subjectCodes += code + ",";
            }
        }

        subjectCodes = subjectCodes.length() > 0 ? subjectCodes.substring(0, subjectCodes.length()-1) : subjectCodes;
        subjectCodes = formatSubjectCodes(subjectCodes);
        return subjectCodes;
    }



    /**
     * 年级信息缓存中是否包含了 某个班级信息。
     * @param subjectName
     */
    public boolean containsSubject(Context context, String subjectName){
        try {
            // Reads the raw preference and strips every "null" substring; an empty or unparseable
            // value counts as not containing the name.
            String bookJson = PreferencesUtils.getString(context, subjectKey);
            bookJson = bookJson.replaceAll("null", "");
            if (bookJson.length() > 0){
                JSONArray array = new JSONArray(bookJson);
                for (int i = 0; i<array.length(); i++){
                    JSONObject object = (JSONObject) array.get(i);
                    if (object.getString("name").equals(subjectName)){
                        return true;
                    }
                }
                return false;
            }else{
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }





}
