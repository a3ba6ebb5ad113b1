package com.selbezo.core.callback;

import com.selbezo.model.entity.McOnlineServerEntity;
import com.selbezo.model.entity.McOnlineServerEntityRespone;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.OnlineServerRepositoryImpl makes them.
 */
public interface OnlineServerRepository {

    void loadOnlineServers(ApiCallback2<McOnlineServerEntityRespone> callback);

    void loadOnlineServerDetail(String id, ApiCallback2<McOnlineServerEntity> callback);

    void loadRecentServers(ApiCallback2<McOnlineServerEntityRespone> callback);

    void fetchServerText(String id, ApiCallback2<String> callback);

    void loadFeaturedServers(ApiCallback2<McOnlineServerEntityRespone> callback);

}
