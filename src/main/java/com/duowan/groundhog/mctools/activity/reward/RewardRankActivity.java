/*
 * Shows a paged ranking of the users who paid into the account of the user passed in the "user"
 * intent extra, with a header of money-tag counts and a total order count. onCreate reads that
 * user, initViews wires the views and the adapter, and loadData either shows a retry panel when
 * offline or calls requestRank. Each successful response fills the tags, appends users to the
 * shared list and advances page. The list's load-more callback runs the same loadData path only
 * while hasMore is true. The adapter reads users and userMoneySwitch directly from the activity.
 */
package com.duowan.groundhog.mctools.activity.reward;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.util.ClickThrottle;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.reward.RewardLevelResult;
import com.selbezo.model.entity.reward.RewardRankResult;
import com.selbezo.model.entity.reward.RewardRankUser;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RewardRankActivity extends BaseActionBarActivity implements LoadMoreListview.OnLoadMoreListener {

    /**
     * Backs rankList. It is created in initViews, so initViews must run before loadData, which
     * notifies it.
     */
    private BaseAdapter adapter;

    private TextView rankLabel1;
    private TextView rankLabel1Num;
    private TextView rankLabel2;
    private TextView rankLabel2Num;
    private TextView rankLabel3;
    private TextView rankLabel3Num;
    private TextView rankLabel4;
    private TextView rankLabel4Num;
    private TextView rankLabel5;
    private TextView rankLabel5Num;
    private TextView rankLabel6;
    private TextView rankLabel6Num;
    private TextView rankLabel7;
    private TextView rankLabel7Num;

    private ImageView profileImage;
    private TextView nameText;
    private TextView countText;

    private UserInfo userInfo;

    /**
     * The two lists are filled in matching order in initViews, so index i pairs tag i's name view
     * with its count view.
     */
    private List<TextView> labelViews = new ArrayList<TextView>();
    private List<TextView> labelNumViews = new ArrayList<TextView>();

    /**
     * Retry panel. It is shown only when the first page cannot load for lack of network.
     */
    private View connectLayout = null;

    private LoadMoreListview rankList;

    private List<RewardRankUser> users = new ArrayList<RewardRankUser>();

    /**
     * Starts true so the first scroll to the end asks for another page. requestRank clears it on
     * each successful response and sets it again only if that page held users.
     */
    private boolean hasMore = true;

    /**
     * One-based number of the next page to request. It grows only after a page that returned
     * users, so an empty or failed reply asks for the same page next time.
     */
    private int page = 1;

    /**
     * Gates the "no more" and no-network toasts in onLoadMore, using a 3000 ms window.
     */
    private ClickThrottle clickGuard = new ClickThrottle(3000L);
    private View noDataView;

    // 1 when the paid amount of each user may be shown
    private int userMoneySwitch;

    /**
     * Tags from the latest response that had any. bindMoneyLabels reads them by index.
     */
    private List<RewardLevelResult.MoneyLabel> moneyLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reward_rank_activity);
        setTitleText("投币排行榜");
        try {
            // A missing or wrongly typed extra is caught and printed, which leaves userInfo null.
            // The header then keeps its layout defaults.
            userInfo = (UserInfo) this.getIntent().getSerializableExtra("user");
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews();

        loadData();
    }

    private void initViews() {
        noDataView = findViewById(R.id.no_data);
        rankLabel1 = (TextView) findViewById(R.id.reward_rank_label1);
        rankLabel2 = (TextView) findViewById(R.id.reward_rank_label2);
        rankLabel3 = (TextView) findViewById(R.id.reward_rank_label3);
        rankLabel4 = (TextView) findViewById(R.id.reward_rank_label4);
        rankLabel5 = (TextView) findViewById(R.id.reward_rank_label5);
        rankLabel6 = (TextView) findViewById(R.id.reward_rank_label6);
        rankLabel7 = (TextView) findViewById(R.id.reward_rank_label7);
        labelViews.add(rankLabel1);
        labelViews.add(rankLabel2);
        labelViews.add(rankLabel3);
        labelViews.add(rankLabel4);
        labelViews.add(rankLabel5);
        labelViews.add(rankLabel6);
        labelViews.add(rankLabel7);

        rankLabel1Num = (TextView) findViewById(R.id.reward_rank_label1_num);
        rankLabel2Num = (TextView) findViewById(R.id.reward_rank_label2_num);
        rankLabel3Num = (TextView) findViewById(R.id.reward_rank_label3_num);
        rankLabel4Num = (TextView) findViewById(R.id.reward_rank_label4_num);
        rankLabel5Num = (TextView) findViewById(R.id.reward_rank_label5_num);
        rankLabel6Num = (TextView) findViewById(R.id.reward_rank_label6_num);
        rankLabel7Num = (TextView) findViewById(R.id.reward_rank_label7_num);
        labelNumViews.add(rankLabel1Num);
        labelNumViews.add(rankLabel2Num);
        labelNumViews.add(rankLabel3Num);
        labelNumViews.add(rankLabel4Num);
        labelNumViews.add(rankLabel5Num);
        labelNumViews.add(rankLabel6Num);
        labelNumViews.add(rankLabel7Num);

        profileImage = (ImageView) findViewById(R.id.reward_rank_profile);
        nameText = (TextView) findViewById(R.id.reward_rank_name);

        countText = (TextView) findViewById(R.id.reward_rank_count);

        if (userInfo != null) {
            if (!TextUtils.isEmpty(userInfo.avatarUrl)) {
                ImageLoader.displayImage(this, userInfo.avatarUrl, profileImage);
            }
            if (!TextUtils.isEmpty(userInfo.nickName)) {
                nameText.setText(userInfo.nickName);
            }
        }

        connectLayout = findViewById(R.id.connect_layout);
        final RewardRankActivity activity = this;
        // Retry reloads the current page number. Before the first success that is page 1.
        findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.loadData();
            }
        });

        rankList = (LoadMoreListview) findViewById(R.id.rank_list);
        rankList.setOnLoadMoreListener(this);
        adapter = new RewardRankAdapter();
        rankList.setAdapter(adapter);
    }

    private void loadData() {
        // The retry panel is hidden on every attempt and shown again below only when offline on
        // page 1.
        connectLayout.setVisibility(View.GONE);
        if (!NetToolUtil.isNetworkAvailable(this)) {
            // When offline, the list stops its loading footer and any loading indicator is hidden,
            // so the screen does not stay in a loading state.
            adapter.notifyDataSetChanged();
            rankList.finishLoading();
            hideLoading();
            if (page == 1) connectLayout.setVisibility(View.VISIBLE);

        } else {
            requestRank();
        }
    }

    /**
     * Shows each tag's name and count in the view pair at the same index. Nothing changes when
     * there are no tags.
     */
    private void bindMoneyLabels() {
        if (moneyLabels != null && moneyLabels.size() > 0) {
            int maxSize = moneyLabels.size();
            // The index runs over moneyLabels but also reads the seven-entry view lists, so the
            // tag count must stay within seven.
            for (int i = 0; i < maxSize; i++) {
                labelViews.get(i).setVisibility(View.VISIBLE);
                labelViews.get(i).setText(moneyLabels.get(i).name);
                labelNumViews.get(i).setVisibility(View.VISIBLE);
                labelNumViews.get(i).setText(String.valueOf(moneyLabels.get(i).tagCount));
            }
        }
    }

    public void requestRank() {
        final RewardRankActivity activity = this;

        // Requests page 'page' with 20 users per page for the displayed user's id, sending the
        // application's cookies.
        RewardApi.getInstance().getRewardRank(MyApplication.getInstance().getCookies(), userInfo.userId, page, 20, new RewardCallback<ApiResponse<RewardRankResult>>() {

            @Override
            public void onFailure(int errorCode, String error) {
                // Both callbacks drop their result once the activity is finishing, so no views are
                // touched after it goes away.
                if (activity.isFinishing()) return;
                rankList.finishLoading();
                ToastUtil.showErrorToast(getApplicationContext(), error);
            }

            @Override
            public void onSuccess(ApiResponse<RewardRankResult> result) {
                if (activity.isFinishing()) return;
                rankList.finishLoading();
                if (result != null
                        && result.isSuccess()
                        && result.getResult() != null) {
                    // hasMore stays false unless this page has users. An empty page therefore ends
                    // paging for later onLoadMore calls.
                    hasMore = false;
                    userMoneySwitch = result.getResult().userMoneySwitch;
                    // An empty or absent tag list leaves the labels from an earlier page in place.
                    if (result.getResult().tags != null && result.getResult().tags.size() > 0) {
                        moneyLabels = result.getResult().tags;
                        bindMoneyLabels();
                    }

                    countText.setText(String.format("已有%d人投币", result.getResult().orderCount));
                    // The first page replaces the list and later pages append to it. This also
                    // covers a reload of page 1.
                    if (page == 1) {
                        users.clear();
                    }
                    if (result.getResult().users != null && result.getResult().users.size() > 0) {
                        hasMore = true;
                        // page advances only here. For example, a reply to page 1 with 20 users
                        // sets page to 2 for the next request.
                        page++;
                        noDataView.setVisibility(View.GONE);
                        users.addAll(result.getResult().users);
                        adapter.notifyDataSetChanged();
                    } else if (page == 1) {
                        noDataView.setVisibility(View.VISIBLE);
                    }else{
                        noDataView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean isCanceled() {
                return activity.isFinishing();
            }
        });
    }

    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(this)) {
            // Once a reply has come back without users, further scrolls only end the footer and do
            // not send a request.
            if (!hasMore) {
                rankList.finishLoading();
                if (!clickGuard.isThrottled()) {
                    ToastUtil.showToast(getApplicationContext(), "没有更多");
                }
            } else {
                loadData();
            }
        } else {
            rankList.finishLoading();
            if (!clickGuard.isThrottled()) {
                ToastUtil.showToastRes(getApplicationContext(), R.string.connect_net);
            }
        }
    }

    /**
     * Draws one row per entry of users, reading the activity's users and userMoneySwitch fields.
     */
    class RewardRankAdapter extends BaseAdapter {

        public RewardRankUser getRankUser(int position) {
            return users.get(position);
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return getRankUser(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position, which matches the index into users.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RankViewHolder holder;
            // Rows are recycled. The holder caches the child views on first inflation, and later
            // calls reuse them through the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(RewardRankActivity.this).inflate(R.layout.signin_rank_item, null);
                holder = new RankViewHolder();
                holder.rankNumText = (TextView) convertView.findViewById(R.id.rank_num);
                holder.headImage = (ImageView) convertView.findViewById(R.id.head);
                holder.nicknameText = (TextView) convertView.findViewById(R.id.nickname);
                holder.signCountText = (TextView) convertView.findViewById(R.id.sign_count);
                convertView.setTag(holder);
                // The row itself is made clickable because the listener below is set on the row
                // view and not through the list.
                convertView.setClickable(true);
            } else {
                holder = (RankViewHolder) convertView.getTag();
            }

            // Ranks 1, 2 and 3 each get their own color, and every later rank shares a fourth.
            holder.rankNumText.setTextColor(position == 0 ? 0xFFEB3F1D : (position == 1 ? 0xFFFA960F : (position == 2 ? 0xFFFCBD07 : 0xFF724719)));
            // The text shrinks once the rank has three digits. Position 98 prints "99." at size
            // 18, and position 99 prints "100." at size 13.
            holder.rankNumText.setTextSize(position < 99 ? 18 : 13);
            holder.rankNumText.setText(String.format("%d.", (position + 1)));
            final RewardRankUser user = getRankUser(position);
            if (user != null) {
                try {
                    // The amount shows only when the server sets the switch to 1. Otherwise the
                    // text view is left as it was.
                    if (userMoneySwitch == 1) {
                        // payMoney is divided by 100 before formatting, so 1250 becomes 12.5. The
                        // font tag opens after the leading word, so only the currency sign and
                        // amount take the color.
                        holder.signCountText.setText(Html.fromHtml(String.format("投币%s￥%s</font>", "<font color='#f66248'>", UiUtil.formatTwoDecimals(user.payMoney / 100D))));
                    }

                    // A new listener is set on each bind so that a recycled row opens the profile
                    // of the user now shown in it.
                    convertView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Intent i = new Intent(RewardRankActivity.this, UserHomePageActivity.class);
                            i.putExtra("userId", user.userId);
                            RewardRankActivity.this.startActivity(i);

                        }
                    });

                    ImageLoader.displayImage(RewardRankActivity.this, user.avatarUrl, holder.headImage);

                    holder.nicknameText.setText(user.nickName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        class RankViewHolder {

            TextView rankNumText;
            ImageView headImage;
            TextView nicknameText;
            TextView signCountText;

        }
    }

}
