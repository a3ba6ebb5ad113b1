/*
 * Builds request paths for headline articles, projects and resource recommendations and fetches
 * them as JSON through the shared HttpEngine client. Two methods assemble fixed .html paths from
 * numeric ids. The four template methods take a URL template, strip its absolute prefix and fill
 * placeholder tokens before the GET. Exceptions are caught and, like a blank template, end in an
 * ApiResponse with code 502 and a fixed message.
 */
package com.selbezo.netapi.impl;

import com.google.gson.reflect.TypeToken;
import com.selbezo.model.entity.HeadlineItemsListEntity;
import com.selbezo.model.entity.HeadlineProjectDetailResult;
import com.selbezo.model.entity.HeadlineProjectResult;
import com.selbezo.model.entity.McResourceRecommendResult;
import com.selbezo.model.enums.McResourceDeviceTypeEnums;
import com.selbezo.netapi.HeadlineApi;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.StringUtil;

import java.lang.reflect.Type;
import java.net.URLEncoder;

/**
 * 头条 API 实现。
 */
public class HeadlineApiImpl implements HeadlineApi {

    private HttpEngine client = HttpEngine.getInstance();

    @Override
    public ApiResponse<HeadlineProjectDetailResult> getHeadlineProjectDetail(int projectId, int id) {
        try {
            Type type = new TypeToken<ApiResponse<HeadlineProjectDetailResult>>() {}.getType();
            // Path segments are id, projectId and a fixed 20; id 5 and projectId 12 give
            // /articleGroup/detail-5-12-20.html.
            StringBuffer url = new StringBuffer("/articleGroup/detail");
            url.append("-").append(id).append("-")
               .append(projectId).append("-")
               .append(20).append(".html");
            return client.getJson(url.toString(), null, type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<HeadlineProjectDetailResult>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<HeadlineItemsListEntity> searchHeadlineItems(int projectId, int num, int id, String keyword) {
        try {
            Type type = new TypeToken<ApiResponse<HeadlineItemsListEntity>>() {}.getType();
            StringBuffer url = new StringBuffer("/article/search");
            // Segment order is projectId, num, id, and only the keyword is URL-encoded as UTF-8,
            // so projectId 3, num 2, id 7 and keyword "a b" give
            // /article/search-3-2-7.html?searchKey=a+b. A null keyword throws inside encode and
            // falls to the 502 response.
            url.append("-").append(projectId).append("-")
               .append(num).append("-")
               .append(id).append(".html")
               .append("?searchKey=")
               .append(URLEncoder.encode(keyword, "UTF-8"));
            return client.getJson(url.toString(), null, type);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse<HeadlineItemsListEntity>(502,
                    "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
        }
    }

    @Override
    public ApiResponse<HeadlineItemsListEntity> getHeadlineItemsByUrl(int pageNum, int id, String urlTemplate,
            int pageSize) {
        try {
            Type type = new TypeToken<ApiResponse<HeadlineItemsListEntity>>() {}.getType();
            // A blank template skips the request and falls through to the 502 response after the
            // try.
            if (!StringUtil.isBlank(urlTemplate)) {
                String relativeUrl = urlTemplate.replaceFirst("^http://[^/]+/api/m/mc/v\\d+", "")
                        .replace("{deviceType}", McResourceDeviceTypeEnums.android.getCode() + "")
                        .replace("{attributeId}", "")
                        .replace("{order}", "")
                        .replace("{pageNum}", pageNum + "")
                        .replace("{pageSize}", pageSize + "");
                return client.getJson(relativeUrl, null, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApiResponse<HeadlineItemsListEntity>(502,
                "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
    }

    @Override
    public ApiResponse<HeadlineProjectResult> getHeadlineProjectsByUrl(int pageNum, String urlTemplate) {
        try {
            Type type = new TypeToken<ApiResponse<HeadlineProjectResult>>() {}.getType();
            if (!StringUtil.isBlank(urlTemplate)) {
                // Here pageSize is fixed at 20 rather than taken from the caller.
                String relativeUrl = urlTemplate.replaceFirst("^http://[^/]+/api/m/mc/v\\d+", "")
                        .replace("{deviceType}", McResourceDeviceTypeEnums.android.getCode() + "")
                        .replace("{pageNum}", pageNum + "")
                        .replace("{pageSize}", "20");
                return client.getJson(relativeUrl, null, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApiResponse<HeadlineProjectResult>(502,
                "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
    }

    @Override
    public ApiResponse<HeadlineItemsListEntity> getHeadlineItemsByCategory(int pageNum, String urlTemplate,
            String categoryId) {
        Type type = new TypeToken<ApiResponse<HeadlineItemsListEntity>>() {}.getType();
        try {
            if (!StringUtil.isBlank(urlTemplate)) {
                // The literal 67 is replaced first, at every place it appears in the stripped path
                // and before pageNum is filled in, so a page number containing 67 is left as is.
                String relativeUrl = urlTemplate.replaceFirst("^http://[^/]+/api/m/mc/v\\d+", "")
                        .replace("67", categoryId)
                        .replace("{deviceType}", McResourceDeviceTypeEnums.android.getCode() + "")
                        .replace("{pageNum}", pageNum + "")
                        .replace("{pageSize}", "20");
                return client.getJson(relativeUrl, null, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApiResponse<HeadlineItemsListEntity>(502,
                "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
    }

    @Override
    public ApiResponse<McResourceRecommendResult> getMcResourceRecommend(String urlTemplate) {
        Type type = new TypeToken<ApiResponse<McResourceRecommendResult>>() {}.getType();
        try {
            if (!StringUtil.isBlank(urlTemplate)) {
                // Unlike the other template methods, only paging is filled in, with page 1 and
                // size 20, so a {deviceType} token would remain in the path.
                String relativeUrl = urlTemplate.replaceFirst("^http://[^/]+/api/m/mc/v\\d+", "")
                        .replace("{pageNum}", "1")
                        .replace("{pageSize}", "20");
                return client.getJson(relativeUrl, null, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApiResponse<McResourceRecommendResult>(502,
                "\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25");
    }
}
