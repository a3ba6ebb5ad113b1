/*
 * Loads the VIP privilege list through VipApi and shows it in a four-column grid. onCreateView
 * builds the grid, its spacing decoration and an adapter that shares the items list.
 * onActivityCreated runs after that in the fragment lifecycle: it reads the IS_VIP argument and
 * starts the load only when the network is available. On success the reply is flattened into
 * items, the grid height is recomputed and the adapter is refreshed. The first non-blank
 * description URL is also published through the static VipPayNeedActivity.descUrl.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.vip.ApiUserVipInfo;
import com.selbezo.model.entity.vip.ApiVipInfo;
import com.selbezo.model.entity.vip.ApiVipItemInfo;
import com.selbezo.netapi.VipApi;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class VipPrivilegeFragment extends Fragment {
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private PrivilegeAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is only ever cleared and refilled, never
     * reassigned; the adapter sees changes after notifyDataSetChanged.
     */
    private List<ApiVipItemInfo> items = new ArrayList<>();
    /**
     * Chooses which list in the reply is read: the per-user VIP entries when true, the general VIP
     * entries when false.
     */
    private boolean isVip = false;

    /**
     * Stores the flag under "IS_VIP", which onActivityCreated reads back; a fragment built without
     * these arguments would fail there on a null Bundle.
     */
    public static VipPrivilegeFragment newInstance(boolean isVip) {
        Bundle args = new Bundle();
        VipPrivilegeFragment fragment = new VipPrivilegeFragment();
        args.putBoolean("IS_VIP", isVip);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When there is no network, shows the no_wifi toast and returns false so the caller can skip
     * the request.
     */
    private boolean checkNetwork() {
        if (NetToolUtil.isNetworkAvailable(getActivity())) {
            return true;
        } else {
            ToastUtil.showMessageRes(getActivity(), R.string.no_wifi);
            return false;
        }
    }

    // 根据数据量决定recycler的高度
    private void adjustRecyclerHeight() {
        int column = 4;
        // Ceiling division gives the row count: 9 items give (9+3)/4 = 3 rows, 8 items give 11/4 =
        // 2 rows.
        int line = (items.size() + column - 1) / column;
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        int screenWidth = DensityUtil.getScreenWidth(getActivity());
        // Subtracts 12dp on each outer side plus the decoration's 6dp left and right offsets for
        // each of the 4 columns.
        int paddingTotal = DensityUtil.dipToPx(getActivity(), 12) * 2 + DensityUtil.dipToPx(getActivity(), 6) * 2 * 4;
        // The cell width is first divided by the column count in integer arithmetic, then by 1.82,
        // and 7dp top and bottom spacing is added. Example at 1080px and 3x density: (1080 - 216)
        // / 4 = 216, 216 / 1.82 ≈ 118.7, plus 42 ≈ 160px.
        int height = (int) ((screenWidth - paddingTotal) / column / 1.82f + DensityUtil.dipToPx(getActivity(), 7) * 2);
        params.height = line * height;
        recyclerView.setLayoutParams(params);
    }

    protected void loadPrivileges() {
        final VipPrivilegeFragment fragment = this;
        VipApi.getVipPrivilegeListSituationOne(MyApplication.getInstance().getCookies(), new VipApi.VipApiListener() {
            @Override
            public boolean isCanceled() {
                // Reports the request as cancelled once the fragment is no longer attached to its
                // activity.
                return !fragment.isAdded();
            }

            @Override
            public void onError(int errorCode, String errorMsg, Object... extraData) {
                ToastUtil.showMessage(getActivity(), errorMsg);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(VipApi.VipApiResult result, Object[] extraData) {
                // Assumes the reply is always a GetVipPrivilegeListSituationOneResult; any other
                // type would throw ClassCastException here.
                handleResult((VipApi.GetVipPrivilegeListSituationOneResult) result, extraData);
            }

            public void handleResult(VipApi.GetVipPrivilegeListSituationOneResult result, Object... extraData) {
                progressBar.setVisibility(View.GONE);
                // A null result only hides the spinner; the previous items and layout stay as they
                // are.
                if (result != null) {
                    // Clearing first keeps a repeated load from duplicating entries.
                    items.clear();
                    String descUrl = null;
                    if (isVip) {
                        if (result.apiUserVipInfoList != null) {
                            for (ApiUserVipInfo apiUserVipInfo : result.apiUserVipInfoList) {
                                // Keeps taking permDescUrl while descUrl is still blank, so it
                                // ends up as the first non-blank URL among the non-null entries.
                                if (StringUtil.isBlank(descUrl) && apiUserVipInfo != null) {
                                    descUrl = apiUserVipInfo.permDescUrl;
                                }
                                if (apiUserVipInfo != null && apiUserVipInfo.apiVipItemInfoList != null) {
                                    for (ApiVipItemInfo apiVipItemInfo : apiUserVipInfo.apiVipItemInfoList) {
                                        // Only items flagged isShow == 1 are shown; null items are
                                        // skipped.
                                        if (apiVipItemInfo != null && apiVipItemInfo.isShow == 1) {
                                            items.add(apiVipItemInfo);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (result.apiVipInfoList != null) {
                            for (ApiVipInfo apiVipInfo : result.apiVipInfoList) {
                                if (StringUtil.isBlank(descUrl) && apiVipInfo != null) {
                                    descUrl = apiVipInfo.permDescUrl;
                                }
                                if (apiVipInfo != null && apiVipInfo.apiVipItemInfoList != null) {
                                    for (ApiVipItemInfo apiVipItemInfo : apiVipInfo.apiVipItemInfoList) {
                                        if (apiVipItemInfo != null && apiVipItemInfo.isShow == 1) {
                                            items.add(apiVipItemInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A placeholder with only a name is appended after the real items, so any
                    // non-null reply yields at least one cell.
                    ApiVipItemInfo more = new ApiVipItemInfo();
                    more.name = "敬请期待";
                    items.add(more);
                    // Runs after the placeholder is added, so the row count includes it.
                    adjustRecyclerHeight();
                    // Static field shared with VipPayNeedActivity; it becomes null when no entry
                    // has a non-blank URL.
                    VipPayNeedActivity.descUrl = descUrl;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isVip = getArguments().getBoolean("IS_VIP");
        if (checkNetwork()) {
            loadPrivileges();
        } else {
            // Without a network the spinner is hidden and the grid stays empty; nothing retries
            // the load.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vip_privilege, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_privileges);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        final VipPrivilegeFragment fragment = this;
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // These 6dp horizontal and 7dp vertical offsets are the values
                // adjustRecyclerHeight assumes, so changing one means changing the other.
                outRect.set(DensityUtil.dipToPx(fragment.getActivity(), 6), DensityUtil.dipToPx(fragment.getActivity(), 7),
                        DensityUtil.dipToPx(fragment.getActivity(), 6), DensityUtil.dipToPx(fragment.getActivity(), 7));
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        // The item layout depends on the host activity: the paid-state activity gets one layout,
        // every other host gets the no-pay layout.
        int layoutId = getActivity() instanceof VipStateHasPayActivity
                ? R.layout.inflate_vip_main_page_list_item : R.layout.inflate_vip_main_page_no_pay_list_item;
        adapter = new PrivilegeAdapter(getActivity(), items, layoutId);
        recyclerView.setAdapter(adapter);
        return rootView;
    }
}
