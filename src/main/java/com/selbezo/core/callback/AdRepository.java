package com.selbezo.core.callback;

import com.selbezo.model.result.AdResult;
import com.selbezo.model.result.AppWallRelust;

/**
 * Requests to the server, run off the main thread and answered on it through the callback;
 * com.selbezo.core.remote.AdService makes them.
 */
public interface AdRepository {

    void loadAppWall(int osType, int position,int number, ApiCallback<AppWallRelust> callback);

    void loadAd(int number,int osType,ApiCallback<AdResult> callback);

    void loadAdById(int osType,ApiCallback<AdResult> callback);

    void loadAdByKey(int page,int number,ApiCallback<AdResult> callback);

    void loadAdByType(int osType, int number, ApiCallback<AdResult> callback);

}
