/*
 * Declares config, version, help, article subtype and IP lookups; three of them return the body
 * typed ApiResponse<String> for the caller to parse.
 */
package com.selbezo.netapi;

import com.selbezo.model.entity.ArticalSubTypeItems;
import com.selbezo.model.entity.IpInfo;
import com.selbezo.model.entity.VersionItems;
import com.selbezo.netapi.response.ApiResponse;

public interface RemoteApi {

    /** Path patterns that HttpEngine.buildUrl sends to the core host; none are configured. */
    String[] hostPatterns = {};

    ApiResponse<String> getDomainConfig();

    /**
     * Takes the url from the caller rather than a fixed path.
     */
    ApiResponse<String> getConfig(String url);

    /**
     * getVersionConfig and getVersionAttrs take the same version and versionCode strings but are
     * separate calls.
     */
    ApiResponse<VersionItems> getVersionConfig(String version, String versionCode);

    ApiResponse<String> getHelpConfig();

    ApiResponse<ArticalSubTypeItems> getArticleSubTypes(String articleTypeKey);

    ApiResponse<VersionItems> getVersionAttrs(String version, String versionCode);

    ApiResponse<IpInfo> getIpInfo(String ip);

}
