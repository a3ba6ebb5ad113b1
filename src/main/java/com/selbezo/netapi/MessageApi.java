/*
 * Declares the message-center calls: global counts, the notify, system, reply and private lists,
 * read marking, deletion and private sending. Every call takes a header map, and the list calls
 * page with lastId and pageSize. The write calls also take a baseUrl and userId and return a bare
 * JSONObject, except sendMessagePrivate, which returns its own entity.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.MessageCenterNotifyResult;
import com.selbezo.model.entity.MessageCenterPrivateResult;
import com.selbezo.model.entity.MessageCenterSystemReplyResult;
import com.selbezo.model.entity.MessageGlobalCounts;
import com.selbezo.model.entity.MessageListNotifyResult;
import com.selbezo.model.entity.MessageListPrivateResult;
import com.selbezo.model.entity.MessageListReplyResult;
import com.selbezo.model.entity.MessageListSystemResult;
import com.selbezo.model.entity.MessagePrivateSendResponeEntity;
import com.selbezo.netapi.response.ApiResponse;
import java.util.Map;
import org.json.JSONObject;

public interface MessageApi {

    /**
     * This variant takes a queryTime; getMessageGlobalInfoV2 takes only the headers.
     */
    ApiResponse<MessageGlobalCounts> getMessageGlobalInfo(Map<String, String> headers, long queryTime);

    ApiResponse<MessageGlobalCounts> getMessageGlobalInfoV2(Map<String, String> headers);

    ApiResponse<MessageCenterNotifyResult> getMessageNotify(Map<String, String> headers, long lastId, long pageSize);

    /**
     * getMessageSystemReply and getMessageReplyList add an int after pageSize, a type and a msgId
     * respectively.
     */
    ApiResponse<MessageCenterSystemReplyResult> getMessageSystemReply(Map<String, String> headers, long lastId, long pageSize,int type);

    ApiResponse<MessageCenterPrivateResult> getMessagePrivate(Map<String, String> headers, long lastId, long pageSize);

    ApiResponse<MessageListSystemResult> getMessageSystemList(Map<String, String> headers, long lastId, long pageSize);

    ApiResponse<MessageListReplyResult> getMessageReplyList(Map<String, String> headers, long lastId, long pageSize,int msgId);

    ApiResponse<MessageListNotifyResult> getMessageNotifyList(Map<String, String> headers, long lastId, long pageSize);

    ApiResponse<MessageListPrivateResult> getMessagePrivateList(Map<String, String> headers, long sendUserId);

    /**
     * History paging runs from endId rather than lastId and is scoped to one sendUserId, while
     * getMessagePrivateList takes the sendUserId with no paging at all.
     */
    ApiResponse<MessageListPrivateResult> getMessageHistoryPrivateList(Map<String, String> headers, long endId, long pageSize, long sendUserId);

    /**
     * msgIds is one String rather than a collection, and the same holds for both delete calls.
     */
    ApiResponse<JSONObject> setMessageRead(Map<String, ?> headers, String baseUrl, long userId, int type, String msgIds);

    ApiResponse<JSONObject> deleteSystemMessage(Map<String, ?> headers, String baseUrl, long userId, String msgIds);

    ApiResponse<JSONObject> deleteNormalMessage(Map<String, ?> headers, String baseUrl, long userId, String msgIds);

    ApiResponse<MessagePrivateSendResponeEntity> sendMessagePrivate(Map<String, ?> headers, String baseUrl, long userId, String content, long receiveUserId);

}
