/*
 * An ORMLite-mapped homework message stored in table hw_content. Receiver and submitter ids are
 * kept as id strings, and send info, attachments and extension fields are kept as JSON columns.
 * Setters such as setSelectInfo, setAttach_list and setExtensionList serialize objects into those
 * columns, and getters parse them back with Gson; the parsed attachment list is cached in
 * attachList. getContent builds an outgoing JSON payload from text, the cached attachments,
 * sendInfo and the extension entries, so attachments must be parsed and sendInfo set before it is
 * called. The submission helpers compare receivers with the ids in contentStatus and resolve ids
 * through FriendDao.
 */
package com.obteria.macyandlarry.entity;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.util.BeanUtils;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.exception.DataParseError;
import com.valrivel.common.utils.GsonUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName="hw_content")
public class HWContent  extends BaseEntity implements ICircle, Serializable {
	/**
	 * Column-name constants for queries; each string matches the name of a persisted field below.
	 */
	public static final String MESSAGE_TYPE = "message_type";
	public static final String STATU = "statu";
	public static final String IS_READ = "is_read";
	public static final String BATCH_ID = "batch_id";
	public static final String MESSAGE_ID = "message_id";
	public static final String CREATE_AT = "create_at";
	@DatabaseField
	public String text;
	@DatabaseField
	public String class_info;
	/**
	 * message_id is the table's primary key, so each stored row needs a distinct id.
	 */
	@DatabaseField(id=true)
	public String message_id;
	@DatabaseField
	public String group_id;
	@DatabaseField
	public int subject;
	@DatabaseField
	public String sender_id;
	@DatabaseField
	public String receiver_id;
	@DatabaseField(defaultValue="0")
	public int receiver_type=0;
	@DatabaseField
	public String receivers;//读取通知的人员id
	@DatabaseField(defaultValue="0")
	public int is_read=0; //0未读   1已读
	@DatabaseField
	public String create_at;
	@DatabaseField(defaultValue="0")
	public int message_type=7;//作业7
	/**
	 * The annotation default of 2 applies only to the database column; a newly constructed object
	 * takes AppConfig.DEFAULT_STATUS instead.
	 */
	@DatabaseField(defaultValue="2")  //作业默认为2
	public int statu=AppConfig.DEFAULT_STATUS;//1消息送达   2成功
	@DatabaseField
	public String send_info_json;
	@DatabaseField
	public String attach_json;
	@DatabaseField
	public String batch_id;
	@DatabaseField(defaultValue="1")
	public int is_come =1;//是否收发--true是收到消息  false是发送消息
	@DatabaseField(defaultValue="0")
	public int submit_num=0;//提交的个数
	@DatabaseField
	public String extension_field; //通知的扩充字段（json串）
	@DatabaseField(defaultValue="0")
	public int total_num=0;//所有的个数
	@DatabaseField(defaultValue="0")
	public int is_all_correct=0;//是否是批量批阅
	@DatabaseField(defaultValue="0")
	public int is_all_post=0;//是否是批量提交
	@DatabaseField(defaultValue="0")
	public int is_correct=0;//是否被批阅过
	@DatabaseField(defaultValue="0")
	public int is_cuijiao=0;//是否被催交
	@DatabaseField(defaultValue="0")
	public int cost_time=0;//作业耗时
	@DatabaseField(defaultValue="0")
	public int is_submit=0;//是否已提交  1是提交了，0是未提交   和is_all_post差不多是一样一样的
	public MessageTheme messageTheme;//消息类型中的作业类型字段
	private SelectInfo sendInfo;
	private List<AttachDescription> attachList;
	/**
	 * The keys are content, url and class_info, and extension entries are added last with putAll,
	 * so an extension key such as content overrides the built-in value. url reads the attachList
	 * cache, which stays null until getAttach_list has parsed attach_json. sendInfo is
	 * dereferenced directly, so it must be set first.
	 */
	public String getContent(){
		Map<String,Object>params=  new ArrayMap<String,Object>();
		params.put("content",text);
		params.put("url",attachList);
		params.put("class_info",sendInfo.class_info);
		if(extension_field !=null){
			Map<String,String>map=getExtensionList();
			if(map != null && map.size() > 0){
				params.putAll(map);
			}
		}
		String json=GsonUtil.toJson(params);
		return json;
	}
	@Override
	public void updateStatus() {
	}

