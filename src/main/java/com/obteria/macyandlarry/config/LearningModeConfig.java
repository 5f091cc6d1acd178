/*
 * Turns boarding-type and card-type numbers into Chinese labels, and lists the three boarding
 * choices as items. It is an eager singleton with no mutable state.
 */
package com.obteria.macyandlarry.config;

import com.obteria.macyandlarry.entity.AppItem;

import java.util.ArrayList;
import java.util.List;

public class LearningModeConfig {

    private static LearningModeConfig instance = new LearningModeConfig();

    public static LearningModeConfig getInstance() {
        return instance;
    }

    public String getBoardingTypeName(int boardingType) {
        switch (boardingType) {
            case 0:
                return "走读";
            case 1:
                return "住校";
            case 2:
                return "半走读";
            default:
                return "未知";
        }
    }

    /**
     * Card types 3 and 4 share one label. Any other value, including 0 or a negative number, gives
     * "没有绑定电子学生卡".
     */
    public String getCardTypeName(int cardType) {
        switch (cardType) {
            case 1:
                return "学习卡";
            case 2:
                return "智能电子学生证";
            case 3:
            case 4:
                return "同步学习卡";
            case 5:
                return "智能学生证";
            default:
                return "没有绑定电子学生卡";
        }
    }

    public List<AppItem> getAppItems() {
        List<AppItem> appItems = new ArrayList<AppItem>();
        // Each item's code equals its boarding type, so getBoardingTypeName on an item's code
        // gives back that item's name. The icon is set to -1.
        AppItem walkItem = new AppItem("走读", -1, 0);
        AppItem schoolItem = new AppItem("住校", -1, 1);
        AppItem walkingItem = new AppItem("半走读", -1, 2);

        appItems.add(walkItem);
        appItems.add(schoolItem);
        appItems.add(walkingItem);

        return appItems;
    }
}
