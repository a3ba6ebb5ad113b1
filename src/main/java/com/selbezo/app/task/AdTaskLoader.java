/*
 * Requests one ad for the configured place from the ad API and turns the first returned AdInfo
 * into a list entity, an ad view or a callback object. Each public method forwards to one of four
 * request methods. Each request builds an ApiCallback whose onSuccess drops the result if the
 * fragment is no longer added and ignores empty results. Its isCanceled ties the request to the
 * fragment's lifecycle, or for banners to the activity. After a headline, post or resource ad is
 * placed, a user statistic carrying the ad's id is reported, but only when a fragment was given.
 * The banner request reports it through the context instead.
 */
package com.selbezo.app.task;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.callback.ApiCallback;
import com.selbezo.model.entity.AdInfo;
import com.selbezo.model.entity.HeadlineAdEntity;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.entity.community.Post;
import com.selbezo.model.entity.community.PostAd;
import com.selbezo.model.result.AdResult;
import com.selbezo.netapi.response.ApiResponse;

import java.util.List;

public class AdTaskLoader {
    /**
     * Receives the entity built from the first returned ad, a HeadlineAdEntity or a
     * ResourceAdDetailEntity, depending on the request.
     */
    public interface AdCallback {
        void onAdReady(Object adData);
    }

    /**
     * Sent with every request; the no-argument constructor leaves it at 0.
     */
    private int placeId = 0;

    public AdTaskLoader() {
    }

    public AdTaskLoader(int placeId) {
        this.placeId = placeId;
    }

