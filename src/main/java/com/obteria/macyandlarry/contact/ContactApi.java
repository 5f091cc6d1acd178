/*
 * Wraps the address-book server calls: user and friend profiles, group lists and the update flag.
 * Each method builds a VcomApi from a URL resource, mostly with a 30-second timeout and the
 * current user's ids. It then queues a VCRequest or TextReqest on RequestManager, and
 * LocalProcessor hooks write the parsed groups and friends to the local database through GroupDao
 * and FriendDao. loadGroups chains requests, starting each next request from the previous success
 * listener. Teachers go through joined groups, teacher fixed groups and then all user profiles;
 * other users go through joined groups and then parent fixed groups. Each chain ends by calling
 * the caller's listener with null, and failures go to errorListener when it is non-null.
 */
package com.obteria.macyandlarry.contact;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.CodeMessageParser2;
import com.obteria.macyandlarry.parser.FriendGroupListParser;
import com.obteria.macyandlarry.parser.FriendListParser2;
import com.obteria.macyandlarry.parser.FriendParser;
import com.obteria.macyandlarry.parser.UserParser;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.database.GroupDao;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Friend;
import com.obteria.macyandlarry.entity.FriendGroup;
import com.obteria.macyandlarry.entity.Group;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.valrivel.common.exception.DBError;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.request.TextReqest;
import com.valrivel.common.http.request.VCRequest;

/**
 * 远程服务接口封装
 */
public class  ContactApi extends BaseApi{

    /**
     * Request timeout in milliseconds (30 s), set on api.time_out by every call here except
     * loadJoinedGroups.
     */
    public static final int TIMEOUT_MS = 30 * 1000;
    public static void loadGroups(final Context context, final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
    	// App hints are refreshed before either group chain starts.
    	CacheManager.updateAppHints();
        // The role picks the chain: the teacher role from Init starts loadGroupsCopy, and every
        // other user type starts loadJoinedGroups.
        if(getUserType().equals(Init.getInstance().getRoleTeacher())){
            loadGroupsCopy(context,listener,errorListener);
         }else{
             loadJoinedGroups(context,listener,errorListener);
         }
     }

    public static void loadUserProfile(Context context,final Response.Listener<User> listener,final Response.ErrorListener errorListener, LocalProcessor<User> processor){
        // Asks for the current user's profile, identified by user name, time and device fields;
        // the caller's processor decides what is stored locally.
        VcomApi api = new VcomApi(getApiUrl(R.string.url_get_user_profile));
        api.time_out = TIMEOUT_MS;
        api.addParams("user_name", getUserName());
        api.addParams("time", getTime());
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", getDeviceIdentifier());
        VCRequest<User> request= new VCRequest<User>(context,api,listener,errorListener,new UserParser());
        request.setLocalProccessor(processor);
        RequestManager.doRequest(request,context);
    }


    /**
     * 重新加载个人资料
     * @param context
     * @param listener
     * @param errorListener
     * @param processor
     */
    public static void reloadUserProfile(Context context,final Response.Listener<User> listener,final Response.ErrorListener errorListener, LocalProcessor<User> processor){
        // Builds the same request as loadUserProfile; syncSubject calls this one with a null error
        // listener and processor.
        VcomApi api = new VcomApi(getApiUrl(R.string.url_get_user_profile));
        api.time_out = TIMEOUT_MS;
        api.addParams("user_name", getUserName());
        api.addParams("time", getTime());
        api.addParams("device_type", getDeviceType());
        api.addParams("device_identifier", getDeviceIdentifier());
        VCRequest<User> request= new VCRequest<User>(context,api,listener,errorListener,new UserParser());
        request.setLocalProccessor(processor);
        RequestManager.doRequest(request,context);
    }
    
    /**
     * 加载家长的固定分组
     * @param context
     * @param listener
     * @param errorListener
     * @param relativeGroups
     */
    public static void loadGroupsForParent(Context context,final Response.Listener<Void> listener, final Response.ErrorListener errorListener,final  Group<FriendGroup> relativeGroups){
        VcomApi api = new VcomApi(getApiUrl(R.string.url_get_groups_for_parent));
        api.time_out = TIMEOUT_MS;
        // Common parameters come first, then user name, type and school with only_new=0;
        // loadJoinedGroups, loadGroupsCopy and loadGroupsForTeacher send the same set.
        addCommonParams(api);
        api.addParams("parent_name", getUserName());
        api.addParams("only_new", "0");
        api.addParams("user_type", getUserType());
        api.addParams("school_id", getSchoolId());
        Response.Listener<Group<FriendGroup>> listener2= new Response.Listener<Group<FriendGroup>>() {
               public void onResponse(Group<FriendGroup> aGroups) {
                   // The parsed groups are not forwarded; the caller's listener gets null and is
                   // called without a null check, unlike errorListener.
                   listener.onResponse(null);
               }
           };

           Response.ErrorListener errorListener2= new Response.ErrorListener() {
               public void onErrorResponse(VolleyError error) {
                   if(errorListener!=null){
                       errorListener.onErrorResponse(error);
                   }
               }
           };
           VCRequest<Group<FriendGroup>> request= new VCRequest<Group<FriendGroup>>(context,api,listener2,errorListener2,new FriendGroupListParser());
           request.setLocalProccessor(new LocalProcessor<Group<FriendGroup>>(){
                   public void save2Local(Context cx, Group<FriendGroup> aGroups)throws DBError {
                       // Appends the fixed groups to relativeGroups, which holds the joined groups
                       // from the previous step, and GroupDao processes the merged list; the
                       // caller's list is changed in place.
                       relativeGroups.addAll(aGroups);
                       new GroupDao().processFixedGroups(cx,relativeGroups);//处理固定分组
                   }
           });
        RequestManager.doRequest(request,context);
    }