	public int getMessage_type() {
		return message_type;
	}
   /**
    * Server-reported submission state; both no-submit lists return an empty set while this is
    * null.
    */
   public  HWContentStatus.HwMsgsEntity contentStatus;
    /**
     * Both id lists are filtered through FriendDao to student and parent ids, then every submitted
     * id is removed. For example, receivers giving [a, b, c] and parent_ids giving [b] yields {a,
     * c}. The HashSet also drops duplicate ids.
     */
    public HashSet<String>getNoSubmitList(){
		HashSet<String> set = new HashSet<>();
		if(receivers != null&&contentStatus!=null){
			List<String>list_receivers= BeanUtils.idsToList(new FriendDao().filterStudentAndParentIds(UxinApplication.getContext(),receivers));
			List<String>list_messsagers=BeanUtils.idsToList(new FriendDao().filterStudentAndParentIds(UxinApplication.getContext(),contentStatus.parent_ids));
			list_receivers.removeAll(list_messsagers);
			set.addAll(list_receivers);
		}
		return set;
    }

	public HashSet<String>getNoSubmitParentList(){
		HashSet<String> set = new HashSet<>();
		if(receivers != null&&contentStatus!=null){
			// Unlike getNoSubmitList, no FriendDao filtering is applied here, and submitters are
			// taken from submitter_ids.
			List<String>list_receivers= BeanUtils.idsToList(receivers);
			List<String>list_messsagers=BeanUtils.idsToList(contentStatus.submitter_ids);
			list_receivers.removeAll(list_messsagers);
			set.addAll(list_receivers);
		}
		//变成家长id
		HashSet<String> parents = new HashSet<>();
		if(set.size()>0){
			for(String id:set){
				// Each remaining id is replaced by its FriendDao child-id lookup when that lookup
				// is non-empty; otherwise the original id is kept.
				String childId=new FriendDao().getChildIdsOfParents(UxinApplication.getContext(),id);
				if(!TextUtils.isEmpty(childId)){
					id=childId;
				}
				parents.add(id);
			}
		}
		return parents;
	}
	public SelectInfo getSendInfo() {
		return sendInfo;
	}
	public void setSendInfo(SelectInfo sendInfo) {
		this.sendInfo = sendInfo;
	}
	/**
	 * Unlike setSendInfo, this also writes send_info_json, so the selection is stored with the row
	 * and not only held in memory.
	 */
	public void setSelectInfo(SelectInfo sendInfo) {
		this.sendInfo = sendInfo;
		send_info_json=GsonUtil.toJson(sendInfo);
	}
	public int getStatu(){
		return  statu;
	}

