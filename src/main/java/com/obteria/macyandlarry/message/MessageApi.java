/*
 * Synchronous message calls: sharing a theme through url_bjq_share, posting comments and likes,
 * querying replies and comment, status or read state, and fetching message templates with a
 * version check. Each public call builds a VcomApi, wraps it in a SynRequest bound to
 * applicationContext, and returns whatever request.getResult() yields. Failures reach the caller
 * as a thrown VolleyError, not through listeners. Comments, likes and templates set a dedicated
 * parser; the other requests use the SynRequest default. shareTheme rewrites the theme through
 * buildShareTheme before reusing shareToBjq, and checkTemplateUpdate stores the server's version
 * number in CacheManager when the reply is not a success.
 */
package com.obteria.macyandlarry.message;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ecom.jiaxiaoxinshi.R;
import com.obteria.macyandlarry.api.BaseApi;
import com.obteria.macyandlarry.parser.TemplateListParser;
import com.obteria.macyandlarry.parser.ThemeCommentParser;
import com.obteria.macyandlarry.parser.ThemeLikeParser;
import com.obteria.macyandlarry.config.ApiUrl;
import com.obteria.macyandlarry.database.FriendDao;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.BJQCodeMsg;
import com.obteria.macyandlarry.entity.BaseEntity;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.TemplateVerionInfo;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.ThemeLike;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.BeanUtils;
import com.obteria.macyandlarry.util.CacheManager;
import com.obteria.macyandlarry.util.Init;
import com.obteria.macyandlarry.util.UriUtils;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.request.SynRequest;
import com.valrivel.common.utils.GsonUtil;
import com.obteria.macyandlarry.util.LogUtil;

import java.util.List;

public class MessageApi extends BaseApi {

    /**
     * Maps the theme onto the share form: the text becomes says.content, SelectInfo builds the
     * class id list, and the name and school fields are taken from the current user.
     */
    public static BJQCodeMsg shareToBjq(MessageTheme theme) throws VolleyError {
        VcomApi vcomApi = new VcomApi(resolveUrl(applicationContext, R.string.url_bjq_share));
        SelectInfo selectInfo = theme.getSelect_info();
        vcomApi.addParams("says.content", theme.text);
        vcomApi.addParams("classidList", selectInfo.buildClassIds());
        User user = getUser();
        vcomApi.addParams("username", user.getRegisterName());
        vcomApi.addParams("truename", user.getRealName());
        vcomApi.addParams("schoolId", user.getSchool_id());
        vcomApi.addParams("schoolName", user.getSchool_id());
        List<AttachDescription> attaches = theme.getAttach_list();
        // imgUrls is added only when BeanUtils.noEmptyList accepts the list. It is then sent as
        // one JSON string holding every AttachDescription; otherwise the parameter is left out.
        if(BeanUtils.noEmptyList(attaches)) {
            vcomApi.addParams("imgUrls", GsonUtil.toJson(attaches));
        }
        RequestFuture<BJQCodeMsg> future = RequestFuture.newFuture();
        SynRequest<BJQCodeMsg> request = new SynRequest<BJQCodeMsg>(applicationContext, vcomApi, future) {
        };
        return request.getResult();
    }

    /**
     * shareToBjq posts the new MessageTheme returned by buildShareTheme, not the theme passed in.
     */
    public static BJQCodeMsg shareTheme(MessageTheme theme, String shareSuffix) throws VolleyError {
        theme = buildShareTheme(theme, shareSuffix);
        return shareToBjq(theme);
    }

    /**
     * 获得意见概述
     */
    public static BaseEntity getThemeInfo(final String messageId) throws VolleyError {
        // Makes the same request as getThemeStatus: both delegate to queryComment, which sends the
        // message id as comment_id.
        return queryComment(messageId);
    }

    /**
     * Called only by getReply, which passes type 2. The type is sent to ApiUrl.QUERY_MESSAGE as
     * the type parameter.
     */
    private static BaseEntity queryMessage(final String theme_id, int type) throws VolleyError {
        VcomApi vcomApi = new VcomApi(ApiUrl.QUERY_MESSAGE);
        vcomApi.addParams("message_id", theme_id);
        vcomApi.addParams("type", type);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(applicationContext, vcomApi, future) {
        };
        return request.getResult();
    }

