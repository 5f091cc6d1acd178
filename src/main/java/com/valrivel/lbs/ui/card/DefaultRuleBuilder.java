/*
 * Gives a default card code whose width depends on the card type, two characters for type 0 and
 * eight for any other type, and replaces a supplied code whose length does not match that width.
 */
package com.valrivel.lbs.ui.card;

import com.valrivel.common.utils.StringUtil;
import com.valrivel.lbs.datafactory.table.PingAnTongUserTable;

public class DefaultRuleBuilder {

    /**
     * 设置默认值
     */
    public String build(PingAnTongUserTable obj) {
        try {
            return obj.getCardtype() == 0 ? "00" : "00000000";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "00";
    }

    public String buildRule(PingAnTongUserTable obj, String code) {
        try {
            if (obj.getCardtype() == 0) {
                // A null code throws here and the catch returns "00". For a non-zero type, a code
                // such as "1234" becomes "00000000".
                if (code.length() != 2) {
                    code = "00";
                }
            } else {
                if (StringUtil.getNotNullStr(code).length() != 8) {
                    code = "00000000";
                }
            }
            return code;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "00";
    }
}
