/*
 * Implements the message-center calls of MessageApi by turning each request into a server path and
 * sending it through the HttpEngine. Read calls build GET paths for getJson, with paging values
 * such as the last id and page size embedded as hyphen-separated path segments. Write calls (mark
 * read, batch delete, send private message) post named string fields through postTyped to a URL
 * produced by buildUrl. Each method builds a Gson TypeToken so the reply is decoded into
 * ApiResponse with its own payload type. Any exception is logged and turned into an ApiResponse
 * with code 502 rather than thrown, and no state is kept between calls besides the engine
 * reference.
 */
package com.selbezo.netapi.impl;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.MessageCenterNotifyResult;
import com.selbezo.model.entity.MessageCenterPrivateResult;
import com.selbezo.model.entity.MessageCenterSystemReplyResult;
import com.selbezo.model.entity.MessageGlobalCounts;
import com.selbezo.model.entity.MessageListNotifyResult;
import com.selbezo.model.entity.MessageListPrivateResult;
import com.selbezo.model.entity.MessageListReplyResult;
import com.selbezo.model.entity.MessageListSystemResult;
import com.selbezo.model.entity.MessagePrivateSendResponeEntity;
import com.selbezo.netapi.MessageApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

public class MessageCenterApiImpl implements MessageApi {

    /**
     * Engine obtained from HttpEngine.getInstance() once at construction; every method in this
     * class sends its request through it.
     */
    private HttpEngine apiClient;

    public MessageCenterApiImpl() {
        apiClient = HttpEngine.getInstance();
    }

