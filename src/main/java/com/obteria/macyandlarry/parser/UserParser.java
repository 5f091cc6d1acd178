/*
 * Turns a login, profile or header reply into a User: it descends into data, then into profile,
 * and copies each known column key into the matching field as text.
 */
package com.obteria.macyandlarry.parser;

import com.obteria.macyandlarry.entity.User;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.http.listener.Parser;

import org.json.JSONObject;

/**
 * Reads the signed-in user (login, profile and header replies). The keys are the t_user_info
 * column names; the user may be wrapped in "data" or "profile". yjt_response may come as an object
 * or as its JSON text.
 */
public class UserParser implements Parser<User> {

    @Override
    public User parse(String response) throws DataParseError {
        try {
            JSONObject json = new JSONObject(response);
            // Order matters: data is opened before profile, so {"data":{"profile":{…}}},
            // {"profile":{…}} and a flat object all reach the user; a data value that is not an
            // object throws and becomes a DataParseError.
            if (json.has("data")) {
                json = json.getJSONObject("data");
            }
            if (json.has("profile")) {
                json = json.getJSONObject("profile");
            }
            return parseUser(json);
        } catch (Exception e) {
            throw new DataParseError(e);
        }
    }

    /**
     * Public so an object that is already unwrapped can be read directly; password,
     * flag_of_updating and domain are never set here.
     */
    public User parseUser(JSONObject json) {
        User user = new User();
        user.setUserId(text(json, "user_id"));
        user.setRegisterName(text(json, "register_name"));
        user.setRealName(text(json, "real_name"));
        user.setNickName(text(json, "nick_name"));
        user.setGender(text(json, "gender"));
        user.setSchool_id(text(json, "school_id"));
        user.setHeader_image_url(text(json, "header_image_url"));
        user.setMobile(text(json, "mobile"));
        user.setSign(text(json, "sign"));
        user.setVerifyState(text(json, "verify_State"));
        user.setRelation_account(text(json, "relation_account"));
        user.setPermissionLevel(text(json, "permission_level"));
        user.setType(text(json, "type"));
        user.setArea_id(text(json, "area_id"));
        user.setP2p_message_sync_at(text(json, "p2p_message_sync_at"));
        user.setGroup_message_sync_at(text(json, "group_message_sync_at"));
        user.setPublic_message_sync_at(text(json, "public_message_sync_at"));
        user.setSchool_no_msg_sync_at(text(json, "school_no_msg_sync_at"));
        user.setSend_record_sync_at(text(json, "send_record_sync_at"));
        user.setSessionId(text(json, "session_id"));
        // Written to the field directly because User has no setter for it.
        user.notifyBuy = text(json, "notify_buy");
        user.setSubject(text(json, "subject"));
        user.setYjt_response(text(json, "yjt_response"));
        return user;
    }

    /**
     * Absent keys and JSON null both give null; other values give their text, so 42 becomes "42"
     * and an object becomes its JSON text, as yjt_response needs.
     */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.opt(key).toString();
    }
}
