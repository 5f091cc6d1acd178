/*
 * Defines a chat message row stored through ORMLite in the message table, with helpers that read
 * the JSON kept in content to build display and notification text. The content string is the state
 * these helpers share: parseDetailList, getAttach_list, getSubType, getRemindid and
 * processNewTypeContent reparse it on every call, and getContentDetail keeps its result in a
 * field. parseContent and parseNotifyContent pick a parsing path by message_type and fall back to
 * the raw content, a fixed label or an empty string. Parse failures are caught and turned into
 * null, zero, an empty string or the caller's default rather than thrown.
 */
package com.obteria.macyandlarry.entity;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obteria.macyandlarry.util.BeanUtils;
import com.obteria.macyandlarry.util.LogUtil;
import com.obteria.macyandlarry.util.StringUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@DatabaseTable(tableName = "message")
public class Message implements ApplicationEntity, Serializable, Cloneable, Comparable {


    public static final String TABLE_NAME = "MESSAGE";
    /**
     * Each value equals the name of the field it stands for; ORMLite uses the field name as the
     * column name when none is given, so these strings can name columns in queries.
     */
    public static final String ID = "id";
    public static final String MESSAGE_ID = "message_id";
    public static final String GROUP_ID = "group_id";
    public static final String SENDER_ID = "sender_id";
    public static final String RECEIVER_ID = "receiver_id";
    public static final String RECEIVER_TYPE = "receiver_type";
    public static final String MESSAGE_TYPE = "message_type";
    public static final String IS_READ = "is_read";
    public static final String SEND_STATE = "send_state";
    public static final String IS_SIGN = "is_sign";
    public static final String CREATED_AT = "created_at";
    public static final String IS_COME = "is_come";
    public static final String IS_READ_STATIC = "is_read_static";
    public static final String IS_ALL_READ = "is_all_read";  // 消息是否全部的接收者都读取了

    /**
     * Assigned by the database on insert, so it stays null on a message not yet stored; getId maps
     * that to 0.
     */
    @DatabaseField(generatedId = true)
    public Integer id; // 唯一id

    /**
     * 消息的id
     */
    @DatabaseField(canBeNull = false)
    public String message_id;
    
    /**
     * 是否已读
     */
    @DatabaseField(defaultValue = "0")
    public Integer is_read;
    
    public boolean isFixed;
    
    @DatabaseField(defaultValue = "0")
    public Integer is_all_read;
    /**
     * 发送状态
     */
    @DatabaseField(defaultValue = "0")
    public Integer send_state;

    /**
     * 是否已经签收
     */
    @DatabaseField(defaultValue = "0")
    public Integer is_sign;

    /**
     * 消息类型
     */
    @DatabaseField(canBeNull = false)
    public Integer message_type;

    /**
     * 发送者类型
     */
    @DatabaseField(defaultValue = "0")
    public Integer sender_type;

    /**
     * 消息内容
     */
    @DatabaseField
    public String content;
    
    public String receivers;

    public int subject;

    /**
     * 消息的发送者id
     */
    @DatabaseField
    public String sender_id;

    /**
     * 消息的接受者id
     */
    @DatabaseField
    public String receiver_id;

    /**
     * 接受者类型
     */

    @DatabaseField(defaultValue = "0")
    public Integer receiver_type;
    /**
     * 音频路径
     */
    @DatabaseField
    public String audio_path;
    /**
     * 创建时间
     */
    @DatabaseField
    public String created_at;
    /**
     * 组id
     */
    @DatabaseField
    public String group_id;

    @DatabaseField(defaultValue = "0")
    public Integer is_come;

    @DatabaseField(defaultValue = "0")
    public Integer is_read_static;

    /**
     * 原始图片地址
     */
    @DatabaseField
    public String source_image_url;
    /**
     * 缩略图图片地址
     */
    @DatabaseField
    public String thumb_image_url;

    /**
     * 选择信息（JSON）
     */
    @DatabaseField
    public String select_info;

    @DatabaseField
    public String audio_length; //音频长度

    /**
     * 消息来源
     */
    @DatabaseField
    public String message_source;