    @Override
    public ApiResponse<MessageGlobalCounts> getMessageGlobalInfo(Map<String, String> headers, long queryTime){
        // The anonymous TypeToken subclass keeps the full generic type
        // ApiResponse<MessageGlobalCounts>, which a plain class literal would lose, so the payload
        // is decoded into the right entity.
        Type type = new TypeToken<ApiResponse<MessageGlobalCounts>>() {
        }.getType();
        // queryTime is a long, so it is appended as digits with no encoding needed, e.g. 1500
        // gives "/msg/1/msgGlobalInfo?queryTime=1500".
        String requestPath ="/msg/1/msgGlobalInfo?queryTime="+queryTime;
        try {
            // The null second argument is passed straight to getJson, and whatever response the
            // engine decodes, server error codes included, is returned unchanged.
            return (ApiResponse<MessageGlobalCounts>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessageGlobalInfo error: "+e);
            // Failures come back as a response object instead of an exception, so callers must
            // check the code; this 502 is produced locally, not by the server.
            return new ApiResponse<MessageGlobalCounts>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageGlobalCounts> getMessageGlobalInfoV2(Map<String, String> headers){
        Type type = new TypeToken<ApiResponse<MessageGlobalCounts>>() {
        }.getType();
        // Unlike the first version, this request carries no query time and takes only the headers.
        String requestPath ="/msg/1/msgGlobalInfoV2";
        try {
            return (ApiResponse<MessageGlobalCounts>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessageGlobalInfoV2 error: "+e);
            return new ApiResponse<MessageGlobalCounts>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageCenterNotifyResult> getMessageNotify(Map<String, String> headers, long lastId, long pageSize){
        Type type = new TypeToken<ApiResponse<MessageCenterNotifyResult>>() {
        }.getType();

        // The type segment is fixed at 1 here; lastId 0 and pageSize 20 give
        // "/msg/1/notifyCenter/indexByType-1-0-20.html".
        String requestPath ="/msg/1/notifyCenter/indexByType-1-"+lastId+"-"+pageSize+".html";

        try {
            return (ApiResponse<MessageCenterNotifyResult>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessageNotify error: "+e);
            return new ApiResponse<MessageCenterNotifyResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageCenterSystemReplyResult> getMessageSystemReply(Map<String, String> headers, long lastId, long pageSize,int type){
        Type responseType = new TypeToken<ApiResponse<MessageCenterSystemReplyResult>>() {
        }.getType();


        // Same path as the notify and private calls, with the type chosen by the caller; type 2,
        // lastId 0, pageSize 20 give "/msg/1/notifyCenter/indexByType-2-0-20.html".
        String requestPath ="/msg/1/notifyCenter/indexByType-"+type+"-"+lastId+"-"+pageSize+".html";
        try {
            return (ApiResponse<MessageCenterSystemReplyResult>)  apiClient.getJson(requestPath, null, responseType, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessageSystemReply error: "+e);
            return new ApiResponse<MessageCenterSystemReplyResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageCenterPrivateResult> getMessagePrivate(Map<String, String> headers, long lastId, long pageSize){
        Type type = new TypeToken<ApiResponse<MessageCenterPrivateResult>>() {
        }.getType();

        // Type segment fixed at 4, on the same indexByType path used by getMessageNotify and
        // getMessageSystemReply.
        String requestPath ="/msg/1/notifyCenter/indexByType-4-"+lastId+"-"+pageSize+".html";

        try {
            return (ApiResponse<MessageCenterPrivateResult>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessagePrivate error: "+e);
            return new ApiResponse<MessageCenterPrivateResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageListSystemResult> getMessageSystemList(Map<String, String> headers, long lastId, long pageSize){
        Type type = new TypeToken<ApiResponse<MessageListSystemResult>>() {
        }.getType();

        // lastId then pageSize, e.g. 100 and 20 give "/msg/1/system/list-100-20.html".
        String requestPath ="/msg/1/system/list-"+lastId+"-"+pageSize+".html";
        try {
            return (ApiResponse<MessageListSystemResult>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessageSystemList error: "+e);
            return new ApiResponse<MessageListSystemResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageListReplyResult> getMessageReplyList(Map<String, String> headers, long lastId, long pageSize,int msgId){
        Type type = new TypeToken<ApiResponse<MessageListReplyResult>>() {
        }.getType();

        // msgId comes before the paging values, so msgId 3, lastId 0, pageSize 20 give
        // "/msg/1/biz/list-3-0-20.html".
        String requestPath ="/msg/1/biz/list-"+msgId+"-"+lastId+"-"+pageSize+".html";
        try {
            return (ApiResponse<MessageListReplyResult>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessageReplyList error: "+e);
            return new ApiResponse<MessageListReplyResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageListNotifyResult> getMessageNotifyList(Map<String, String> headers, long lastId, long pageSize){
        Type type = new TypeToken<ApiResponse<MessageListNotifyResult>>() {
        }.getType();

        String requestPath ="/msg/1/notify/list-"+lastId+"-"+pageSize+".html";
        try {
            return (ApiResponse<MessageListNotifyResult>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessageNotifyList error: "+e);
            return new ApiResponse<MessageListNotifyResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageListPrivateResult> getMessagePrivateList(Map<String, String> headers, long sendUserId){
        Type type = new TypeToken<ApiResponse<MessageListPrivateResult>>() {
        }.getType();

        // The sender is the only parameter and goes in the query string, so this request has no
        // paging.
        String requestPath ="/msg/1/private/list.html?sendUserId="+sendUserId;
        try {
            return (ApiResponse<MessageListPrivateResult>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessagePrivateList error: "+e);
            return new ApiResponse<MessageListPrivateResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessageListPrivateResult> getMessageHistoryPrivateList(Map<String, String> headers, long endId, long pageSize, long sendUserId){
        Type type = new TypeToken<ApiResponse<MessageListPrivateResult>>() {
        }.getType();
        // endId and pageSize go in the path and the sender in the query; endId 500, pageSize 20,
        // sendUserId 7 give "/msg/1/private/historyList-500-20.html?sendUserId=7".
        String requestPath = "/msg/1/private/historyList-"+endId+"-"+pageSize+".html?sendUserId="+sendUserId;

        try {
            return (ApiResponse<MessageListPrivateResult>)  apiClient.getJson(requestPath, null, type, headers);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","getMessagePrivateList error: "+e);
            return new ApiResponse<MessageListPrivateResult>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<JSONObject> setMessageRead(Map<String, ?> headers, String baseUrl, long userId, int type, String msgIds){
        Type responseType = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        // The message type becomes a path segment, e.g. type 2 gives "/msg/1/2/msgMarkRead.do".
        String requestPath = "/msg/1/"+type+"/msgMarkRead.do";
        try {
            // The trailing arguments alternate field name and value; msgIds is sent as one string
            // exactly as given, without being split or checked here.
            return (ApiResponse<JSONObject>)  apiClient.postTyped(headers, baseUrl, userId,  apiClient.buildUrl(requestPath),responseType,"msgIds", msgIds);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","setMessageRead error: "+e);
            return new ApiResponse<JSONObject>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<JSONObject> deleteSystemMessage(Map<String, ?> headers, String baseUrl, long userId, String msgIds){
        Type responseType = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        // Same form and call shape as deleteNormalMessage; only the path differs, system here and
        // biz there.
        String requestPath = "/msg/1/system/batchDelete.do";

        try {
            return (ApiResponse<JSONObject>)  apiClient.postTyped(headers, baseUrl, userId,  apiClient.buildUrl(requestPath),responseType,"msgIds", msgIds);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","deleteSystemMessage error: "+e);
            return new ApiResponse<JSONObject>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<JSONObject> deleteNormalMessage(Map<String, ?> headers, String baseUrl, long userId, String msgIds){
        Type responseType = new TypeToken<ApiResponse<JSONObject>>() {
        }.getType();
        String requestPath = "/msg/1/biz/batchDelete.do";

        try {
            return (ApiResponse<JSONObject>)  apiClient.postTyped(headers, baseUrl, userId,  apiClient.buildUrl(requestPath),responseType,"msgIds", msgIds);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","deleteNormalMessage error: "+e);
            return new ApiResponse<JSONObject>(502,"连接服务器失败");
        }
    }

    @Override
    public ApiResponse<MessagePrivateSendResponeEntity> sendMessagePrivate(Map<String, ?> headers, String baseUrl, long userId, String content, long receiveUserId){
        Type responseType = new TypeToken<ApiResponse<MessagePrivateSendResponeEntity>>() {
        }.getType();
        String requestPath = "/msg/1/private/sendPrivateMsg.do";

        try {
            // receiveUserId is turned into its decimal string so every field value passed is a
            // String; content is sent unchanged.
            return (ApiResponse<MessagePrivateSendResponeEntity>)  apiClient.postTyped(headers, baseUrl, userId,  apiClient.buildUrl(requestPath),responseType,"receiveUserId", String.valueOf(receiveUserId),"content",content);

        } catch (Exception e) {
            Log.e("MessgaeCenterApiImpl","sendMessagePrivateList error: "+e);
            return new ApiResponse<MessagePrivateSendResponeEntity>(502,"连接服务器失败");
        }
    }
}