    /**
     * 加载用户所在的全部aGroup
     * @param context
     * @param listener
     * @param errorListener
     */
    public  static void loadJoinedGroups(final Context context,final Response.Listener<Void> listener, final Response.ErrorListener errorListener){
        // No timeout is set here, unlike the other calls, so this request uses VcomApi's default.
        VcomApi api = new VcomApi(getApiUrl(R.string.url_joined_groups));
        addCommonParams(api);
        api.addParams("parent_name", getUserName());
        api.addParams("only_new", "0");
        api.addParams("user_type", getUserType());
        api.addParams("school_id", getSchoolId());
        Response.Listener<Group<FriendGroup>> listener2= new Response.Listener<Group<FriendGroup>>() {
             @Override
        	public void onResponse(Group<FriendGroup> aGroups) {
            	 // Exceptions thrown while starting the parent request are printed and swallowed,
            	 // so neither listener hears of them.
            	 try{
                     // The parsed response object itself becomes relativeGroups, so the parent
                     // step appends to it.
                     loadGroupsForParent(context,listener,errorListener,aGroups);
            	 }catch(Exception e){
            		 e.printStackTrace();
            	 }
            }
        };

        Response.ErrorListener errorListener2= new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if(errorListener!=null){
                    errorListener.onErrorResponse(error);
                }
            }
        };
        // No processor is set, so the joined groups reach the database only when the next step
        // processes the merged list.
        RequestManager.doRequest(new VCRequest<Group<FriendGroup>>(context,api,listener2, errorListener2,new FriendGroupListParser()),context);
    }

    public static void loadGroupsCopy(final Context context,final Response.Listener<Void> listener, final Response.ErrorListener errorListener){
        VcomApi api = new VcomApi(getApiUrl(R.string.url_joined_groups));
        // Teacher branch of loadGroups: the same request as loadJoinedGroups, but with the timeout
        // set.
        api.time_out = TIMEOUT_MS;
        addCommonParams(api);
        api.addParams("parent_name", getUserName());
        api.addParams("only_new", "0");
        api.addParams("user_type", getUserType());
        api.addParams("school_id", getSchoolId());
        Response.Listener<Group<FriendGroup>> listener2= new Response.Listener<Group<FriendGroup>>() {
            public void onResponse(Group<FriendGroup> aGroups) {
            	// Copies the joined groups into a new Group, so the teacher step's appends leave
            	// the parsed response untouched.
            	Group<FriendGroup> tmpRelativeGroup= new Group<FriendGroup>();
                tmpRelativeGroup.addAll(aGroups);
                loadGroupsForTeacher(context,tmpRelativeGroup,listener,errorListener);
            }
        };

        Response.ErrorListener errorListener2= new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if(errorListener!=null){
                    errorListener.onErrorResponse(error);
                }
            }
        };
        RequestManager.doRequest(new VCRequest<Group<FriendGroup>>(context,api,listener2, errorListener2,new FriendGroupListParser()),context);
    }


    /**
     * 老师加载固定分组
     * @param context
     * @param listener
     * @param errorListener
     * @param relativeGroups
     */
    public static void loadGroupsForTeacher(Context context, final Group<FriendGroup> relativeGroups, final Response.Listener<Void> listener, final Response.ErrorListener errorListener){
        VcomApi api = new VcomApi(getApiUrl(R.string.url_get_groups_for_teacher));
        api.time_out = TIMEOUT_MS;
        addCommonParams(api);
        api.addParams("parent_name", getUserName());
        api.addParams("only_new", "0");
        api.addParams("user_type", getUserType());
        api.addParams("school_id", getSchoolId());

        Response.Listener<Group<FriendGroup>> listener2= new Response.Listener<Group<FriendGroup>>() {
            public void onResponse(Group<FriendGroup> aGroups) {
                // On success the chain moves on to all user profiles; the fixed-group payload is
                // not used here.
                loadAllUserProfiles(context, listener,errorListener);
            }
        };

        Response.ErrorListener errorListener2= new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if(errorListener!=null){
                    errorListener.onErrorResponse(error);
                }
            }
        };
        VCRequest<Group<FriendGroup>> request= new VCRequest<Group<FriendGroup>>(context,api, listener2, errorListener2,new FriendGroupListParser());
        request.setLocalProccessor(new LocalProcessor<Group<FriendGroup>>(){
            public void save2Local(Context cx, Group<FriendGroup> aGroups)throws DBError {
                // Merges the fixed groups into relativeGroups and empties the parsed aGroups, then
                // GroupDao processes the merged list.
                relativeGroups.addAll(aGroups);
                aGroups.clear();
                new GroupDao().processFixedGroups(cx, relativeGroups);
            }
        });
        RequestManager.doRequest(request,context);
    }

    /**
     * 加载所有的用户资料
     * @param context
     * @param listener
     * @param errorListener
     */
    public static void loadAllUserProfiles(final Context context,final Response.Listener<Void> listener, final Response.ErrorListener errorListener){
        VcomApi api = new VcomApi(getApiUrl(R.string.url_get_all_user_profile));
        api.time_out = TIMEOUT_MS;
        // Keyed by the current user's id, type and school; grouop_id and class_id go out as null.
        api.addParams("user_id", getCurrentUserId());
        api.addParams("user_type", getUserType());
        api.addParams("school_id", getSchoolId());
        api.addParams("grouop_id", null);//默认为空
        api.addParams("class_id", null);//默认为空
        Response.Listener<Group<Friend>> listener2= new Response.Listener<Group<Friend>>() {
              @Override
        	public void onResponse(Group<Friend> aFriendGroup) {
        		// Last step of the teacher chain: the friend list is not forwarded, and the caller
        		// just gets null.
        		listener.onResponse(null);
            }
        };

        Response.ErrorListener errorListener2= new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if(errorListener!=null){
                    errorListener.onErrorResponse(error);
                }
            }
        };
        VCRequest<Group<Friend>> request= new VCRequest<Group<Friend>>(context,api,listener2,errorListener2,new FriendListParser2());
        request.setLocalProccessor(new LocalProcessor<Group<Friend>>(){
        	public void save2Local(Context cx, Group<Friend> data) throws DBError{
        		// The parsed friends are stored through FriendDao.saveTeacherFriends.
        		new FriendDao().saveTeacherFriends(cx,data);
        	}
        });
       
        RequestManager.doRequest(request,context);
    }

    /**
     * 加载某个好友的资料
     * @param userName
     * @param listener
     * @param errorListener
     */
    public static void loadFriendProfile(Context context,String userName,final Response.Listener<Friend> listener,final Response.ErrorListener errorListener, LocalProcessor<Friend> processor){
        VcomApi api = new VcomApi(getApiUrl(R.string.url_user_profile_forYjt));
        // Looks up any user by the given userName rather than the current user; the caller's
        // processor decides local storage.
        api.time_out = TIMEOUT_MS;
        api.addParams("user_name", userName);
        VCRequest<Friend> request= new VCRequest<Friend>(context,api,listener,errorListener,new FriendParser());
        request.setLocalProccessor(processor);
        RequestManager.doRequest(request,context);
    }



    /**
     * 调用远程接口，检查通讯录是否有更新
     * @param listener
     * @param errorListener
     */
    public static void checkAddressBookUpdate(Context context,final Response.Listener<String> listener,final Response.ErrorListener errorListener){
        VcomApi api = new VcomApi(getApiUrl(R.string.url_addressbook_check_update));
        api.time_out = TIMEOUT_MS;
        api.addParams("user_id", getCurrentUserId());
        // TextReqest passes the response body to the listener as a String, leaving its meaning to
        // the caller.
        TextReqest<String> request= new TextReqest<String>(context,api,listener,errorListener);
        RequestManager.doRequest(request,context);
    }

    public static void syncSubject( Context context,final User userProfile){
        // userProfile is only checked for null; the subject comes from a fresh profile request,
        // and because the error listener is null, failures are not reported.
        if(userProfile!=null){
            reloadUserProfile(context,new Response.Listener<User>() {
                @Override
                public void onResponse(User response) {
                    // Writes the reloaded user's subject locally through ProcessUtil.
                    ProcessUtil.updateSubject(context,response.getSubject());
                }
            },null, null);
        }

    }


    /**
     * 更新成功标志
     * @param listener
     * @param errorListener
     */
    public static void updateAddressBookFlag(Context context,final Response.Listener<CodeMessage> listener,final Response.ErrorListener errorListener){
    	//调用api之前，先把本地的标志修改
    	User user= getCurrentUser();
    	// The local flag is set to "false" and saved before the remote call, so it stays that way
    	// even if the request then fails.
    	user.setFlag_of_updating("false");
    	ProcessUtil.updateUser(context, user);
    	//调用远程api修改
        VcomApi api = new VcomApi(getApiUrl(R.string.url_addressbook_update_flag));
        api.time_out = TIMEOUT_MS;
        // The user id comes from the same User object that was just updated.
        api.addParams("user_id", user.getUserId());
        VCRequest<CodeMessage> request= new VCRequest<CodeMessage>(context,api,listener,errorListener,new CodeMessageParser2());
        RequestManager.doRequest(request,context);
    }

}
