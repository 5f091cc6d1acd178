/*
 * Wraps the server calls behind the class circle (班级圈): posts, comments, likes, status checks and
 * attachment uploads. Each method builds a VcomApi from a URL string resource and its request
 * parameters. It then takes one of two paths. It can run the request through SynRequest, after
 * syncUtCookie copies the session's ut value into the cookie store, and return the parsed result.
 * Or it hands a TopicRequest or UploadRequest to RequestManager and reports through the given
 * listeners. Posting with attachments happens in two phases: sendTopicWithAttachments uploads each
 * thumbnail, and a Handler from createAttachHandler counts completions and calls
 * sendTopicWithAttachIds once every slot has reported.
 */
package com.obteria.macyandlarry.api.topic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyCookieManager;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.CommentParser;
import com.obteria.macyandlarry.parser.TopicInfoParser;
import com.obteria.macyandlarry.parser.TopicLikeParser;
import com.obteria.macyandlarry.parser.TopicParser;
import com.obteria.macyandlarry.parser.TopicStatusParser;
import com.obteria.macyandlarry.business.network.UserSessionManager;
import com.obteria.macyandlarry.entity.BJQCodeMsg;
import com.obteria.macyandlarry.entity.SSOClassInfo;
import com.obteria.macyandlarry.entity.Topic;
import com.obteria.macyandlarry.entity.TopicAttach;
import com.obteria.macyandlarry.entity.TopicComment;
import com.obteria.macyandlarry.entity.TopicInfo;
import com.obteria.macyandlarry.entity.TopicLike;
import com.obteria.macyandlarry.entity.TopicStatus;
import com.obteria.macyandlarry.util.LogUtil;
import com.valrivel.common.http.CookieUtils;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.http.request.UploadRequest;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 班级圈的接口
 */
public class TopicApi extends BaseApi {
    /**
     * Completion code for one attachment slot, sent both after a successful upload and for a
     * skipped isAdd placeholder; the handler decrements its counter once per message.
     */
    public static final int MSG_ATTACH_DONE = 0x1;//附件上传完成
    /**
     * Code whose obj is the Integer total of attachment slots; sendTopicWithAttachments queues it
     * before any MSG_ATTACH_DONE, so the counter is set before the first decrement.
     */
    public static final int MSG_ATTACH_COUNT = 0x2;//附件数量
    


