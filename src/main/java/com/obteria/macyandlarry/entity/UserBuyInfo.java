/*
 * Holds a user's purchase data and turns it into a status message. Only the first entry of
 * buyUsersState is used, and its isUsefulBuy and isInFreeTime strings count as true only when
 * equal to "true". getDetail picks one of three string resources (first login, within the free
 * period, or after it) and fills in the matching date. A purchased or missing state yields "".
 */
package com.obteria.macyandlarry.entity;

import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.UxinApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserBuyInfo {

    public String areaId;
    public String realname;
    public String username;
    public String usertype;
    private String utService;
    public List<String> studentGrantApps;

    public List<BuyUsersStateEntity> buyUsersState;


    /**
     * Every field is a string, including flags and day counts, so the helpers below compare text
     * instead of parsing booleans.
     */
    public static class BuyUsersStateEntity {
        public String areaId;
        public String currentDate;
        public String endUseDate;
        public String firstLoginDate;
        public String freeEndDate;
        public String freeLeftDays;
        public String gradeCode;
        public String isInFreeTime;// 是否试用时间: true 是,false 不是
        public String isNeedTipBuy;
        public String isUsefulBuy;// true 购买,false 未购买
        public String leftDays;
        public String realname;
        public String schoolFreeFlg;
        public String schoolFreeLeftDay;
        public String schoolId;
        public String studyStageCode;
        public String useDays;
        public String useDisableDate;
        public String username;
        public String usertype;

        public boolean isBuy(){
            return "true".equals(isUsefulBuy);
        }
        public boolean isInFree(){
            return "true".equals(isInFreeTime);
        }
        /**
         * Parses currentDate and firstLoginDate as yyyy-MM-dd and reports whether they fall on the
         * same day. Each parses to midnight in the default time zone, so equal calendars mean
         * equal dates. A parse failure is logged and gives false.
         */
        public boolean isFirstLogin(){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date currentDate = sdf.parse(this.currentDate);
                Date firstLoginDate = sdf.parse(this.firstLoginDate);
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(currentDate);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(firstLoginDate);
                return  cal1.compareTo(cal2) == 0;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return false;
        }

    }
    /**
     * Returns the first state entry, or null when the list is null or empty.
     */
    public  BuyUsersStateEntity getBuyState(){

        if(buyUsersState!=null&&!buyUsersState.isEmpty()){

            return buyUsersState.get(0);
        }
        return null;
    }
    public boolean isBuy() {
        BuyUsersStateEntity state= getBuyState();
        // Without a state, the user counts as not bought.
        return state!=null?state.isBuy():false;
    }
    public String getDetail(){
        String info = "";
        BuyUsersStateEntity state= getBuyState();
        // The checks run in order, so a first-login day takes priority over the free-period
        // message. The first two messages get one date argument each (freeEndDate and endUseDate);
        // the third is returned unformatted.
        if(state!=null&&!state.isBuy()) {
            String format = "";
            Object[] args = null;
            if(state.isFirstLogin()){
                format = UxinApplication.getContext().getResources().getString(R.string.tip_first_login);
                args = new Object[]{state.freeEndDate};
            }else if(state.isInFree()){
                format = UxinApplication.getContext().getResources().getString(R.string.tip_probation_in);
                args = new Object[]{state.endUseDate};
            }else{
                format = UxinApplication.getContext().getString(R.string.tip_probation_out);
                info = format;
                return info;
            }
            info = String.format(format, args);
        }
        return info;
    }
    public String getUtService() {
        return utService;
    }

    public void setUtService(String utService) {
        this.utService = utService;
    }

}
