/*
 * Fetches configuration data through a RemoteApi backed by SystemApiImpl: domain config, app-type
 * config, version entries, help config, article sub-types and IP info. Each request runs in a
 * one-shot AsyncTask on a shared static executor from Engine. The background step skips the
 * network call if the callback is already cancelled, and the main-thread step re-checks before
 * delivering. Delivery differs per method: some pass the whole ApiResponse to onSuccess and others
 * unwrap getResult(). Only some turn a null response into a synthetic failure code instead of
 * staying silent.
 */
package com.selbezo.core.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.selbezo.base.Engine;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.VersionRepository;
import com.selbezo.model.entity.ArticalSubTypeItems;
import com.selbezo.model.entity.IpInfo;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.netapi.RemoteApi;
import com.selbezo.netapi.impl.SystemApiImpl;
import com.selbezo.netapi.response.ApiResponse;

import java.util.concurrent.ExecutorService;

public class VersionService implements VersionRepository {
    /**
     * This executor is static and resolved at class initialisation, so Engine.getInstance() must
     * be usable before the first VersionService is touched; all instances share it.
     */
    private static ExecutorService executor = Engine.getInstance().getExecutor();

    private Context context;

    /**
     * The field is typed as the RemoteApi interface while the constructor fills it with
     * SystemApiImpl, so every request below goes through RemoteApi methods.
     */
    private RemoteApi api;

    public VersionService(Context context) {
        this.context = context;
        this.api = new SystemApiImpl();
    }

    /**
     * Calls getDomainConfig and hands the whole ApiResponse to onSuccess without checking
     * isSuccess, so a server-side error code arrives as a success and the caller must inspect it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadVersionList(final ApiCallback2<ApiResponse<String>> callback) {
        AsyncTask<Void, Void, ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> doInBackground(Void... params) {
                // A null callback reads as not cancelled, so the request still runs and its result
                // is then dropped in onPostExecute.
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getDomainConfig();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<String> result) {
               boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                // A null response becomes onFailure(502, "请求失败", meaning request failed), so a
                // non-null, uncancelled callback always hears back from this method.
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onFailure(502, "请求失败");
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

    /**
     * Calls getConfig(appType) and passes only result.getResult() to onSuccess, so the caller
     * never sees the code or message of a successful response.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadArticleTypes(final String appType,final ApiCallback2<String> callback) {
        AsyncTask<Void, Void, ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getConfig(appType);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<String> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                // Unlike loadVersionList, a null response here triggers no callback at all, so a
                // caller waiting on this method cannot tell a lost response from a pending one.
                if (callback != null && result != null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result.getResult());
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

    /**
     * appType then versionCode are passed to getVersionConfig in that order, and the unwrapped
     * VersionItems goes to onSuccess.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadVersionByKey(final String appType,final String versionCode, final ApiCallback2<VersionItems> callback) {
        AsyncTask<Void, Void, ApiResponse<VersionItems>> task = new AsyncTask<Void, Void, ApiResponse<VersionItems>>() {
            @Override
            protected ApiResponse<VersionItems> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getVersionConfig(appType,versionCode);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<VersionItems> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result.getResult());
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
    
    
    /**
     * Calls getHelpConfig and, unlike loadVersionList, checks isSuccess before passing the whole
     * ApiResponse to onSuccess.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadArticleSubTypes(final ApiCallback2<ApiResponse<String>> callback) {
        AsyncTask<Void, Void, ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>() {
            @Override
            protected ApiResponse<String> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getHelpConfig();
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<String> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                // There are three outcomes: success delivers the wrapper, a non-success response
                // forwards its code and message, and a null response yields onFailure(502,
                // "请求失败").
                if (callback != null) {
                    if (result != null && result.isSuccess()) {
                        callback.onSuccess(result);
                    } else if (result != null) {
                        callback.onFailure(result.getCode(), result.getMsg());
                    } else {
                        callback.onFailure(502, "请求失败");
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
    
    /**
     * Calls getArticleSubTypes(appType) and delivers the unwrapped ArticalSubTypeItems; a null
     * response is dropped silently, as in loadArticleTypes.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadArticleSubTypesByKey(final String appType,final ApiCallback2<ArticalSubTypeItems> callback) {
        AsyncTask<Void, Void, ApiResponse<ArticalSubTypeItems>> task = new AsyncTask<Void, Void, ApiResponse<ArticalSubTypeItems>>() {
            @Override
            protected ApiResponse<ArticalSubTypeItems> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getArticleSubTypes(appType);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<ArticalSubTypeItems> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result.getResult());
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
    
    
    /**
     * versionCode comes first here and goes first to getVersionAttrs, the opposite of
     * loadVersionByKey's parameter order; because both are Strings, a swapped call still compiles
     * and only misbehaves at run time.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadVersionByIdKey(final String versionCode,final String appTypeId, final ApiCallback2<VersionItems> callback) {
        AsyncTask<Void, Void, ApiResponse<VersionItems>> task = new AsyncTask<Void, Void, ApiResponse<VersionItems>>() {
            @Override
            protected ApiResponse<VersionItems> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getVersionAttrs(versionCode, appTypeId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<VersionItems> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                // Success delivers the unwrapped VersionItems and a failure forwards the server's
                // code and message; a null response produces no callback.
                if (callback != null && result!=null) {
                    if (result.isSuccess()) {
                        callback.onSuccess(result.getResult());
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
    /**
     * Calls getIpInfo(ipKey) and delivers the whole ApiResponse on success rather than the bare
     * IpInfo.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void loadIpInfo(final String ipKey, final ApiCallback2<ApiResponse<IpInfo>> callback) {
        AsyncTask<Void, Void, ApiResponse<IpInfo>> task = new AsyncTask<Void, Void, ApiResponse<IpInfo>>() {
            @Override
            protected ApiResponse<IpInfo> doInBackground(Void... params) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (!cancel) {
                    return api.getIpInfo(ipKey);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResponse<IpInfo> result) {
                boolean cancel = callback == null ? false : callback.isCancelled();
                if (cancel) {
                    return;
                }
                if (callback != null ) {
                    if (result!=null) {
                        if (result.isSuccess()) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(result.getCode(), result.getMsg());
                        }
                    } else {
                        // A null response becomes onFailure(500, "服务器连接失败", meaning server
                        // connection failed); this is the only method here that uses 500 rather
                        // than 502 for that case.
                        callback.onFailure(500, "服务器连接失败");
                    }
                }
            }
        };
        // The same version split as above applies: before Honeycomb execute() is used, and
        // afterwards the task goes to the shared static executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }
}
