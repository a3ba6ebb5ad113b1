/*
 * Shows a pull-to-refresh, paged charge ranking with a panel for the logged-in user's own
 * position. onCreateView builds the views. When online, loadContent fetches the user's position
 * and page 1 of the list. Pull-to-refresh and load-more then call loadRanking through the shared
 * page counter, and the replies fill rankingItems, which the inline adapter renders. Subclasses
 * change behavior through the protected template, flag and period-id hooks. Several branches
 * compare the listUrlTemplate() text to decide on the ad header, history link, amount format and
 * tips timing.
 */
package com.duowan.groundhog.mctools.activity.wallet.ranking;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.wallet.MyWalletChargeActivity;
import com.selbezo.app.task.AdTaskLoader;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.netapi.ChargeRankingApi;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class WeekRankingFragment extends BaseLoadingFragment {
    private PullToRefreshListView listView;
    private BaseAdapter adapter;

    private List<ChargeRankingApi.RankingItem> rankingItems = new ArrayList<ChargeRankingApi.RankingItem>();

    /**
     * 1-based. It is incremented before a load-more request and moved back by one when that
     * request fails or the device is offline, so the next attempt asks for the same page.
     */
    private int page = 1;
    /**
     * True after any page that returned items, and false after an empty or null reply. Load-more
     * requests another page only while it is true.
     */
    private boolean hasMoreData;
    /**
     * Stays false until one second after setup on the weekly template. Until then, load results do
     * not change the tips' visibility.
     */
    private boolean tipsShown;
    private View tipsView;
    private RelativeLayout headerLayout;
    private RelativeLayout footerLayout;
    private View userLayout;


    /**
     * Subclass hooks that decide whether the user panel may be shown and whether pull-to-refresh
     * is enabled.
     */
    protected boolean showUserPanel() {
        return true;
    }

    protected boolean allowRefresh() {
        return true;
    }

    /**
     * This template is handed to ChargeRankingApi unchanged. This exact string is also what the
     * weekly-only branches below test for.
     */
    protected String listUrlTemplate() {
        return "/pay/rank/week/list--%d-20.html";
    }

    protected String userPosUrlTemplate() {
        return "/pay/rank/week/get-%s.html";
    }

    /**
     * Period id sent with each list request. It is -1 here, and a subclass can return a specific
     * period.
     */
    protected int getPeriodId() {
        return -1;
    }

    public static WeekRankingFragment newInstance() {
        Bundle args = new Bundle();

        WeekRankingFragment fragment = new WeekRankingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ranking_charge_week, container, false);

        // Network state is checked once here. setupViews uses it to hide the user panel and tips,
        // and content is loaded only when online.
        boolean netAvaiable = NetToolUtil.isNetworkAvailable(getContext());
        setupViews(rootView, netAvaiable);
        if (netAvaiable) {
            loadContent(rootView);
        }

        return rootView;
    }

    public void loadContent(View root) {
        // The user-position request is skipped only for this exact template. The weekly and
        // cumulative templates in this code don't equal it, so both fetch the position before the
        // list.
        if (!listUrlTemplate().equals("/pay/rank/week/list-%d-%d-20.html")) {
            loadUserPosition(root);
        }
        loadRanking();
    }

    private void setupViews(final View rootView, boolean netAvaiable) {
        tipsShown = false;
        tipsView = rootView.findViewById(R.id.tips_layout);
        userLayout = rootView.findViewById(R.id.user_layout);
        adapter = new BaseAdapter() {
            class RankingItemHolder {
                public ImageView avatarView;
                public TextView descView;
                public TextView rankingView;
                public ImageView changeView;
                public TextView nameView;
                public RecyclerView recyclerView;
            }

            @Override
            public int getCount() {
                return rankingItems.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                RankingItemHolder holder;
                // A row is inflated only when none is offered for reuse. The holder kept in the
                // tag avoids repeated findViewById lookups.
                if (null == view) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_ranking_list_charge, null);
                    holder = new RankingItemHolder();
                    holder.avatarView = (ImageView) view.findViewById(R.id.icon);
                    holder.descView = (TextView) view.findViewById(R.id.desc);
                    holder.rankingView = (TextView) view.findViewById(R.id.ranking);
                    holder.changeView = (ImageView) view.findViewById(R.id.change);
                    holder.nameView = (TextView) view.findViewById(R.id.name);
                    holder.recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
                    view.setTag(holder);
                } else {
                    holder = (RankingItemHolder) view.getTag();
                }

                final ChargeRankingApi.RankingItem rankingItem = rankingItems.get(i);
                ImageLoader.displayImage(getContext(), rankingItem.userMini.avatarUrl, holder.avatarView);
                holder.rankingView.setText(String.valueOf(i));
                // The arrow view is hidden on every bind. The image chosen below follows
                // rankChange: positive means up, zero means level, negative means down.
                holder.changeView.setVisibility(View.GONE);
                holder.descView.setVisibility(View.VISIBLE);

                // Weekly templates show the amount as a gain, for example hebi 30 shows "+30".
                // Other templates show "30".
                holder.descView.setText(listUrlTemplate().contains("/week/") ? ("+" + rankingItem.rank.hebi) : String.valueOf(rankingItem.rank.hebi));
                if (rankingItem.rank.rankChange > 0) {
                    holder.changeView.setImageResource(R.drawable.ranking_up);
                } else if (rankingItem.rank.rankChange == 0) {
                    holder.changeView.setImageResource(R.drawable.ranking_normal);
                } else {
                    holder.changeView.setImageResource(R.drawable.ranking_down);
                }

                // The logged-in user's own row gets a different background. Both branches set a
                // color, so a recycled row does not keep the highlight.
                if (MyApplication.getInstance().getLoginUserId() == rankingItem.userMini.getUserId()) {
                    view.setBackgroundColor(Color.parseColor("#faeed9"));
                } else {
                    view.setBackgroundColor(Color.parseColor("#fffbe9"));
                }

                // Uses the server's rank when it is positive, otherwise the list position plus
                // one: index 4 with curRank 0 gives rank 5. Ranks 1 to 3 get medal images with
                // empty text, 4 to 9 get the number background, and 10 and above get the other
                // background.
                int curRank = (rankingItem.rank !=null && rankingItem.rank.curRank > 0) ? rankingItem.rank.curRank : (i + 1);
                if (curRank == 1) {
                    holder.rankingView.setText("");
                    holder.rankingView.setBackgroundResource(R.drawable.ranking_number_one);
                } else if (curRank == 2) {
                    holder.rankingView.setText("");
                    holder.rankingView.setBackgroundResource(R.drawable.ranking_number_two);
                } else if (curRank == 3) {
                    holder.rankingView.setText("");
                    holder.rankingView.setBackgroundResource(R.drawable.ranking_number_three);
                } else if (curRank < 10) {
                    holder.rankingView.setText(String.valueOf(curRank));
                    holder.rankingView.setBackgroundResource(R.drawable.drawable_bg_ranking_number);
                } else {
                    holder.rankingView.setText(String.valueOf(curRank));
                    holder.rankingView.setBackgroundResource(R.drawable.drawable_bg_ranking_number_other);
                }

                boolean showVip = false;
                // The VIP badge is shown only when the user has a non-empty permission code
                // string.
                if (rankingItem.userMini != null) {
                    showVip = !TextUtils.isEmpty(rankingItem.userMini.permItemCodeStr);
                }
                UserBadgeRenderer.setNicknameWithBadges(getContext(), holder.nameView, rankingItem.userMini, showVip, false, false, true, null);

                // Set again on every bind, so a recycled row opens the profile of the user it now
                // shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), UserHomePageActivity.class);
                        intent.putExtra("userId", rankingItem.userMini.getUserId());
                        startActivity(intent);
                    }
                });

                return view;
            }
        };
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        // Only the weekly template gets the ad header. The footer is always added, because
        // load-more writes its end-of-list text there.
        if (listUrlTemplate().equals("/pay/rank/week/list--%d-20.html")) {
            setupHeader();
        }
        setupFooter();
        listView.getrefreshableView().setAdapter(adapter);
        // When a subclass disallows refresh, the pull gesture is turned off. Both classes shown
        // here return true.
        if (!allowRefresh()) {
            listView.setCanRefresh(false);
        }
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // With no rows yet, or no tips view, refresh does a full load that includes the
                // user position, but only when online. Offline, it ends the refresh and shows a
                // toast. With rows present, it clears the footer, restarts from page 1 and reloads
                // only the list.
                if (null == tipsView || rankingItems.size() == 0) {
                    if (NetToolUtil.isNetworkAvailable(getContext())) {
                        loadContent(rootView);
                    } else {
                        listView.onRefreshComplete();
                        ToastUtil.showToast(getContext(), R.string.connect_net);
                    }
                } else {
                    // Clearing the footer lets the end-of-list message be added again once the
                    // reloaded list runs out.
                    footerLayout.removeAllViews();
                    page = 1;
                    loadRanking();
                }
            }
        });

        listView.getrefreshableView().setQuickLoadMore(true);
        listView.getrefreshableView().setOnLoadMoreListener(new PullToRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (tipsView == null) return;

                // With no more pages, the load-more state is reset without a request. The
                // end-of-list text is added once: the child-count check prevents duplicates across
                // repeated scrolls, and nothing is added while the list is empty.
                if (!hasMoreData) {
                    listView.getrefreshableView().resetLoadMore();
                    listView.getrefreshableView().resetLoadMore();
                    if (rankingItems.size() > 0 && footerLayout.getChildCount() == 0) {
                        TextView textView = new TextView(getContext());
                        textView.setText("土豪太多，显示不下啦");
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        textView.setTextColor(Color.parseColor("#dcb688"));
                        textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                        // Full width and 50dp tall, converted to pixels for the current screen
                        // density.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getContext(), 50));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        footerLayout.addView(textView, params);
                    }
                } else {
                    page++;
                    loadRanking();
                }
            }
        });

        // Cumulative lists hide the history and info views with INVISIBLE, so they keep their
        // space in the layout. Other lists show both, and history opens ActivityRankingHistory.
        if (listUrlTemplate().contains("/total/")) {
            rootView.findViewById(R.id.history).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.info).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.history).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ActivityRankingHistory.class);
                    startActivity(intent);
                }
            });
        }
        rootView.findViewById(R.id.go_charge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MyWalletChargeActivity.class);
                // The extra and the event mark the charge screen as opened from the ranking.
                intent.putExtra("extra_umeng_params", "/@from:ranking");
                startActivity(intent);
                StatisticsUtil.recordEvent(getActivity().getApplicationContext(), "mywallet_charge_click/@from:ranking", (String) null);
            }
        });

        // The panel is shown now only when allowed and online. loadUserPosition can still show it
        // later once a rank arrives.
        if (showUserPanel() && netAvaiable) {
            userLayout.setVisibility(View.VISIBLE);
        } else {
            userLayout.setVisibility(View.GONE);
        }
        
        // Offline hides the tips. On the weekly template, the tips appear at once and are checked
        // again after 1000 ms, by which time the first page may have arrived. Other online
        // templates leave the tips as the layout defines them.
        if (!netAvaiable) {
            tipsView.setVisibility(View.GONE);
        } else if (listUrlTemplate().equals("/pay/rank/week/list--%d-20.html")) {
            tipsView.setVisibility(View.VISIBLE);

            tipsView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // From here on, loadRanking also updates the tips, and the rows loaded so far
                    // decide their visibility now.
                    tipsShown = true;
                    if (rankingItems.size() > 0) {
                        tipsView.setVisibility(View.GONE);
                    } else {
                        tipsView.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);

        }
    }

    /**
     * Adds an empty header container to the list and gives it to AdTaskLoader to load a banner
     * into.
     */
    private void setupHeader() {
        headerLayout = new RelativeLayout(getActivity());
        listView.getrefreshableView().addHeaderView(headerLayout);
        AdTaskLoader adLoader = new AdTaskLoader();
        adLoader.loadBannerAd(this, getActivity(), 145, headerLayout, 67, 10, 10, 10, 10, 10.0F);
    }

    private void setupFooter() {
        footerLayout = new RelativeLayout(getActivity());
        listView.getrefreshableView().addFooterView(footerLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The tips are visible exactly when the list has no rows.
     */
    public void updateTipsVisibility() {
        if (rankingItems.size() == 0) {
            tipsView.setVisibility(View.VISIBLE);
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the logged-in user's rank, passing the user id as text along with the common app
     * params, and fills the panel inside root.
     */
    private void loadUserPosition(final View root) {
        ChargeRankingApi.loadUserPos(MyApplication.getInstance().getCommonParams(), userPosUrlTemplate(), String.valueOf(MyApplication.getInstance().getLoginUserId()), new ChargeRankingApi.ResultCallback<ChargeRankingApi.UserPosResult>() {

            @Override
            public void onSuccess(ChargeRankingApi.UserPosResult result, Object... args) {
                // Any missing part of the reply leaves the panel unchanged.
                if (root == null || result == null || result.item == null || result.item.rank == null) {
                    return;
                }

                if (showUserPanel() && userLayout.getVisibility() != View.VISIBLE) {
                    userLayout.setVisibility(View.VISIBLE);
                }

                ChargeRankingApi.Ranking rank = result.item.rank;
                ImageView avatar = (ImageView) root.findViewById(R.id.profile);
                // The avatar comes from the locally stored login profile, not from the reply.
                String avatarUrl = MyApplication.getInstance().getAvatarUrl();
                ImageLoader.displayImage(getContext(), avatarUrl, avatar);
                TextView charge = (TextView) root.findViewById(R.id.charge);
                TextView ranking = (TextView) root.findViewById(R.id.ranking);
                TextView upgrade = (TextView) root.findViewById(R.id.upgrade);

                // Each label is set first, and then setColoredText appends the highlighted value
                // and its suffix.
                ranking.setText("排名  ");
                // A user with curRank 0 or less gets the fixed not-listed text instead of a
                // number.
                if (rank.curRank > 0) {
                    setColoredText(ranking, rank.curRankFormat, "  名");
                } else {
                    setColoredText(ranking, "未上榜", "");
                }
                upgrade.setText(rank.descn);
                charge.setText("已充 ");
                setColoredText(charge, String.valueOf(rank.hebi), " 盒币");
            }

            @Override
            public void onError(int errorCode, String msg, Object... args) {
                ToastUtil.showToast(getActivity(), msg);
            }

            @Override
            public boolean isCanceled() {
                // Replies that arrive after the fragment is detached are dropped.
                return !isAdded();
            }
        });

    }

    /**
     * Appends coloredText in a highlight color, followed by content. When coloredText is blank,
     * nothing is appended, including content. The ClickableSpan is used only for its drawing: no
     * underline and an empty onClick.
     */
    public void setColoredText(TextView tv, String coloredText, String content) {
        if (StringUtil.isBlank(coloredText)) return;
        SpannableString spanText = new SpannableString(coloredText);
        ClickableSpan clickSpan = new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ffc44b"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
            }
        };
        spanText.setSpan(clickSpan, 0, coloredText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.append(spanText);
        // LinkMovementMethod is what lets a TextView deliver touches to a ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.append(content);
    }

    /**
     * Requests the current page. Offline, it moves page back and ends both the load-more and
     * refresh indicators, because either gesture may have started this call.
     */
    public void loadRanking() {
        if (!NetToolUtil.isNetworkAvailable(getContext())) {
            this.showConnectNetToast();
            if (page > 1) {
                page--;
            }
            listView.getrefreshableView().resetLoadMore();
            listView.onRefreshComplete();
            return;
        }

        ChargeRankingApi.loadRanking(listUrlTemplate(), getPeriodId(), page, new ChargeRankingApi.ResultCallback<ChargeRankingApi.RankingListResult>() {
            @Override
            public void onSuccess(ChargeRankingApi.RankingListResult result, Object... args) {
                // Both indicators end on every reply so another gesture can start.
                WeekRankingFragment.this.listView.getrefreshableView().resetLoadMore();
                listView.onRefreshComplete();

                // A null reply keeps the existing rows and only stops paging.
                if (result == null || result.items == null) {
                    hasMoreData = false;
                } else {
                    // Page 1 replaces the rows (first load or refresh), and later pages append.
                    // The adapter is notified even for an empty page, so a cleared list redraws.
                    if (page == 1) {
                        rankingItems.clear();
                    }
                    if (result.items.size() > 0) {
                        rankingItems.addAll(result.items);
                        hasMoreData = true;
                    } else {
                        hasMoreData = false;
                    }
                    adapter.notifyDataSetChanged();
                }

                // Only on the weekly template, and only after the one-second delay, do loads
                // switch the tips.
                if (listUrlTemplate().equals("/pay/rank/week/list--%d-20.html")) {
                    if (tipsShown) {
                        updateTipsVisibility();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String msg, Object... args) {
                ToastUtil.showToast(getActivity(), msg);
                // A failed later page moves page back: if page 3 fails, page returns to 2, and the
                // next load-more asks for 3 again.
                if (page > 1) {
                    page--;
                }
                WeekRankingFragment.this.listView.getrefreshableView().resetLoadMore();

                listView.onRefreshComplete();
            }

            @Override
            public boolean isCanceled() {
                return !isAdded();
            }
        });
    }
}
