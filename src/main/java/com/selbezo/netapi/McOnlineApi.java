/*
 * Declares the online-server list and detail calls, a fetch by url typed ApiResponse<String>, and
 * tag and game lists returned without an ApiResponse wrapper.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.McOnlineServerEntity;
import com.selbezo.model.entity.McOnlineServerEntityRespone;
import com.selbezo.netapi.response.ApiResponse;

public interface McOnlineApi {

    ApiResponse<McOnlineServerEntityRespone> getOnlineServerList();

    ApiResponse<McOnlineServerEntity> getOnlineServer(String serverId);

    McOnlineServerEntityRespone getTagList();

    ApiResponse<String> fetchRawResponse(String url);

    McOnlineServerEntityRespone getGameList();

}