    /**
     * Synchronous request: returns the Topic that TopicParser builds from getResult, or lets
     * getResult's VolleyError propagate to the caller.
     */
    public static Topic getNewestTopic(Context context, String ClassId,String aDate) throws VolleyError {
    	VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_get_newest));
    	api.addParams("classId",ClassId);
        api.addParams("aDate",aDate);
       SynRequest<Topic> rt= SynRequest.instance(context,api,new TopicParser());
       // The ut cookie is registered for api.url before getResult is called, the call that yields
       // the response.
       syncUtCookie(context,api);
       return (Topic)rt.getResult();
    }
    /**
     * 加载说说列表
     * @param context
     * @param ClassId
     * @param aDate
     * @param bDate
     * @param requestUser
     * @param proccessor
     * @return
     * @throws com.android.volley.VolleyError
     */
    public static TopicInfo loadTopics(Context context, String ClassId, String aDate,String bDate,boolean requestUser,LocalProcessor<TopicInfo> proccessor) throws VolleyError {
    	// Shared by loadTopicsBefore, loadTopicsAfter and loadTopicsInRange, which differ only in
    	// which bound they leave null; as their docs describe, aDate acts as the lower date bound
    	// and bDate as the upper one.
    	VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_load_topics));
    	api.addParams("classId",ClassId);
        api.addParams("aDate",aDate);
        api.addParams("bDate",bDate);
        // requestUser selects the server mode: getUser when true (the caller's own posts, per
        // loadTopicsBefore's doc), otherwise getList.
        api.addParams("method",requestUser?"getUser":"getList");
       SynRequest<TopicInfo> rt= SynRequest.instance(context,api,new TopicInfoParser());
       syncUtCookie(context,api);
       rt.setParser(new TopicInfoParser());
       // The caller's processor is set before getResult, so it is in place when the result is
       // produced; a null processor is passed through as is.
       rt.setLocalProccessor(proccessor);
       return (TopicInfo)rt.getResult();
    }

    /**
     * 查询某个指定的日期以前的内容。包括某个日期那一天。
     * @param context
     * @param requestUser 是否只加载个人的
     * @param classId //班级id
     * @param aDate    //查询某个日期以前的记录
     * @param proccessor
     * @return
     * @throws VolleyError
     */
    public static TopicInfo loadTopicsBefore(Context context,boolean requestUser,String classId,String aDate,LocalProcessor<TopicInfo> proccessor) throws VolleyError{
       // Example: loadTopicsBefore(cx, false, "c1", d) becomes loadTopics with aDate=null and
       // bDate=d, so only the upper bound is sent.
       return loadTopics(context,classId,null,aDate,requestUser,proccessor);
    }
    /**
     * 批量查询说说的状态
     * @param context
     * @param ids
     * @param lastAcessTime
     * @param proccessor
     */
    public static List<TopicStatus> getTopicStatuses(Context context,String ids,String lastAcessTime,LocalProcessor<List<TopicStatus>> proccessor) throws VolleyError{
    	VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_get_newest_status));
    	// ids goes out as one string, so the caller must join the topic ids itself; lastAcessTime
    	// is sent under the name aDate.
    	api.addParams("ids",ids);
        api.addParams("aDate",lastAcessTime);
       SynRequest<List<TopicStatus>> rt= SynRequest.instance(context,api,new TopicStatusParser());
       syncUtCookie(context,api);
       rt.setLocalProccessor(proccessor);
       // Raw List cast: the element type depends on TopicStatusParser producing TopicStatus items.
       return (List)rt.getResult();
    }
   
    /**
     * 删除说说
     * @param topic
     */
    public static void deleteTopic(Context context,Topic topic,Response.Listener<BJQCodeMsg> responseListener,Response.ErrorListener errorListener){
    	VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_del_topic));
    	// Deletion is keyed by both the topic id and the poster's username; no parser is set,
    	// unlike sendComment and likeTopic.
    	api.addParams("says.id",topic.id);
    	api.addParams("says.username",topic.username);
    	TopicRequest<BJQCodeMsg> msg= new TopicRequest<BJQCodeMsg>(context,api,responseListener,errorListener){}; 
        RequestManager.doRequest(msg,context);
    } 
    	
    /**
     * 发送评论
     * @param comment 
     * @param context
     * @param responseListener
     */
    public static void sendComment(Context context,TopicComment comment,Response.Listener<TopicComment> responseListener,Response.ErrorListener errorListener){
    	VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_send_comment));
        // Copies the TopicComment's fields into comments.* form fields, with source fixed to 0.
        api.addParams("comments.classId",comment.classid);
        api.addParams("comments.content",comment.content);
        api.addParams("comments.resourceid",comment.resourceid);
        api.addParams("comments.pid",comment.pid);
        api.addParams("comments.reusername",comment.reusername);
        api.addParams("comments.retruename",comment.retruename);
        api.addParams("comments.source","0");
        TopicRequest<TopicComment> msg= new TopicRequest<TopicComment>(context,api,responseListener,errorListener){};
        // CommentParser builds the TopicComment passed to the listener from the server's reply.
        msg.setParser(new CommentParser());
        RequestManager.doRequest(msg,context);
    }
    

    
    /**
     * 同步BJQ的cookie
     * @param context
     * @param api
     */
    private static void syncUtCookie(Context context, VcomApi api) {
    	// Reads ut from the current session's auth info and registers it for api.url through both
    	// CookieUtils and Volley's cookie manager; only the synchronous calls in this class use
    	// it.
    	UserSessionManager session= new UserSessionManager(context);
    	String ut= session.getAuthInfo().getUt();
    	CookieUtils.syncCookie(context,api.url, "ut", ut);
    	VolleyCookieManager.setCookies(api.url, new String[]{"ut"});
    }
    /**
     * //上传图片
     * @param cx
     * @param path
     * @param responseListener
     * @param errorListener
     *
     */
    public static void uploadAttachment(Context cx, String path, Response.Listener<String> responseListener,
                                             Response.ErrorListener errorListener)  {
        try {
            // Multipart upload: the file goes in part "file" and cattachment.source is 0; the
            // listener gets the raw response string, which sendTopicWithAttachments parses as
            // JSON.
            UploadRequest msg = new UploadRequest(getUrl(cx,R.string.url_bjq_attach_upload), responseListener, errorListener);
            File file = new File(path);
            msg.addFile("file", file);
            msg.addMultipartParam("cattachment.source", "0");
            RequestManager.doRequest(msg, cx);
        }catch(Exception e){
            // Any exception while building or queuing the request, such as from addFile, becomes a
            // VolleyError carrying its message, so callers see a single failure path; a null
            // errorListener drops it.
            e.printStackTrace();
            if(errorListener!=null){
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }
    
    
    
    
    
    
    /**
     * 删除评论
     * @param comment
     * @param resourceId
     * @param context
     * @param responseListener
     * @param errorListener
     */
    public static void deleteComment(Context context, String resourceId, TopicComment comment,Response.Listener<BJQCodeMsg> responseListener,Response.ErrorListener errorListener){
    	VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_del_comment));
        // The resource id comes from the caller's resourceId argument, not from
        // comment.resourceid.
        api.addParams("comments.id",comment.id);
        api.addParams("comments.resourceid",resourceId);
        api.addParams("comments.pid",comment.pid);
        api.addParams("comments.username",comment.username);
        TopicRequest<BJQCodeMsg> msg= new TopicRequest<BJQCodeMsg>(context,api,responseListener,errorListener){};
        RequestManager.doRequest(msg,context);
    }
    
    
    
    /**
     * 发送说说
     * @param content
     * @param classInfos
     * @param dataJson
     * @param responseListener
     * @param errorListener
     */
    public static void sendTopic(Context context,String content,List<SSOClassInfo> classInfos,String dataJson,Response.Listener<BJQCodeMsg> responseListener,Response.ErrorListener errorListener){
    	 VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_send_topic));
         // Content is optional here: null or empty content leaves says.content out, whereas
         // sendTopicWithAttachIds always adds it.
         if(!TextUtils.isEmpty(content)) {
        	 api.addParams("says.content", content);
         }
         //把班级信息封装到请求参数中
         if(classInfos!=null && classInfos.size()>0) {
             for (int i= 0; i<classInfos.size(); i++){
                 // Indexed names such as says.classidList[0] and says.classidList[1] post one
                 // topic to several classes in a single request.
                 api.addParams("says.classidList["+i+"]",classInfos.get(i).classId);
             }
         }
         // This path marks source 22 and sends ready-built attachment data in dataJson;
         // sendTopicWithAttachIds instead uses source 0 and cattList ids.
         api.addParams("says.source","22");
         api.addParams("says.dataJson", dataJson);
         TopicRequest<BJQCodeMsg> msg= new TopicRequest<BJQCodeMsg>(context,api,responseListener,errorListener){};
         RequestManager.doRequest(msg, context);//通过封装好的api发送请求
    }
    
     /**
     * 上传图片和内容
     * @param content
     * @param classinfos
     * @param attachs
     * @param listener
     */
    public static void sendTopicWithAttachments(final Context context, final String content, final List<SSOClassInfo> classinfos, final List<TopicAttach> attachs,Response.Listener<BJQCodeMsg> listener,final Response.ErrorListener errorListener){
    	// With no attachments the upload phase is skipped and the post goes straight out; a null
    	// attachs list is passed on unchanged.
    	if(attachs==null || attachs.size()==0){//没有附件直接发消息
    		sendTopicWithAttachIds(context,content,classinfos,attachs,listener,errorListener);
    		return;
    	}
        int size= attachs.size();
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, such as the Android main thread.
        final Handler handler= createAttachHandler(context,content,classinfos,attachs,listener,errorListener);
         // The count is queued on the same Handler before any completion message, so remaining is
         // set before the first MSG_ATTACH_DONE is handled.
         handler.sendMessage(Message.obtain(handler,MSG_ATTACH_COUNT,size));
        for (int i= 0 ;i< size; i++)  {
            final  TopicAttach attach= attachs.get(i);
            final int index= i;
             // Placeholder entries are not uploaded but still count as done, because size includes
             // them. Example: three entries, one a placeholder, set remaining to 3; the
             // placeholder brings it to 2, and two successful uploads bring it to 0.
             if(attach.isAdd){//如果是添加的图标
            	 handler.sendEmptyMessage(MSG_ATTACH_DONE);
                 continue;
             }
             // A failed upload only reports to errorListener and sends no completion, so remaining
             // never reaches zero and the topic is not posted; each failing upload makes its own
             // call.
             Response.ErrorListener  ucpErrorlistener= new Response.ErrorListener() {
                 @Override
                 public void onErrorResponse(VolleyError arg0) {
                     LogUtil.d("上传图片失败");
                     errorListener.onErrorResponse(arg0);
                 }
             };
                
             Response.Listener<String> ucpResponseListener= new  Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						LogUtil.d("上传缩略图成功：url="+response);
						try {
							// The response must be JSON with a "map" object holding "msgId"; that
							// id becomes attach.id, which sendTopicWithAttachIds later sends as a
							// cattList id.
							JSONObject json= new JSONObject(response);
							JSONObject map= json.getJSONObject("map");
							attach.id= map.getString("msgId");
							// Removes the attachment and reinserts it at its loop index, so the
							// list order, and with it the cattList indexes, follows the loop.
							attachs.remove(attach);
							attachs.add(index, attach);
							handler.sendEmptyMessage(MSG_ATTACH_DONE);
						} catch (Exception e) {
							e.printStackTrace();
							// A response that cannot be parsed is reported like a failed upload,
							// again without a completion message.
							errorListener.onErrorResponse(new VolleyError("上传文件失败"));
						}
					}
             };
             // Only the thumb path of each attachment is uploaded.
             uploadAttachment(context,attach.thumb,ucpResponseListener,ucpErrorlistener);
    	}
    }

    
    /**
     * 加载指定的说说
     */
    public static void loadTopicsInRange(Context context, boolean requestUser,String ClassId,String aDate,String bDate,LocalProcessor<TopicInfo> processor) throws VolleyError{
        // Same request as loadTopics with both bounds set, but the returned TopicInfo is dropped,
        // so the caller gets the result only through processor.
        loadTopics(context,ClassId,aDate,bDate,requestUser,processor);
    }
    
    /**
     * 加载比入参日期大于的newTopics
     * @param context
     * @param requestUser
     * @param classId //班级id
     * @param aDate  //查询某个日期之后的记录
     * @param processor
     * @return
     * @throws VolleyError
     */
    public static TopicInfo loadTopicsAfter(Context context, boolean requestUser,String classId,String aDate,LocalProcessor<TopicInfo> processor)throws VolleyError{
        // Example: aDate=d and bDate=null, so only the lower bound is sent.
        return loadTopics(context,classId,aDate,null,requestUser,processor);
    }



    /**
     * 给说说点赞
     * @param context
     * @param errorListener
     */
    public static void likeTopic(Context context,String topicId,Response.Listener<TopicLike> responseListener,Response.ErrorListener errorListener){
        VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_like_topic));
        // Only the topic id is sent; TopicLikeParser builds the TopicLike given to the listener.
        api.addParams("says.id",topicId);
        TopicRequest<TopicLike> msg= new TopicRequest<TopicLike>(context,api,responseListener,errorListener){};
        msg.setParser(new TopicLikeParser());
        RequestManager.doRequest(msg,context);
    } 

    /**
     * 把说说连同已经上传的附件一起发送到班级圈
     * @param context 
     * @param content
     * @param classInfos
     * @param attachs
     * @param responseListener
     * @param errorListener
     */
    public static void sendTopicWithAttachIds(Context context,String content,List<SSOClassInfo> classInfos,List<TopicAttach> attachs,Response.Listener<BJQCodeMsg> responseListener,Response.ErrorListener errorListener){
        VcomApi api = new VcomApi(getUrl(context,R.string.url_bjq_send_topic));
        // Final step of an attachment post; content is added even when it is null or empty.
        api.addParams("says.content", content);
        //把班级信息以及上传成功的附件信息封装到请求参数中
        if(classInfos!=null && classInfos.size()>0) {
            for (int i= 0; i<classInfos.size(); i++){
                api.addParams("says.classidList["+i+"]",classInfos.get(i).classId);
            }
        }
        // Each entry of attachs, placeholders included, adds a says.cattList[i].id in list order,
        // using the ids stored by the upload callbacks.
        if(attachs!=null && attachs.size()>0) {
            for (int i= 0; i<attachs.size(); i++){
                api.addParams("says.cattList["+i+"].id",attachs.get(i).id);
            }
        }
        api.addParams("says.source","0");
        TopicRequest<BJQCodeMsg> msg= new TopicRequest<BJQCodeMsg>(context,api,responseListener,errorListener){};
        RequestManager.doRequest(msg, context);//通过封装好的api发送请求
    }


    
    
    /**
     * Each sendTopicWithAttachments call gets its own Handler, so the remaining counter belongs to
     * that call alone and concurrent posts do not share a count.
     */
    private static Handler createAttachHandler(final Context context,final String content,final List<SSOClassInfo> classInfos,final List<TopicAttach> attachs,final Response.Listener<BJQCodeMsg> listener,final Response.ErrorListener errorListener){
       return new Handler(){ 
    	   private int remaining;
			  @Override
		      public void handleMessage(Message msg) {
		          switch(msg.what){
			          case MSG_ATTACH_DONE:
			        	  // The send fires only on the decrement that reaches exactly zero;
			        	  // further DONE messages would push the count negative without sending
			        	  // again.
			        	  remaining--;
			        	  if(remaining==0){
			        		 LogUtil.d("开始发送信息到api");
			        		 sendTopicWithAttachIds(context,content,classInfos,attachs,listener,errorListener);
                        }
                        break;
                        case MSG_ATTACH_COUNT:
			        	   // obj is the Integer that Message.obtain boxed in
			        	   // sendTopicWithAttachments.
			        	   remaining= (Integer)msg.obj;
			        	   LogUtil.d("开始上传附件，附件数量:"+remaining);
			        	   break;
	        	  }
		      }
    	};
    }
    

    
    
    
    public static String buildSsoUrl(Context context,int rsId){
    	// Joins the SSO base URL of the current user's domain with the string from rsId by plain
    	// concatenation, so the resource string must supply any separator.
    	return getCurrentUser().getDomain().getSso_url()+context.getResources().getString(rsId);
    }

}