    /**
     * 添加评论
     */
    public static ThemeComment addComment(final ThemeComment comment) throws VolleyError {
        VcomApi vcomApi = new VcomApi(ApiUrl.COMMENT_LIKE_URL);
        vcomApi.addParams("message_id", comment.theme_id);
        vcomApi.addParams("content", comment.getRequestCotent());
        // Comments and likes share ApiUrl.COMMENT_LIKE_URL and are told apart by type: 2 here, 1
        // in addLike.
        vcomApi.addParams("type", 2);
        vcomApi.addParams("relation_id", comment.relation_id);
        vcomApi.addParams("user_id", getUserId());
        vcomApi.addParams("relation_user_id", comment.relation_user_id);
        RequestFuture<ThemeComment> future = RequestFuture.newFuture();
        SynRequest<ThemeComment> request = new SynRequest<ThemeComment>(applicationContext, vcomApi, future) {
        };
        // The parser is set after construction but before getResult, so ThemeCommentParser decodes
        // the reply into the returned ThemeComment.
        request.setParser(new ThemeCommentParser());
        return request.getResult();
    }

    /**
     * 添加点赞
     */
    public static ThemeLike addLike(final ThemeLike like) throws VolleyError {
        // A like sends only message_id, type 1 and the current user id, none of the content or
        // relation fields that a comment carries.
        VcomApi vcomApi = new VcomApi(ApiUrl.COMMENT_LIKE_URL);
        vcomApi.addParams("message_id", like.theme_id);
        vcomApi.addParams("type", 1);
        vcomApi.addParams("user_id", getUserId());
        RequestFuture<ThemeLike> future = RequestFuture.newFuture();
        SynRequest<ThemeLike> request = new SynRequest<ThemeLike>(applicationContext, vcomApi, future) {
        };
        // ThemeLikeParser is set before getResult so the returned object is a ThemeLike.
        request.setParser(new ThemeLikeParser());
        return request.getResult();
    }

    /**
     * 查询意见状态
     */
    public static BaseEntity getThemeStatus(final String messageId) throws VolleyError {
        return queryComment(messageId);
    }

    /**
     * Differs from queryMessage only in its URL, ApiUrl.QUERY_MESSAGE_ALT. It is called by
     * getReplyDetail with type 2.
     */
    private static BaseEntity queryMessageAlt(final String theme_id, int type) throws VolleyError {
        VcomApi vcomApi = new VcomApi(ApiUrl.QUERY_MESSAGE_ALT);
        vcomApi.addParams("message_id", theme_id);
        vcomApi.addParams("type", type);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(applicationContext, vcomApi, future) {
        };
        return request.getResult();
    }

    /**
     * Builds a new MessageTheme that carries the original's text, cost time, sender, selection and
     * attachments. It then prefixes the text and joins the attachment paths onto the download base
     * URL.
     */
    private static MessageTheme buildShareTheme(MessageTheme theme, String shareSuffix) {
        MessageTheme clone = new MessageTheme();
        clone.text = theme.text;
        clone.cost_time = theme.cost_time;
        clone.sender_id = theme.sender_id;
        clone.setSelectInfo(theme.getSelect_info());
        clone.setAttach_list(theme.getAttach_list());
        FriendDao dao = new FriendDao();
        String realName = dao.getRealName2(applicationContext, theme.sender_id);
        // The sender's real name comes from the local FriendDao and is wrapped in square brackets,
        // so a stored name X becomes [X].
        realName = "["+realName+"]";
        // The final text is tag + bracketed name + cost-time description + original text + suffix.
        // For example, text "Read ch.3" with suffix " end" gives "#作业推荐#[X]", then the cost-time
        // description, then "Read ch.3 end".
        clone.text = "#作业推荐#" + realName + theme.getCostTimeDes() + clone.text + shareSuffix;
        List<AttachDescription> attachs = clone.getAttach_list();
        // With a null or empty attachment list this block is skipped, and the clone keeps whatever
        // getAttach_list returned.
        if(attachs != null && attachs.size() > 0) {
            String downBase = Init.getInstance().getDownLoadBaseUrl();
            for(AttachDescription att : attachs) {
                // Type "1001" has both its source and its thumbnail joined onto the download base,
                // "1002" only its source; any other type keeps its paths unchanged.
                if("1001".equals(att.type)) {
                    att.source_url = UriUtils.concatMapUrl(downBase, att.source_url);
                    att.thumb_url = UriUtils.concatMapUrl(downBase, att.thumb_url);
                } else if("1002".equals(att.type)) {
                    att.source_url = UriUtils.concatMapUrl(downBase, att.source_url);
                }
            }
            // The list is set on the clone again after the loop has changed its entries in place.
            clone.setAttach_list(attachs);
        }
        return clone;
    }

