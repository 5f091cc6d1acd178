/*
 * Sends messages and reads message data through asynchronous Volley requests whose results reach
 * the caller's listeners. Sending runs in two stages. First the attachments listed in the
 * content's url array are uploaded, with only one upload running at a time in the process and
 * later ones queued. Only when that upload reports completion on the main thread is the message
 * posted, carrying the rewritten content. The other calls report read or signed state, fetch
 * per-receiver statistics and load template groups and their contents, each building a VcomApi and
 * handing it to RequestManager.
 */
package com.obteria.macyandlarry.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ecom.jiaxiaoxinshi.R;
import com.google.gson.reflect.TypeToken;
import com.obteria.macyandlarry.api.parser.MessageParser;
import com.obteria.macyandlarry.business.AttachUploader;
import com.obteria.macyandlarry.business.upload.MessageSender;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CodeMessage;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageStaticBean;
import com.obteria.macyandlarry.entity.SelectInfo;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.TemplateGroup;
import com.obteria.macyandlarry.parser.CodeMessageParser2;
import com.obteria.macyandlarry.parser.GsonDataParser;
import com.obteria.macyandlarry.parser.TemplateListParser;
import com.valrivel.common.http.RequestManager;
import com.valrivel.common.http.VcomApi;
import com.valrivel.common.http.listener.LocalProcessor;
import com.valrivel.common.http.listener.Parser;
import com.valrivel.common.http.request.VCRequest;
import com.valrivel.common.utils.GsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Message calls answered through listeners.
 */
public class MessageApi extends BaseApi {

    /**
     * Sending notices to many receivers, reporting a received message as read or signed, the read
     * statistics of a sent message, and the message templates.
     */
    public static class MessageReadReporter {

        /**
         * Uploads the message's local attachments (the "url" list of its content), then sends it to
         * the users and groups of its select_info. The listener gets the stored message.
         */
        public static void sendMessage(final Context context, final boolean isGroupNotice, final Message message,
                                       final Response.Listener<Message> listener, final Response.ErrorListener errorListener,
                                       final LocalProcessor localProcessor) {
            // Content that is not JSON, or that has no url array, gives null, and the message is
            // then posted unchanged.
            final List<AttachDescription> attachments = readAttachments(message.content);
            // The posting step is the upload's completion action, so the message goes out only
            // after every attachment has been uploaded; a failed upload never posts it.
            uploadAttachments(attachments, new Runnable() {
                @Override
                public void run() {
                    // Content is rewritten only when there were attachments, replacing the
                    // original url array with the updated descriptions.
                    if (attachments != null && !attachments.isEmpty()) {
                        message.content = writeAttachments(message.content, attachments);
                    }
                    postMessage(context, isGroupNotice, message, listener, errorListener, localProcessor);
                }
            }, errorListener);
        }

        /**
         * Uploads the attachments still on this device (each gets its server path in place), then
         * runs done on the main thread; a failed upload goes to errorListener instead.
         */
        public static void uploadAttachments(final List<AttachDescription> attachments, final Runnable done,
                                             final Response.ErrorListener errorListener) {
            // With nothing to upload, done runs at once on the caller's thread rather than after a
            // main-thread event.
            if (attachments == null || attachments.isEmpty()) {
                done.run();
                return;
            }
            Runnable start = new Runnable() {
                @Override
                public void run() {
                    // The waiter is registered before the upload starts, so it is already
                    // listening when the uploader posts its events.
                    EventBus.getDefault().register(new UploadWaiter(done, errorListener));
                    new AttachUploader().upload(attachments);
                }
            };
            // Runs now when no upload is active; otherwise start waits in the queue until the
            // running upload's waiter takes it out.
            if (queueUpload(start)) {
                start.run();
            }
        }

        /**
         * Uploads waiting their turn, oldest first, guarded by the class lock together with
         * uploading.
         */
        private static final List<Runnable> pendingUploads = new ArrayList<Runnable>();
        /**
         * True from the moment an upload is allowed to start until nextUpload finds the queue
         * empty.
         */
        private static boolean uploading;

        /** True when the upload may start now; otherwise it waits until the running one finishes. */
        private static synchronized boolean queueUpload(Runnable start) {
            if (uploading) {
                pendingUploads.add(start);
                return false;
            }
            uploading = true;
            return true;
        }

        /**
         * Hands over the oldest queued upload, or clears uploading and returns null when none
         * waits. Both steps share the lock with queueUpload, so an upload queued in between is
         * never left without a runner.
         */
        private static synchronized Runnable nextUpload() {
            if (pendingUploads.isEmpty()) {
                uploading = false;
                return null;
            }
            return pendingUploads.remove(0);
        }

        /** EventBus calls only the methods of a public class. */
        public static class UploadWaiter {
            private final Runnable done;
            private final Response.ErrorListener errorListener;

            UploadWaiter(Runnable done, Response.ErrorListener errorListener) {
                this.done = done;
                this.errorListener = errorListener;
            }

            public void onEventMainThread(MessageSender sender) {
                // Only one waiter is registered at a time because only one upload runs, so the
                // first finished MessageSender event is taken as this upload's result and
                // unfinished events are ignored.
                if (!sender.finished) {
                    return;
                }
                // Unregistering first makes this waiter react to one finished event only. The next
                // queued upload is then started before the result is reported, so the queue moves
                // on whether this upload succeeded or failed.
                EventBus.getDefault().unregister(this);
                Runnable next = nextUpload();
                if (next != null) {
                    next.run();
                }
                if (sender.success) {
                    done.run();
                } else {
                    // The failure reaches the caller as a VolleyError carrying the sender's
                    // message.
                    errorListener.onErrorResponse(new VolleyError(sender.message));
                }
            }
        }