    /** 头条列表中插入广告 */
    private void loadHeadlineAd(final BaseLoadingFragment fragment, final int isPlugin, final BaseAdapter adapter,
            final List<HeadlineEntity> datalist, final int index, final AdCallback callback) {
        // Request failures are ignored, so no entity is added and no callback is made.
        ApiClient.getAdApi().requestAd(isPlugin, placeId, new ApiCallback<AdResult>() {

            @Override
            public void onFailure(int code, String msg) {
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (fragment != null && !fragment.isAdded()) {
                    return;
                }
                // Only the first ad in the result is used; any further items are ignored.
                if (response != null && response.getResult() != null && response.getResult().getData() != null
                        && response.getResult().getData().size() > 0) {
                    HeadlineAdEntity headlineObj = new HeadlineAdEntity();
                    AdInfo info = response.getResult().getData().get(0);
                    headlineObj.imgUrl = info.getImgUrl();
                    headlineObj.linkUrl = info.getOrgUrl();
                    headlineObj.adCode = info.getId();
                    
                    headlineObj.setTitle(info.title);
                    headlineObj.brief = info.brief;
                    headlineObj.position = info.position;
                    headlineObj.showType= info.showType;
                    // Insertion happens only when both the adapter and the list are given; the
                    // callback-only overload passes null for both, so it only calls back.
                    if (adapter != null && datalist != null) {
                        // A negative index means append. It is skipped when the last item is
                        // already a headline ad, so repeated loads do not stack ads; for example,
                        // with [news, ad], nothing is added.
                        if (index < 0) {
                            if (datalist.size() > 0 && datalist.get(datalist.size() - 1) instanceof HeadlineAdEntity) {
                                return;
                            }
                            datalist.add(headlineObj);
                        } else {
                            // get(index) runs before add, so index must be below the list size. It
                            // is skipped when that slot already holds an ad.
                            if (datalist.get(index) instanceof HeadlineAdEntity) {
                                return;
                            }
                            datalist.add(index, headlineObj);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    if (callback != null) {
                        callback.onAdReady(headlineObj);
                    }

                    if (fragment != null) {
                        GameUtils
                                .reportUserStat(fragment.getActivity(), 1, headlineObj.adCode, 300, 1, null);
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                // A null fragment counts as canceled here, unlike in the banner request.
                return fragment == null || !fragment.isAdded();
            }
        });
    }

    /** banner广告 */
    private void loadBannerAd(final BaseLoadingFragment fragment, final Context context, final int isPlugin, final ViewGroup layout,
            final int layoutWidth, final int topMargin, final int bottomMargin, final int leftMargin, final int rightMargin,
            final float ratio, final AdCallback callback) {
        ApiClient.getAdApi().requestAd(isPlugin, placeId, new ApiCallback<AdResult>() {

            @Override
            public void onFailure(int code, String msg) {
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (fragment != null && !fragment.isAdded()) {
                    return;
                }
                if (response != null && response.getResult() != null && response.getResult().getData() != null
                        && response.getResult().getData().size() > 0) {
                    // Builds an ad view in the given layout from the link, width, margins and ad
                    // id, then loads the image at the given aspect ratio. Without a layout this
                    // step is skipped.
                    if (layout != null) {
                        AdViewFactory
                                .createAdView(context, layout, response.getResult().getData().get(0).getOrgUrl(), layoutWidth,
                                        topMargin, bottomMargin, leftMargin, rightMargin, response.getResult().getData()
                                                .get(0).getId())
                                .loadAd(context, response.getResult().getData().get(0).getImgUrl(), ratio);
                    }
                    // The callback gets its own entity, built from the same first ad, independent
                    // of whether a view was created.
                    if (callback != null) {
                        AdInfo info = response.getResult().getData().get(0);
                        ResourceAdDetailEntity adObj = new ResourceAdDetailEntity();
                        adObj.setTitle(info.title);
                        adObj.brief = info.brief;
                        adObj.showType = info.showType;
                        adObj.position = info.position;
                        adObj.imgUrl = info.getImgUrl();
                        adObj.linkUrl = info.getOrgUrl();
                        adObj.adCode = info.getId();
                        callback.onAdReady(adObj);
                    }
                    // This statistic uses the context, so it is reported even when no fragment was
                    // given.
                    GameUtils.reportUserStat(context, 1, response.getResult().getData().get(0).getId(), 300, 1,
                            null);
                }
            }

            @Override
            public boolean isCanceled() {
                // A fragment decides cancellation when present. Otherwise an Activity context
                // cancels once it is finishing, and any other context is not canceled.
                if (fragment != null) {
                    return !fragment.isAdded();
                } else if (context instanceof Activity) {
                    return ((Activity) context).isFinishing();
                }
                return false;
            }
        });
    }

    /** 帖子列表中插入广告 */
    public void loadPostAd(final BaseLoadingFragment fragment, final int isPlugin, final BaseAdapter adapter,
            final List<Post> datalist, final int index) {
        // Unlike headline insertion, there is no check for an existing ad, and datalist and
        // adapter are used without null checks, so both must be given.
        ApiClient.getAdApi().requestAd(isPlugin, placeId, new ApiCallback<AdResult>() {

            @Override
            public void onFailure(int code, String msg) {
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (fragment != null && !fragment.isAdded()) {
                    return;
                }
                if (response != null && response.getResult() != null && response.getResult().getData() != null
                        && response.getResult().getData().size() > 0) {
                    PostAd adObj = new PostAd();
                    adObj.imgUrl = response.getResult().getData().get(0).getImgUrl();
                    adObj.linkUrl = response.getResult().getData().get(0).getOrgUrl();
                    adObj.adCode = response.getResult().getData().get(0).getId();
                    // A negative index appends; any other index inserts at that position.
                    if (index < 0) {
                        datalist.add(adObj);
                    } else {
                        datalist.add(index, adObj);
                    }
                    adapter.notifyDataSetChanged();
                    
                    if (fragment != null) {
                        GameUtils.reportUserStat(fragment.getActivity(), 1, adObj.adCode, 300, 1, null);
                    }
                    
                }
            }

            @Override
            public boolean isCanceled() {
                return fragment == null || !fragment.isAdded();
            }
        });
    }

    /**
     * When a callback is given it receives the ad and the list is left unchanged. Without one, the
     * ad is appended and the adapter refreshed, so datalist and adapter are then required.
     */
    public void loadResourceAd(final BaseLoadingFragment fragment, final int isPlugin, final BaseExpandableListAdapter adapter,
            final List<ResourceDetailEntity> datalist, final AdCallback callback) {
        ApiClient.getAdApi().requestAd(isPlugin, placeId, new ApiCallback<AdResult>() {

            @Override
            public void onFailure(int code, String msg) {
            }

            @Override
            public void onSuccess(ApiResponse<AdResult> response) {
                if (fragment != null && !fragment.isAdded()) {
                    return;
                }
                if (response != null && response.getResult() != null && response.getResult().getData() != null
                        && response.getResult().getData().size() > 0) {
                    AdInfo info = response.getResult().getData().get(0);
                    // A null first item ends the request with no callback and no statistic.
                    if (info == null) {
                        return;
                    }
                    ResourceAdDetailEntity adObj = new ResourceAdDetailEntity();
                    adObj.setTitle(info.title);
                    adObj.brief = info.brief;
                    adObj.showType = info.showType;
                    adObj.position = info.position;
                    adObj.imgUrl = info.getImgUrl();
                    adObj.linkUrl = info.getOrgUrl();
                    adObj.adCode = info.getId();

                    if (callback != null) {
                        callback.onAdReady(adObj);
                    } else {
                        datalist.add(adObj);
                        adapter.notifyDataSetChanged();
                    }
                    
                    if (fragment != null) {
                        GameUtils.reportUserStat(fragment.getActivity(), 1, adObj.adCode, 300, 1, null);
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return fragment == null || !fragment.isAdded();
            }
        });

    }

    public void loadHeadlineAd(BaseLoadingFragment fragment, int isPlugin, final AdCallback callback) {
        // The index 0 has no effect, because the list and adapter are null, so this only delivers
        // the entity to the callback.
        loadHeadlineAd(fragment, isPlugin, null, null, 0, callback);
    }

    public void loadBannerAd(BaseLoadingFragment fragment, Context context, int isPlugin, ViewGroup layout, int layoutWidth,
            int topMargin, int bottomMargin, int leftMargin, int rightMargin, float ratio) {
        // Shows the banner in the layout without a callback object.
        loadBannerAd(fragment, context, isPlugin, layout, layoutWidth, topMargin, bottomMargin, leftMargin, rightMargin, ratio,
                null);
    }

    public void loadBannerAd(BaseLoadingFragment fragment, Context context, int isPlugin, final AdCallback callback) {
        // With a null layout no view is built, so the zero width, margins and ratio are never
        // used; only the callback fires.
        loadBannerAd(fragment, context, isPlugin, null, 0, 0, 0, 0, 0, 0, callback);
    }

    public void loadHeadlineAdAt(BaseLoadingFragment fragment, int isPlugin, final BaseAdapter adapter,
            final List<HeadlineEntity> datalist, final int index) {
        // Inserts a headline ad at index, or appends it for a negative index, with no callback.
        loadHeadlineAd(fragment, isPlugin, adapter, datalist, index, null);
    }

}