    /**
     * 获得回复
     */
    public static BaseEntity getReply(String theme_id) throws VolleyError {
        return queryMessage(theme_id, 2);
    }

    /**
     * 回复详情
     */
    public static BaseEntity getReplyDetail(String messageId) throws VolleyError {
        return queryMessageAlt(messageId, 2);
    }

    /**
     * 查询评论点赞状态
     */
    public static BaseEntity getMessageStatus(final String messageId) throws VolleyError {
        // Status and read calls send only message_id, with no user id, unlike queryComment.
        String url = ApiUrl.MESSAGE_STATUS;
        VcomApi vcomApi = new VcomApi(url);
        vcomApi.addParams("message_id", messageId);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(applicationContext, vcomApi, future) {
        };
        return request.getResult();
    }

    /**
     * 标记意见为已读
     */
    public static BaseEntity getMessageRead(final String messageId) throws VolleyError {
        // Sends the same single message_id parameter as getMessageStatus, but to
        // ApiUrl.MESSAGE_READ.
        String url = ApiUrl.MESSAGE_READ;
        VcomApi vcomApi = new VcomApi(url);
        vcomApi.addParams("message_id", messageId);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(applicationContext, vcomApi, future) {
        };
        return request.getResult();
    }

    /**
     * 查询意见评论内容说明
     */
    private static BaseEntity queryComment(String messageId) throws VolleyError {
        String url = ApiUrl.QUERY_COMMENT;
        VcomApi vcomApi = new VcomApi(url);
        // The message id is sent under the key comment_id, together with the current user id and a
        // fixed type of 1.
        vcomApi.addParams("comment_id", messageId);
        vcomApi.addParams("user_id", getUserId());
        vcomApi.addParams("type", 1);
        RequestFuture<BaseEntity> future = RequestFuture.newFuture();
        SynRequest<BaseEntity> request = new SynRequest<BaseEntity>(applicationContext, vcomApi, future) {
        };
        return request.getResult();
    }

    /**
     * 根据模板类型id获取意见模板
     */
    public static List<TemplateContent> getTemplates(int tplId) throws VolleyError {
        String getTempUrl = getUrl(R.string.url_get_message_tpl_by_id);
        VcomApi vcomApi = new VcomApi(getTempUrl);
        vcomApi.addParams("type_id", tplId);
        RequestFuture<List<TemplateContent>> future = RequestFuture.newFuture();
        // Here the parser is passed to the constructor rather than set afterwards;
        // TemplateListParser yields the returned List<TemplateContent>.
        SynRequest<List<TemplateContent>> request = new SynRequest<List<TemplateContent>>(applicationContext, vcomApi, future, new TemplateListParser()) {
        };
        return request.getResult();
    }

    public static boolean checkTemplateUpdate() throws VolleyError {
        TemplateVerionInfo verionInfo = requestTemplateVersion();
        // A success reply means no newer templates: the cached version stays and true is returned.
        // Otherwise the reply's version_no is cached and false is returned. For example, cached 3
        // and a non-success reply with version_no 4 leave 4 cached and return false.
        if(verionInfo.isSuccess()) {
            LogUtil.d("检查到网络模板数据没有更新,已是最新数据");
            return true;
        }
        CacheManager.setTplVersion(verionInfo.version_no);
        LogUtil.d("检查到网络模板数据有更新，本地数据需要更新");
        return false;
    }

    private static TemplateVerionInfo requestTemplateVersion() throws VolleyError {
        String tempVersionUrl = getUrl(R.string.url_get_tpl_version);
        VcomApi vcomApi = new VcomApi(tempVersionUrl);
        // The version currently in CacheManager is sent as message_tpl_no, so the server judges
        // against the locally cached templates.
        vcomApi.addParams("message_tpl_no", CacheManager.getTplVersion());
        RequestFuture<TemplateVerionInfo> future = RequestFuture.newFuture();
        SynRequest<TemplateVerionInfo> request = new SynRequest<TemplateVerionInfo>(applicationContext, vcomApi, future) {
        };
        return request.getResult();
    }
}