    /**
     * Compares created_at as strings with the argument on the left, so sorting puts the larger
     * string first: created_at "b" sorts ahead of "a". Anything that is not a Message compares as
     * equal.
     */
    @Override
	public int compareTo(Object another) {
		if(another instanceof Message){
			Message anMsg=(Message)another;
			return anMsg.created_at.compareTo(created_at);
		}
		return 0;
	}

	/**
	 * Returns 0 while id is null, that is, before the database has assigned one.
	 */
	public int getId() {
        return id == null ? 0 : id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isFixed(){
    	return isFixed;
    }
    
    public void setIsFixed(boolean isFixed){
    	this.isFixed = isFixed;
    }
    
    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getMessage_source() {
        return message_source;
    }

    public void setMessage_source(String message_source) {
        this.message_source = message_source;
    }

    public Integer getIs_read() {
        return is_read;
    }

    public void setIs_read(Integer is_read) {
        this.is_read = is_read;
    }

    public Integer getIs_all_read() {
		return is_all_read;
	}

	public void setIs_all_read(Integer is_all_read) {
		this.is_all_read = is_all_read;
	}

	public Integer getSend_state() {
        return send_state;
    }

    public void setSend_state(Integer send_state) {
        this.send_state = send_state;
    }

    public Integer getIs_sign() {
        return is_sign;
    }

    public void setIs_sign(Integer is_sign) {
        this.is_sign = is_sign;
    }

    public Integer getMessage_type() {
        return message_type;
    }

    public void setMessage_type(Integer message_type) {
        this.message_type = message_type;
    }

    public Integer getSender_type() {
        return sender_type;
    }

    public void setSender_type(Integer sender_type) {
        this.sender_type = sender_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender_id() {
        return sender_id;
    }

    public void setSender_id(String sender_id) {
        this.sender_id = sender_id;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(String receiver_id) {
        this.receiver_id = receiver_id;
    }

    public Integer getReceiver_type() {
        return receiver_type;
    }

    public void setReceiver_type(Integer receiver_type) {
        this.receiver_type = receiver_type;
    }

    public String getAudio_path() {
        return audio_path;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public Integer getIs_come() {
        return is_come;
    }

    public void setIs_come(Integer is_come) {
        this.is_come = is_come;
    }

    public Integer getIs_read_static() {
        return is_read_static;
    }

    public void setIs_read_static(Integer is_read_static) {
        this.is_read_static = is_read_static;
    }

    public String getSource_image_url() {
        return source_image_url;
    }

    public void setSource_image_url(String source_image_url) {
        this.source_image_url = source_image_url;
    }

    public String getThumb_image_url() {
        return thumb_image_url;
    }

    public void setThumb_image_url(String thumb_image_url) {
        this.thumb_image_url = thumb_image_url;
    }

    /**
     * Parses select_info afresh on each call, so changes to the returned object are not written
     * back; a parse error is printed and yields null.
     */
    public SelectInfo getSelect_info() {
        try {
            return (SelectInfo) GsonUtil.fromJson(select_info, SelectInfo.class);
        } catch (DataParseError e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setSelect_info(String select_info) {
        this.select_info = select_info;
    }

    /**
     * A group chat is exactly a message whose group_id is neither null nor empty.
     */
    public boolean isGroupChat() {
        if (TextUtils.isEmpty(group_id)) {
            return false;
        } else {
            return true;
        }
    }

	/**
     * 取消息的展示文本；类型 1 及 5 以上取明细第一项的数据，类型 2、3 返回空串
     *
     * @return
     */
    public String parseContent() {
		// Defaults to the raw content, which is what empty content, type 4 and types 0 or below
		// return unchanged.
		String content2 = content;
		if (TextUtils.isEmpty(content)) {
			return content2;
		}

		// message_type is unboxed here. Types below 5 other than 1 take this branch, and only 2
		// and 3 return an empty string. Type 1 and every type from 5 up go to the detail parse.
		if (1 != message_type && 5 > message_type) {
			if (2 == message_type || 3 == message_type) {
				return "";
			}
		} else {
			// Any exception in the detail parse is swallowed and leaves content2 at the value it
			// held when the exception was thrown.
			try {
				// 取明细的第一个元数据的文本作为主干
				List<Detail> details = parseDetailList();
				if (details != null && details.size() != 0) {
					// Side effect: the first detail is also stored in the detail field, so
					// getDetail reflects the last parseContent call that found details.
					detail = details.get(0);
					// 有标题取链接，否则有科目取内容
					if (!StringUtil.getNotNullStr(detail.getTitle()).equals("")) {
						content2 = detail.getContent_url();
					} else if (!StringUtil.getNotNullStr(detail.getSubject()).equals("")) {
						content2 = detail.getContent();
					}
				} else {
					// Reached when content is not a JSON object or array, or fails to parse, since
					// parseDetailList then returns null.
					content2 = content;
				}
			} catch (Exception e) {
			}
		}
		return content2;
	}
    
  public String parseNotifyContent(){
    String type = "";
    // message_type is unboxed, so it must be non-null. Types 1, 5, 11 and 12 take the first detail
    // with an empty default; 13 takes the same path with the raw content as default; 17 returns
    // content unparsed; 2, 3 and 4 give fixed labels; 6 to 10, 16 and 18 read JSON object keys;
    // any other type gives an empty string.
    switch (message_type) {
    case 1:
    case 5:
    case 11:
    case 12:
        break;
    case 2:
        return "图片";
    case 3:
        return "音频";
    case 4:
        return "日常表现";
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 16:
    case 18:
        return processNewTypeContent("");
    case 13:
        // With type 13, processCommonTypeContent returns this raw content when the first detail
        // has neither title nor content or when parsing throws.
        type = content;
        break;
    case 17:
        return content;
    default:
        return "";
    }
    // 取明细的第一个元数据的文本作为主干
    return processCommonTypeContent(type);
  }

    /**
     * Object.clone copies fields by reference, so the clone shares detail and contentDetail with
     * this message; the null return is reachable only if cloning were unsupported, which
     * implementing Cloneable rules out.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * One entry of the JSON carried in content. Gson fills it by field name, private fields such
     * as subject included, so renaming a field changes which JSON key it reads.
     */
    public static class Detail implements Serializable, Cloneable {
         public String format;
        /**
         * 标题
         */
        public String title;
        /**
         * 内容头 text
         */
        public String content;

        private String batch_id;

        private String item_id;

        private String item_type;
        /**
         * url
         */
        public String content_url;

        /**
         * 学科编号
         */
        public String subjectCode;

        /**
         * 科目
         */
        private String subject;

        /**
         * 版本编号
         */
        public String versionCode;

        /**
         * 版本名称
         */
        public String versionText;

        /**
         * 科目名称
         */
        public String subjectText;

        /**
         * 学生id
         */
        public String studentId;

        public String rcode;

        public String image_url;

        public String message;//短文描述


        public int sourceType;

        /**
         * Shallow copy; every field is a String or an int, so the copy shares only immutable
         * values.
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getBatch_id() {
            return batch_id;
        }

        public void setBatch_id(String batch_id) {
            this.batch_id = batch_id;
        }

        public String getItem_id() {
            return item_id;
        }

        public void setItem_id(String item_id) {
            this.item_id = item_id;
        }

        public String getContent_url() {
            return content_url;
        }

        public void setContent_url(String content_url) {
            this.content_url = content_url;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getItem_type() {
            return item_type;
        }

        public void setItem_type(String item_type) {
            this.item_type = item_type;
        }

        public String getSubjectCode() {
            return subjectCode;
        }

        public void setSubjectCode(String subjectCode) {
            this.subjectCode = subjectCode;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getStudentId() {
            return studentId;
        }

        public void setStudentId(String studentId) {
            this.studentId = studentId;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }

        public String getVersionText() {
            return versionText;
        }

        public void setVersionText(String versionText) {
            this.versionText = versionText;
        }

        public String getSubjectText() {
            return subjectText;
        }

        public void setSubjectText(String subjectText) {
            this.subjectText = subjectText;
        }

        public String getImage_url() {
            return image_url;
        }

        public void setImage_url(String image_url) {
            this.image_url = image_url;
        }

        public String getRcode() {
            return rcode;
        }

        public void setRcode(String rcode) {
            this.rcode = rcode;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getSourceType() {
            return sourceType;
        }

        public void setSourceType(int sourceType) {
            this.sourceType = sourceType;
        }
    }

    /**
     * Holds the first detail found by the last parseContent call that found details, or whatever
     * setDetail stored.
     */
    public Detail detail;

    public String getFix_type() {
        return fix_type;
    }

    public void setFix_type(String fix_type) {
        this.fix_type = fix_type;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail detail) {
        this.detail = detail;
    }

    /**
     * 消息修复后的类型
     */
    public String fix_type;

    public String getAudio_length() {
        return audio_length;
    }

    public void setAudio_length(String audio_length) {
        this.audio_length = audio_length;
    }

    /**
     * Expects content to be a JSON object with a "url" array, e.g. {"url":[...]}. A missing key, a
     * non-object root or bad JSON all end in the catch and return null, as does empty content.
     */
    public List<AttachDescription> getAttach_list() {
        if (!TextUtils.isEmpty(content)) {
            try {
                List<AttachDescription> detailList = new ArrayList<>();
                //解析json
                JsonParser tmpJsonParser = new JsonParser();
                JsonObject object = (JsonObject) tmpJsonParser.parse(content);
                JsonArray array = object.get("url").getAsJsonArray();
                Type listType = new TypeToken<List<AttachDescription>>() {
                }.getType();
                detailList = new Gson().fromJson(array, listType);
                return detailList;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Replaces only the "url" entry: content is read into a map, the list is put under "url", and
     * the map is serialised back into content. Empty content is left alone, and on any failure
     * content keeps its old value because the assignment is the last step.
     */
    public void setAttach_list(List<AttachDescription> attachs) {
        if (!TextUtils.isEmpty(content)) {
            try {
                Gson gson = new Gson();
                ArrayMap data = new ArrayMap<>();
                //解析json
                JsonParser tmpJsonParser = new JsonParser();
                JsonElement object = tmpJsonParser.parse(content);
                ArrayMap map = gson.fromJson(object, data.getClass());
                map.put("url", attachs);
                content = GsonUtil.toJson(map);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the "sub_type" key from the content object as an int; empty content, a non-object
     * root, a missing key or a value that cannot be read as an int all give 0.
     */
    public int getSubType() {
        if (!TextUtils.isEmpty(content)) {
            try {
                //解析json
                JsonParser tmpJsonParser = new JsonParser();
                JsonObject object = (JsonObject) tmpJsonParser.parse(content);
                return object.get("sub_type").getAsInt();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Same pattern for the "remindid" key, with an empty string as the fallback.
     */
    public String getRemindid() {
        if (!TextUtils.isEmpty(content)) {
            try {
                //解析json
                JsonParser tmpJsonParser = new JsonParser();
                JsonObject object = (JsonObject) tmpJsonParser.parse(content);
                return object.get("remindid").getAsString();
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public List<Detail> parseDetailList() {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            List<Detail> detailList = new ArrayList<>();
            //解析json
            JsonParser tmpJsonParser = new JsonParser();
            JsonElement jsonElement = tmpJsonParser.parse(content);

            // A single JSON object becomes a one-element list and an array is read as a list; any
            // other root, empty content or a parse error gives null. The local detail here leaves
            // the detail field untouched.
            if (jsonElement.isJsonObject()) {
                //是json对象，不是数组
                Type objectType = new TypeToken<Detail>() {
                }.getType();
                Detail detail = (Detail) GsonUtil.fromJson(content, objectType);
                detailList.add(detail);
                return detailList;
            } else if (jsonElement.isJsonArray()) {
                //是数组
                Type listType = new TypeToken<List<Detail>>() {
                }.getType();
                return (List<Detail>) GsonUtil.fromJson(content, listType);
            }
      } catch (Exception e) {
        }
        return null;
    }

    private ContentDetail contentDetail;

    /**
     * A null result is not kept, so empty or failed parses run again on every call. setContent
     * does not clear the stored value, so a value parsed earlier survives later content changes
     * until setContentDetail replaces it.
     */
    public ContentDetail getContentDetail() {
        if (null != contentDetail) {
            return contentDetail;
        }
        ContentDetail data = null;
        try {
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            String result = content.trim();
            // Content wrapped as {"json_text": ...} is unwrapped with org.json first; the test is
            // a substring check, and if the key is then missing getString throws and the catch
            // logs it.
            if (result.contains("json_text")) {
                JSONObject object = new JSONObject(result);
                result = object.getString("json_text");
            }
            // The "content" test is also a plain substring check, so any text containing that
            // word, even inside another key such as content_url, goes on to Gson.
            if (!TextUtils.isEmpty(result) && result.contains("content")) {
                if (result.startsWith("\"")) {
                    // A quoted, escaped string is unpacked by dropping the first and last
                    // characters, deleting every backslash, then URL-decoding as UTF-8. Example:
                    // "{\"content\":\"a%20b\"}" becomes {"content":"a b"}. URLDecoder also turns +
                    // into a space.
                    result = URLDecoder.decode(result.substring(1, result.length() - 1).replace("\\", ""), "utf-8");
                }
                Type entity = new TypeToken<ContentDetail>() {
                }.getType();
                data = new Gson().fromJson(result, entity);
            }
        } catch (Exception e) {
            LogUtil.e("getContentDetail error: " + e.getMessage());
        }
        // Stores the result even when it is null, but only a non-null value short-circuits the
        // next call.
        contentDetail = data;
        return data;
    }

    /**
     * Lets callers seed or reset the stored value; passing null makes the next getContentDetail
     * parse content again.
     */
    public void setContentDetail(ContentDetail contentDetail) {
        this.contentDetail = contentDetail;
    }

    /**
     * 取明细第一项的标题，没有标题时取内容；没有明细时取消息内容
     */
    private String processCommonTypeContent(String type) {
        // If the first detail has neither a title nor content, the passed-in default is returned.
        // With no details, e.g. plain-text content, the raw content is returned instead of the
        // default.
        try {
            List<Detail> details = parseDetailList();
            if (details != null && details.size() > 0) {
                Detail detail = details.get(0);
                // 依次取"标题"/"描述"
                if (!TextUtils.isEmpty(detail.getTitle())) {
                    type = detail.getTitle();
                } else if (!TextUtils.isEmpty(detail.getContent())) {
                    type = detail.getContent();
                }
            } else {
                type = content;
            }
        } catch (Exception e) {
            // 出现异常时返回传入的值
        }
        return type;
    }

    /**
     * Content must be a JSON object; an array root or bad JSON throws inside the try and the
     * default is returned. Empty content also returns the default untouched.
     */
    private String processNewTypeContent(String type) {
        try {
            if (!TextUtils.isEmpty(content)) {
                JsonParser tmpJsonParser = new JsonParser();
                JsonObject contentObj = (JsonObject) tmpJsonParser.parse(content);
                // 消息内容
                if (contentObj.has("content")) {
                    type = contentObj.get("content").getAsString();
                }
                // Only when the "content" key is missing or empty does the first attachment's type
                // pick a label: "1001" picture, "1002" audio, "1003" attachment; any other type or
                // an empty list leaves the value unchanged.
                if (TextUtils.isEmpty(type) && contentObj.has("url")) {
                    List<AttachDescription> detailList = new ArrayList<>();
                    JsonArray array = contentObj.get("url").getAsJsonArray();
                    Type listType = new TypeToken<List<AttachDescription>>() {
                    }.getType();
                    detailList = new Gson().fromJson(array, listType);
                    if (BeanUtils.noEmptyList(detailList)) {
                        //只有附件
                        AttachDescription attachDescription = detailList.get(0);
                        if ("1001".equals(attachDescription.type)) {
                            type = "图片";
                        } else if ("1002".equals(attachDescription.type)) {
                            type = "音频";
                        } else if ("1003".equals(attachDescription.type)) {
                            type = "附件";
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 出现异常时返回已取得的值
        }
        return type;
    }

}
