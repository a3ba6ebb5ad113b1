/*
 * Shows a paged list of users of one type and hands the rows to UserStarAdapter. onActivityCreated
 * sets context, wires the views and loads page 1; onResume then resets pageNo to 1 and loads
 * again. Each successful reply restores pageNo to the page it asked for, then applyResult clears
 * users on page 1, appends the items and advances pageNo while more pages remain. onLoadMore from
 * the list requests the next page only when hasMore is set; otherwise it toasts, unless the
 * throttle holds it back. With no network, the list is hidden and a retry panel is shown instead.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.Page;
import com.selbezo.model.entity.UserItem;
import com.selbezo.model.entity.UserResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserStarFragment extends BaseLoadingFragment implements LoadMoreListview.OnLoadMoreListener{

    /**
     * This is the next page to request. It starts at 1, is set back to a reply's own page and
     * advanced by applyResult.
     * onResume sets it back to 1, which makes the next result clear the list.
     */
    int pageNo = 1;

    /**
     * The hosting activity, set in onActivityCreated; loadData, the adapter and ViewHolder all
     * read it.
     */
    Context context;

    /**
     * Read by UserStarAdapter by position; cleared when a page-1 result arrives and appended to
     * for later pages.
     */
    List<UserItem> users = new ArrayList<UserItem>();

    LoadMoreListview listView;

    private ImageView loadingImage;

    private View loadingView;

    private LinearLayout noNetLayout;

    private TextView noNetDesc;

    /**
     * Created in onActivityCreated and used only to hold back repeated end-of-list toasts.
     */
    ClickThrottle pageLoader;

    /**
     * Stays false until a reply carries page info, so onLoadMore sends no request before the first
     * result; a reply without page info leaves it as it was.
     */
    boolean hasMore = false;

    /**
     * Passed as the first argument of loadUserList; 1 unless the one-argument constructor sets it.
     */
    private int type = 1;

    /**
     * Created during field initialization, before context exists, and attached to the list only in
     * initViews.
     */
    private BaseAdapter adapter = new UserStarAdapter(this);

    public UserStarFragment() {

    }

    public UserStarFragment(int type) {
        this.type = type;
    }

    private void initViews() {
        // getView() is non-null here because this runs from onActivityCreated, after onCreateView
        // has returned the layout.
        listView = (LoadMoreListview) getView().findViewById(R.id.list);
        listView.setOnLoadMoreListener(this);
        listView.setAdapter(adapter);
        noNetLayout = (LinearLayout) getView().findViewById(R.id.connect);
        noNetDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button reloads whatever page pageNo currently names.
                loadData();
            }
        });
    }


    private void applyResult(UserResult userResult) {
        // A null result changes nothing, not even the adapter.
        if (userResult == null) {
            return;
        }
        // Example: with pageCount 3 and pageIndex 1, hasMore becomes true and pageNo goes from 1
        // to 2; with pageIndex 3, hasMore becomes false and pageNo stays put.
        if (pageNo == 1) {
            users.clear();
        }
        Page page = userResult.page;
        if (page != null) {
            if (page.getPageCount() > page.getPageIndex()) {
                hasMore = true;
                pageNo++;
            } else {
                hasMore = false;
            }
        }
        List<UserItem> items = userResult.items;
        // An empty or null item list adds nothing, but the adapter is still notified, so a cleared
        // page 1 shows as empty.
        if (items != null && items.size() > 0) {
            users.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadData() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            noNetLayout.setVisibility(View.GONE);
            // The full-screen loading view is used only for page 1; later pages rely on the list's
            // own loading state, which finishLoading ends.
            if (pageNo == 1) {
                showLoading();
            }
            final UserStarFragment fragment = this;
            // Captured because onResume may reset pageNo while this request is in flight.
            final int requestPage = pageNo;
            ApiClient.getInstance().loadUserList(type, "", pageNo, new ApiCallback2<ApiResponse<UserResult>>() {
                @Override
                public void onError(int errorCode, String errMsg) {
                    if (!isAdded()) {
                        return;
                    }
                    // Both callbacks end the loading and list states before anything else, so
                    // neither a failure nor a refusal leaves a spinner running.
                    hideLoading();
                    listView.finishLoading();
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(ApiResponse<UserResult> resp) {
                    if (!isAdded()) {
                        return;
                    }
                    hideLoading();
                    listView.finishLoading();
                    if (resp.isSuccess()) {
                        // A successful reply with no result ends loading but leaves the list and
                        // pageNo unchanged.
                        if (resp.getResult() == null) {
                            return;
                        }
                        pageNo = requestPage; // the page this reply answers: two page-1 loads overlap at start
                        applyResult(resp.getResult());
                    } else {
                        Toast toast;
                        // A blank server message falls back to a fixed text.
                        if (!StringUtil.isBlank(resp.getMsg())) {
                            toast = Toast.makeText(context, resp.getMsg(), Toast.LENGTH_SHORT);
                        } else {
                            toast = Toast.makeText(context, "数据请求失败", Toast.LENGTH_SHORT);
                        }
                        toast.show();
                    }
                }

                @Override
                public boolean isCanceled() {
                    return !fragment.isAdded();
                }
            });
        } else {
            // Without a network the list is hidden and the retry panel is shown; the loading view
            // is not touched.
            listView.setVisibility(View.GONE);
            noNetLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (noNetDesc != null) {
                noNetDesc.setText(getResources().getString(R.string.no_wifi_map));
            }
        }
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            if (hasMore) {
                loadData();
            } else {
                // The list's loading state is ended even though no request is made.
                listView.finishLoading();
                // skip the toast while repeated triggers are throttled
                if (pageLoader.isThrottled()) {
                    return;
                } else {
                    Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            listView.finishLoading();
            Toast.makeText(context, getResources().getString(R.string.connect_net), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void showLoading() {
        // The loading views are looked up on first use and cached.
        if (loadingView == null) {
            loadingView = getView().findViewById(R.id.loading);
            loadingImage = (ImageView) getView().findViewById(R.id.img);
        }
        // If the layout has no loading view, nothing is shown and the list stays visible.
        if (loadingView != null) {
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
            rotateAnim.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(rotateAnim);
        }
    }

    @Override
    public void hideLoading() {
        // The list is made visible even if showLoading never ran.
        listView.setVisibility(View.VISIBLE);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        pageLoader = new ClickThrottle();
        initViews();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_star_activity_layout, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after onActivityCreated on first show as well, and on every return, so the
        // list is fetched again from page 1 each time.
        pageNo = 1;
        loadData();
    }

    /**
     * An inner class so startLoading can reach the fragment's context; any view field may be null
     * if the row layout lacks its id, which startLoading and stopLoading check.
     */
    class ViewHolder {
        ImageView avatar;
        ImageView authIcon;
        TextView nameText;
        TextView signatureText;
        View actionView;
        View relationView;
        ImageView attendIcon;
        TextView attendText;
        ImageView loadingIcon;
        TextView selfText;
        /**
         * Set by startLoading only when a loading icon exists; cleared by stopLoading.
         */
        boolean loading;

        public ViewHolder(ImageView avatar,ImageView authIcon,
                  TextView nameText, TextView signatureText,
                  View actionView, View relationView,
                  ImageView attendIcon, TextView attendText,
                  ImageView icon,TextView selfText) {
            this.avatar = avatar;
            this.authIcon = authIcon;
            this.nameText = nameText;
            this.signatureText = signatureText;
            this.actionView = actionView;
            this.relationView = relationView;
            this.attendIcon = attendIcon;
            this.attendText = attendText;
            this.loadingIcon = icon;
            this.selfText = selfText;
        }

        /**
         * Swaps the action control for a spinning loading icon on this row.
         */
        public void startLoading() {
            if(actionView!=null){
                actionView.setVisibility(View.GONE);
            }
            if(loadingIcon!=null){
                loadingIcon.setVisibility(View.VISIBLE);
                Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.round_loading);
                rotateAnim.setInterpolator(new LinearInterpolator());
                loadingIcon.startAnimation(rotateAnim);
                loading = true;
            }
        }

        /**
         * Reverses startLoading: the action control shows again, and the icon is hidden with its
         * animation cleared.
         */
        public void stopLoading(){
            if(actionView!=null){
                actionView.setVisibility(View.VISIBLE);
            }
            if(loadingIcon!=null){
                loadingIcon.setVisibility(View.GONE);
                loadingIcon.clearAnimation();
            }
            loading=false;
        }

    }
}
