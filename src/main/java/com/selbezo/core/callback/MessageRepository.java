/*
 * Declares the asynchronous message-centre requests. Most take a uid and page by a maxId or
 * markerId. The cookie-based calls take a cookies map instead: three of them deliver a bare
 * JSONObject, and sendPrivateMessage delivers its own entity.
 */
package com.selbezo.core.callback;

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

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.MessageApiRepository makes them.
 */
public interface MessageRepository {

    /**
     * markerId is an int here, but a long in fetchReplyMessages and fetchPrivateCenterMessages.
     */
    void fetchSystemReplies(long uid, long archiveId, int markerId, ApiCallback2<MessageCenterSystemReplyResult> callback);

    void fetchPagedPrivateMessages(long uid, long userId, long maxId, ApiCallback2<MessageListPrivateResult> callback);

    void fetchNotifyMessages(long uid, long maxId, ApiCallback2<MessageCenterNotifyResult> callback);

    void fetchPrivateMessages(long uid, ApiCallback2<MessageListPrivateResult> callback);

    /**
     * This takes no uid and wraps MessageGlobalCounts in ApiResponse, while
     * fetchGlobalCountsForUser delivers it bare.
     */
    void fetchGlobalCounts(ApiCallback2<ApiResponse<MessageGlobalCounts>> callback);

    /**
     * The readed int is the only difference from queryJsonSecondary's parameter list.
     */
    void queryJsonPaged(Map<String, ?> cookies, String message, long maxId, int readed, String addr, ApiCallback2<JSONObject> callback);

    void sendPrivateMessage(Map<String, ?> cookies, String content, long userId, String paramsStr, long anotherId, ApiCallback2<MessagePrivateSendResponeEntity> callback);

    void queryJson(Map<String, ?> cookies, String content, long userId, String paramsStr, ApiCallback2<JSONObject> callback);

    /**
     * Only this call takes a size alongside the uid and markerId.
     */
    void fetchReplyMessages(long uid, long markerId,int size, ApiCallback2<MessageListReplyResult> callback);

    void fetchPrivateCenterMessages(long uid, long markerId, ApiCallback2<MessageCenterPrivateResult> callback);

    void fetchGlobalCountsForUser(long uid, ApiCallback2<MessageGlobalCounts> callback);

    void queryJsonSecondary(Map<String, ?> cookies, String message, long maxId, String addr, ApiCallback2<JSONObject> callback);

    void fetchNotifyList(long uid, long maxId, ApiCallback2<MessageListNotifyResult> callback);

    /**
     * Like fetchNotifyList, this pages by maxId but delivers its own list result type.
     */
    void fetchSystemList(long uid, long maxId, ApiCallback2<MessageListSystemResult> callback);

}