	public void setStatu(int statu) {
		this.statu = statu;
	}
	public void setAttach_json(String attach_json) {
		this.attach_json = attach_json;
	}
	public String getAttach_json() {
		return attach_json;
	}
	/** 附件类型提示，以最后一个附件为准 */
	public String getAttachHint(){
		String hint="";
		// Every loop pass overwrites hint, so only the last attachment decides the result. A null
		// or empty list returns "".
		List<AttachDescription> attach_list=getAttach_list();
		if(attach_list!=null&&attach_list.size()>0){
			for(AttachDescription description:attach_list){
				if(description.isAudio()){
					hint="语音作业";
				}else if(description.isPic()){
					hint="图片作业";
				}else{
					hint="语音或图片作业";
				}
			}
		}
		return hint;
	}
	public List<AttachDescription> getAttach_list(){
		// attach_json is parsed again on each call and the result is cached in attachList. An
		// empty string or a parse failure returns null and leaves the earlier cache untouched.
		if(!TextUtils.isEmpty(attach_json)) {
			try {
				Type type = new TypeToken<List<AttachDescription>>() {}.getType();
				attachList = new Gson().fromJson(attach_json, type);
				return attachList;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	public List<AttachDescription> getRawAttachList(){
			return attachList;
	}

	public void setAttach_list(List<AttachDescription> attach_list) {
		// A null list leaves attach_json unchanged, and the attachList cache is not updated in
		// either case.
		if(attach_list!=null){
			attach_json=GsonUtil.toJson(attach_list);
		}
	}
	public SelectInfo getSelect_info() {
		// The cached sendInfo is preferred. Otherwise send_info_json is parsed on each call
		// without caching, and a parse error yields null.
		if(sendInfo != null){
			return sendInfo;
		}
		try {
			if(!TextUtils.isEmpty(send_info_json)){
				SelectInfo select=GsonUtil.fromJson(send_info_json, SelectInfo.class);
				return select;
			}
		} catch (DataParseError e) {
			e.printStackTrace();
		}
		return null;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}
	public void setReceiver_id(String receiver_id) {
		this.receiver_id = receiver_id;
	}
	public String getReceiver_id() {
		return receiver_id;
	}
	public void setMessage_id(String id) {
		this.message_id = id;
	}
	public String getMessage_id() {
		return message_id;
	}
	public void setSubject(int subject) {
		this.subject = subject;
	}
	public int getSubject() {
		return subject;
	}
	public void setSend_info_json(String send_info_json) {
		this.send_info_json = send_info_json;
	}
	public String getSend_info_json() {
		return send_info_json;
	}
	
	public void setMessage_type(int message_type) {
		this.message_type = message_type;
	}
	public void setSender_id(String sender_id) {
		this.sender_id = sender_id;
	}
	public String getSender_id() {
		return sender_id;
	}
	/**
	 * 得到提交的个数
	 * @return
	 */
	public int getSubmit_num(){
		return this.submit_num;
	}
	/**
	 * 得到提交的所有的个数
	 * @return
	 */
	public int getTotal_numInClass(){
		return this.total_num;
	}
	public void setSubmit_num(int id) {
		this.submit_num = id;
	}
	/**
	 * 得到作业的提交需要跳转的id
	 */
	@Override
	public String getSubmitId() {
		// Batch-posted homework has no single submission to open, so an empty id is returned.
		if(is_all_post == 1){
			return "";
		}
		return this.message_id;
	}
	/**
	 * 是否是自己未读的通知
	 */
	public boolean isNewData() {
		boolean isNew = false;
		if (!TextUtils.isEmpty(receivers)) {
			// Teachers see the message as new when the first receiver is a student. Parents see it
			// as new when their id is absent from receivers, and students when it is present. The
			// check uses substring contains on the raw string. Other roles, and empty receivers,
			// give false.
			User me = ProcessUtil.getUser(UxinApplication.getContext());
			if (me.isTeacher()) {
				List<String> ids = BeanUtils.idsToList(receivers);
				if (!ids.isEmpty()) {
					Friend friend = new FriendDao().getFriendByUserId(UxinApplication.getContext(), ids.get(0));
					isNew =  friend.isStudent();
				}
			} else if (me.isParent()) {
				isNew =  !receivers.contains(me.getUserId());
			} else if (me.isStudent()) {
				isNew =  receivers.contains(me.getUserId());
			}

		}
		return isNew;
	}
	
	public String getGroup_id() {
		return group_id;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public int getIs_read() {
		return is_read;
	}
	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}
	public int getReceiver_type() {
		return receiver_type;
	}
	public void setReceiver_type(int receiver_type) {
		this.receiver_type = receiver_type;
	}
	public String getCreate_at() {
		return create_at;
	}
	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}
	public int getTotal_num() {
		// When receivers is non-empty, the stored total_num is overwritten with the receiver
		// count; otherwise the stored value is returned. getTotal_numInClass never recomputes.
		if(!TextUtils.isEmpty(receivers)){
			total_num=BeanUtils.idsToList(receivers).size();
		}
		return total_num;
	}
	public void setTotal_num(int total_num) {
		this.total_num = total_num;
	}

	public int getCost_time() {
		return cost_time;
	}
	public void setCost_time(int cost_time) {
		this.cost_time = cost_time;
	}
	public boolean isMarked() {
		return is_correct == 1 ? true : false;
	}
	public int getIs_come() {
		return is_come;
	}
	public void setIs_come(int is_come) {
		this.is_come = is_come;
	}
	/**
	 * Replaces the whole extension_field with the serialized map; the map is not merged with
	 * existing entries.
	 */
	public void setExtensionList(Map<String,String>map){
		extension_field=GsonUtil.toJson(map);
	}
	public int getIs_all_correct() {
		return is_all_correct;
	}
	public void setIs_all_correct(int is_all_correct) {
		this.is_all_correct = is_all_correct;
	}
	public int getIs_correct() {
		return is_correct;
	}
	public void setIs_correct(int is_correct) {
		this.is_correct = is_correct;
	}
	public Map<String,String>getExtensionList() {
		try {
			// A null field or a parse failure returns null, and getContent checks for both null
			// and empty.
			if (extension_field != null ) {
				return   GsonUtil.fromJson(extension_field, new TypeToken<Map<String, String>>() {}.getType());
			}
		} catch (DataParseError e) {
			e.printStackTrace();
		}
		return null;
	}
	/** 是否已被提交 */
	public boolean isSubmit(){
		boolean This_is_submit = false;
		// The homework counts as submitted when either the single flag is_submit or the batch flag
		// is_all_post equals 1.
		if(is_submit==1){
			This_is_submit = true;
		}else if(is_all_post==1){
			This_is_submit = true;
		}
		return This_is_submit;
	}
}