        private static List<AttachDescription> readAttachments(String content) {
            try {
                // Expects a JSON object whose url key holds an array of attachment descriptions;
                // any other shape, or a parse failure, yields null.
                JSONArray url = new JSONObject(content).optJSONArray("url");
                if (url != null) {
                    return GsonUtil.fromJson(url.toString(), new TypeToken<List<AttachDescription>>() {
                    });
                }
            } catch (Exception e) {
                // not a JSON body, or no attachment list
            }
            return null;
        }

        private static String writeAttachments(String content, List<AttachDescription> attachments) {
            try {
                JSONObject body = new JSONObject(content);
                // Writes the updated descriptions back under the url key and keeps the other keys
                // of the body; if anything fails, the original content is returned.
                body.put("url", new JSONArray(GsonUtil.toJson(attachments)));
                return body.toString();
            } catch (Exception e) {
                return content;
            }
        }

        private static void postMessage(Context context, boolean isGroupNotice, Message message,
                                        Response.Listener<Message> listener, Response.ErrorListener errorListener,
                                        LocalProcessor localProcessor) {
            // A message without select_info is sent with empty receiver id strings.
            SelectInfo selectInfo = message.getSelect_info();
            VcomApi api = new VcomApi(getUrl(context, R.string.url_send_for_unxin));
            api.addParams("sender_id", getSenderId());
            api.addParams("school_id", getSchoolId());
            api.addParams("receiver_user_ids", selectInfo == null ? "" : selectInfo.buildUserIds());
            api.addParams("receiver_group_ids", selectInfo == null ? "" : selectInfo.buildGroupIds());
            // receiver_type is sent as 1 when the message has none.
            api.addParams("receiver_type", message.receiver_type == null ? 1 : message.receiver_type);
            api.addParams("message_type", message.message_type);
            // The flag is sent as 1 or 0 rather than as a boolean.
            api.addParams("is_group_notice", isGroupNotice ? 1 : 0);
            api.addParams("text", message.content);
            // MessageParser turns the answer into the Message passed to listener, and the caller's
            // local processor is attached to the same request.
            VCRequest<Message> request = new VCRequest<Message>(context, api, listener, errorListener, new MessageParser());
            request.setLocalProccessor(localProcessor);
            RequestManager.doRequest(request);
        }

        /** Reports a received message as read; the answer's code "1" means done. */
        public static void report(Context context, Message message, Response.Listener<CodeMessage> listener,
                                  Response.ErrorListener errorListener, LocalProcessor localProcessor) {
            reportState(context, R.string.url_report_message_read, message, listener, errorListener, localProcessor);
        }

        /** Reports a received message as signed (confirmed); the answer's code "1" means done. */
        public static void reportSign(Context context, Message message, Response.Listener<CodeMessage> listener,
                                      Response.ErrorListener errorListener, LocalProcessor localProcessor) {
            reportState(context, R.string.url_report_message_sign, message, listener, errorListener, localProcessor);
        }

        /**
         * CodeMessageParser2 is cast through the raw Parser type to fit the request's CodeMessage
         * type, which is why the unchecked warning is suppressed.
         */
        @SuppressWarnings("unchecked")
        private static void reportState(Context context, int url, Message message, Response.Listener<CodeMessage> listener,
                                        Response.ErrorListener errorListener, LocalProcessor localProcessor) {
            VcomApi api = new VcomApi(getUrl(context, url));
            // Read and sign reports send the same three fields; only the URL differs.
            api.addParams("message_id", message.message_id);
            api.addParams("user_id", getUserId());
            api.addParams("message_type", message.message_type);
            VCRequest<CodeMessage> request = new VCRequest<CodeMessage>(context, api, listener, errorListener,
                    (Parser<CodeMessage>) (Parser) new CodeMessageParser2());
            request.setLocalProccessor(localProcessor);
            RequestManager.doRequest(request);
        }

        /** Read and sign state of each receiver of a sent message. */
        public static void requestStatic(Context context, String messageId, String messageSource,
                                         Response.Listener<List<MessageStaticBean>> listener, Response.ErrorListener errorListener) {
            VcomApi api = new VcomApi(getUrl(context, R.string.url_get_message_static));
            api.addParams("message_id", messageId);
            api.addParams("message_source", messageSource);
            // The anonymous TypeToken keeps the list's element type at runtime, so GsonDataParser
            // can build MessageStaticBean items rather than plain maps.
            RequestManager.doRequest(new VCRequest<List<MessageStaticBean>>(context, api, listener, errorListener,
                    new GsonDataParser<List<MessageStaticBean>>(new TypeToken<List<MessageStaticBean>>() {
                    }.getType())));
        }

        public static void getTemplateGroups(Context context, Response.Listener<List<TemplateGroup>> listener,
                                             Response.ErrorListener errorListener) {
            // Loads every template group; the request carries no parameters.
            VcomApi api = new VcomApi(getUrl(context, R.string.url_get_message_tpl_groups));
            RequestManager.doRequest(new VCRequest<List<TemplateGroup>>(context, api, listener, errorListener,
                    new GsonDataParser<List<TemplateGroup>>(new TypeToken<List<TemplateGroup>>() {
                    }.getType())));
        }

        /** The templates of one group. */
        public static void getTemplateContents(Context context, String groupId, Response.Listener<List<TemplateContent>> listener,
                                               Response.ErrorListener errorListener) {
            VcomApi api = new VcomApi(getUrl(context, R.string.url_get_message_tpl_by_id));
            // The group's id is sent as type_id.
            api.addParams("type_id", groupId);
            // Parsed by TemplateListParser rather than the generic Gson parser the other list
            // calls use.
            RequestManager.doRequest(new VCRequest<List<TemplateContent>>(context, api, listener, errorListener,
                    new TemplateListParser()));
        }
    }
}
