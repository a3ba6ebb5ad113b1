/*
 * Base fragment for a horizontal preview row of the user's VIP cards, reloaded from VipApi each
 * time the fragment resumes. onCreateView inflates the shared layout and then calls the hooks
 * initTitle, initRecycler and adjustLayout in that order, so recyclerView exists before
 * initRecycler runs and the adapter exists before setAdapter. A successful load puts the full
 * result into cards and at most the first seven items into visibleCards, which is the list the
 * default adapter shows. Both lists are cleared and refilled in place, so adapters keep their
 * references, and the tips layout is shown or hidden after each load depending on whether cards is
 * empty.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.mycontribute.ContributeUtil;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.model.entity.vip.ApiVipCardListItem;
import com.selbezo.netapi.VipApi;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseVipCardFragment extends Fragment {
    /**
     * Preview subset behind the default PropListAdapter; it is private, so a subclass that builds
     * its own adapter can only bind to cards.
     */
    private List<ApiVipCardListItem> visibleCards = new ArrayList<>();
    /**
     * Full list from the last successful load; used for the empty check and handed to the
     * all-cards screen by subclasses.
     */
    protected List<ApiVipCardListItem> cards = new ArrayList<>();
    protected View tipsLayout;
    protected RecyclerView recyclerView;
    protected BaseCardListAdapter adapter;

    /**
     * Card type sent to VipApi.getCardList on every resume.
     */
    protected abstract int getCardType();

    protected abstract void initTitle(View root);

    protected abstract void adjustLayout();

    /**
     * Called from the all_prop click to open the complete list.
     */
    protected abstract void showAllCards();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vip_my_prop, container, false);
        initTitle(root);
        root.findViewById(R.id.all_prop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllCards();
            }
        });
        tipsLayout = root.findViewById(R.id.tips_layout);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // initRecycler must assign adapter, because setAdapter on the next line reads that field.
        initRecycler();
        recyclerView.setAdapter(adapter);
        // Runs last, once the recycler and adapter are in place, so subclasses can resize
        // recyclerView.
        adjustLayout();
        return root;
    }

    /**
     * Adds a 2dp gap between neighbouring items and builds the default adapter over visibleCards;
     * an override must still assign adapter.
     */
    protected void initRecycler() {
        final int spacing = DensityUtil.dip2px(getActivity(), 2);
        // no outer spacing before the first and after the last item
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // With 3 items, position 0 gets 2dp on the right, position 2 gets 2dp on the left
                // and position 1 gets both, so each gap between two items is 4dp. A single item
                // matches the first branch.
                int itemPosition = parent.getChildAdapterPosition(view);
                int lastPostion = parent.getAdapter().getItemCount() - 1;
                if (itemPosition == 0) {
                    outRect.set(0, 0, spacing, 0);
                } else if (itemPosition == lastPostion) {
                    outRect.set(spacing, 0, 0, 0);
                } else {
                    outRect.set(spacing, 0, spacing, 0);
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new PropListAdapter(getActivity(), visibleCards, R.layout.inflate_vip_my_prop_list_item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume means returning from a detail or list screen loads fresh data.
        loadCards(getCardType());
    }

    protected void loadCards(int cardType) {
        // Results come back through this listener; isCanceled lets VipApi drop them once the
        // fragment is no longer added to an activity.
        VipApi.getCardList(MyApplication.getInstance().getCookies(), cardType, 0, 0,
                new VipApi.VipApiListener<VipApi.GetCardListResult>() {
                    @Override
                    public void onSuccess(VipApi.GetCardListResult result, Object[] flag) {
                        handleCardList(result, flag);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, Object[] flag) {
                        ToastUtil.show(getActivity(), errorMsg);
                        // On failure both lists keep their previous contents, so the tips appear
                        // only if nothing has been loaded yet.
                        if (cards.size() == 0) {
                            showEmpty();
                        } else {
                            hideEmpty();
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                    void handleCardList(VipApi.GetCardListResult result, Object[] flag) {
                        // Both lists are cleared even when result or its items are null, so a null
                        // or empty response ends in the empty tips.
                        cards.clear();
                        visibleCards.clear();
                        if (result != null && result.items != null && result.items.size() > 0) {
                            // For 10 items, cards gets all 10 and visibleCards gets indexes 0 to
                            // 6; for 5 items, both get all five.
                            cards.addAll(result.items);
                            // the preview row shows at most 7 cards
                            visibleCards.addAll(result.items.size() > 7 ? result.items.subList(0, 7) : result.items);
                        }
                        adapter.notifyDataSetChanged();
                        if (cards.size() == 0) {
                            showEmpty();
                        } else {
                            hideEmpty();
                        }
                    }
                });
    }

    protected void showEmpty() {
        // Sets both tip texts and the help click each time the tips are shown; subclasses override
        // this to change the texts.
        tipsLayout.setVisibility(View.VISIBLE);
        ((TextView) tipsLayout.findViewById(R.id.empty_tips)).setText("一个道具都没有哦~~~");
        ((TextView) tipsLayout.findViewById(R.id.empty_tips_click)).setText("点击了解怎么得到免费道具");
        tipsLayout.findViewById(R.id.empty_tips_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
    }

    protected void hideEmpty() {
        tipsLayout.setVisibility(View.GONE);
    }

    protected void openHelp() {
        // The help page is opened in WebNormalActivity through its url extra.
        Intent intent = new Intent(getActivity(), WebNormalActivity.class);
        // The help page path is resolved through ContributeUtil.getFullUrl.
        intent.putExtra("url", ContributeUtil.getFullUrl("/box/article/app/133981.html"));
        startActivity(intent);
    }
}
