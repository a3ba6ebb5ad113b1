/*
 * Runs each advertising request off the main thread and reports the outcome to an ApiCallback on
 * the main thread. Every load method builds a one-shot AsyncTask whose background step calls the
 * matching AdApiImpl method and whose completion step routes the ApiResponse to onSuccess or
 * onFailure. All instances share one static executor taken from Engine, and each instance holds
 * its own AdApiImpl. The callback's isCancelled flag is read twice, before the network call and
 * again before delivery, so cancelling at either point suppresses the result.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.AdRepository;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.model.result.AdResult;
import com.selbezo.model.result.AppWallRelust;
import com.selbezo.netapi.impl.AdApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.concurrent.ExecutorService;

/**
 * model to request the data
 */
public class AdService implements AdRepository {

    /**
     * Being static, the executor is fetched once when the class is initialised and is shared by
     * every AdService, so Engine.getInstance() must already work when this class is first used.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    private Context context;

    private AdApiImpl api;

    /**
     * Each service builds its own AdApiImpl, and no request is sent until a load method is called.
     */
    public AdService(Context context) {
        this.context = context;
        this.api = new AdApiImpl();
    }

    /**
     * On success the whole ApiResponse goes to onSuccess, still wrapped; on failure the server's
     * code and message are forwarded unchanged.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadAppWall(final int osType, final int position,final int number,
            final ApiCallback<AppWallRelust> callback) {
        AsyncTask<Void, Void, ApiResponse<AppWallRelust>> task = new AsyncTask<Void, Void, ApiResponse<AppWallRelust>>() {
            @Override
            protected ApiResponse<AppWallRelust> doInBackground(Void... params) {
                // A null callback counts as not cancelled, so the request is still sent even
                // though no one will be told the result.
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getAppWallList(osType,position,number);
                }
                // Returning null on the cancelled path is safe here because onPostExecute ignores
                // null results.
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<AppWallRelust> result) {
                // Cancellation is checked again on the main thread because the caller may cancel
                // while the request is in flight; a late cancel discards a result that was already
                // fetched.
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                // A null response produces neither onSuccess nor onFailure, so the caller gets no
                // signal at all in that case.
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        // executeOnExecutor exists only from Honeycomb on, so older devices fall back to
        // execute(). Newer devices route the task to the shared executor instead of the default
        // serial one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }
    @SuppressWarnings("unchecked")
    @Override
    public void loadAd(final int number,final int osType,final ApiCallback<AdResult> callback) {
        AsyncTask<Void, Void, ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getRandomAdInfo(number,osType);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<AdResult> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }
    @SuppressWarnings("unchecked")
    @Override
    public void loadAdById(final int osType,final ApiCallback<AdResult> callback) {
        AsyncTask<Void, Void, ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getCommunityAdInfo(osType);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<AdResult> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }
    @SuppressWarnings("unchecked")
    @Override
    public void loadAdByKey(final int page,final int number,final ApiCallback<AdResult> callback) { 
        AsyncTask<Void, Void, ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getRandomAdPage(page,number);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<AdResult> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }
    @SuppressWarnings("unchecked")
    @Override
    public void loadAdByType(final int osType, final int number, final ApiCallback<AdResult> callback) {
        AsyncTask<Void, Void, ApiResponse<AdResult>> task = new AsyncTask<Void, Void, ApiResponse<AdResult>>() {
            @Override
            protected ApiResponse<AdResult> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getRandomAdNew(osType,number);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<AdResult> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(result.getCode(), result.getMsg());
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The same version split as above applies, so every ad request on Honeycomb and later
            // shares the one static executor.
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }
}
