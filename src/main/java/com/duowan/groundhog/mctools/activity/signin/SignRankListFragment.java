/*
 * Shows one sign-in leaderboard, either continuous days (rankType 1) or total days (rankType 2),
 * and keeps that type across recreation through the saved state. onActivityCreated builds the list
 * with a header for the signed-in user's own rank and readies a footer that is added when a full
 * list of 100 rows arrives. Every onResume first asks for the user's own rank when logged in, then
 * calls refresh, which empties the rows and either shows the retry layout when offline or requests
 * the list. Both network callbacks drop their results once the fragment is no longer added, and
 * tapping a row or avatar opens that user's home page.
 */
package com.duowan.groundhog.mctools.activity.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.sign.MySignRankRespone;
import com.selbezo.model.entity.sign.SignRankItem;
import com.selbezo.model.entity.sign.SignRankRespone;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.text.DecimalFormat;
import java.util.List;

public class SignRankListFragment extends BaseLoadingFragment {
    /**
     * Created in onActivityCreated but only attached to listView once a list request succeeds, so
     * it never reads rankItems while that is still null.
     */
    private RankListAdapter adapter = null;

    private ListView listView = null;

    /**
     * Shared with RankListAdapter, which reads it directly; each successful load replaces it and
     * refresh clears it in place.
     */
    private List<SignRankItem> rankItems = null;

    /**
     * Sent with both API requests and also chooses which count the header and rows show; type 2
     * additionally swaps the rank label background.
     */
    private int rankType = 1;// 默认为连续签到排行(1:连续签到, 2:总签到)

    private TextView firstTxt = null;// 第一名

    private TextView allCountTxt = null;// 总人数

    private TextView noSignView = null;// 未上榜

    private TextView myRankDayTxt = null;// 连续签到或总签到天数

    private View headerView = null;

    private View bottomView = null;

    private View topRankLayout;

    private SeekBar rankSeekBar = null;

    private TextView myRankTxt = null;

    private TextView emptyTxt = null;

    private LinearLayout connectLayout = null;

    private Button retryButton = null;

    /**
     * Taken from the own-rank response and compared with each row's user id to show the "me"
     * marker; it stays 0 until that response arrives.
     */
    private long myUserId = 0;

    public SignRankListFragment() {
    }

    /**
     * rankType is not put into the fragment arguments, so after recreation it comes back only
     * through onSaveInstanceState and onCreate.
     */
    public SignRankListFragment(int rankType) {
        this.rankType = rankType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the current field value when the key is absent, so a first start keeps the
        // constructor's type.
        if (savedInstanceState != null) {
            rankType = savedInstanceState.getInt("rankType", rankType);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("rankType", rankType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) this.getView().findViewById(R.id.map_list);
        emptyTxt = (TextView) this.getView().findViewById(R.id.no_comment);
        connectLayout = (LinearLayout) this.getView().findViewById(R.id.connect);
        retryButton = (Button) this.getView().findViewById(R.id.btn_conect);
        retryButton.setOnClickListener(new RetryClickListener());
        // Header and footer are inflated without a parent, so list layout params are applied when
        // the ListView adds them.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.sign_rank_head, null);
        bottomView = LayoutInflater.from(getActivity()).inflate(R.layout.sign_rank_bottom, null);
        topRankLayout = headerView.findViewById(R.id.top_rank_layout);
        // The header is added while the list has no adapter, which older Android releases require
        // for addHeaderView.
        listView.addHeaderView(headerView);
        if (!MyApplication.getInstance().isLoggedIn()) {
            topRankLayout.setVisibility(View.GONE);
        }
        // Stays hidden until showMyRank runs; a failed own-rank request hides it again.
        headerView.setVisibility(View.GONE);// 当登录以后才可以显示
        myRankDayTxt = (TextView) headerView.findViewById(R.id.my_rank_day_txt);
        allCountTxt = (TextView) headerView.findViewById(R.id.all_count_txt);
        firstTxt = (TextView) headerView.findViewById(R.id.fist_txt);
        noSignView = (TextView) headerView.findViewById(R.id.my_rank_none);
        rankSeekBar = (SeekBar) headerView.findViewById(R.id.rank_seekbar);
        myRankTxt = (TextView) headerView.findViewById(R.id.my_rank_txt);
        // The seek bar only marks the user's position and cannot be dragged.
        rankSeekBar.setEnabled(false);
        if (rankType == 2) {
            myRankTxt.setBackgroundResource(R.drawable.rank_bg1);
        }
        // The list stays without an adapter until the first successful list load attaches one in
        // loadRankList.
        listView.setAdapter(null);
        adapter = new RankListAdapter();

        rankSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Floats myRankTxt above the thumb: left = bar left + progress% of bar width −
                // half the label width, top = bar top − label height − 6 px. Example: left 20,
                // width 200, progress 75, label width 40 gives 20 + 150 − 20 = 150. It also fires
                // for the programmatic setProgress in showMyRank, and it assumes the label sits in
                // a RelativeLayout.
                int barProgress = rankSeekBar.getProgress();
                float seekWidth = (float) rankSeekBar.getWidth();
                float seekX = (float) rankSeekBar.getLeft();
                float seekY = (float) rankSeekBar.getTop() - myRankTxt.getHeight() - 6;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myRankTxt.getLayoutParams();
                params.leftMargin = (int) ((seekX + barProgress * seekWidth / 100) - myRankTxt.getWidth() / 2);
                params.topMargin = (int) seekY;
                myRankTxt.setLayoutParams(params);
                myRankTxt.invalidate();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Fills the header from the own-rank response; called only from onApiSuccess after the result
     * has been checked for null.
     */
    private void showMyRank(MySignRankRespone response) {
        headerView.setVisibility(View.VISIBLE);
        long count = response.getResult().getAllCount();

        // 显示第一的内容
        if (response.getResult().getItems() == null || response.getResult().getItems().getSign() == null) {
            firstTxt.setVisibility(View.GONE);
            allCountTxt.setVisibility(View.GONE);
            rankSeekBar.setVisibility(View.GONE);
            myRankTxt.setVisibility(View.GONE);
            noSignView.setVisibility(View.VISIBLE);
            return;
        } else {
            firstTxt.setVisibility(View.VISIBLE);
            allCountTxt.setVisibility(View.VISIBLE);
            rankSeekBar.setVisibility(View.VISIBLE);
            myRankTxt.setVisibility(View.VISIBLE);
            noSignView.setVisibility(View.GONE);
        }
        myUserId = response.getResult().getItems().getSign().getUserId();
        // Totals of 10000 or more are shown in units of ten thousand with one decimal and capped
        // at 50. Example: 123456 gives 12.3456, shown as "12.3" plus the wan and rank_name
        // strings. 600000 gives 60, shown as "50.0" plus wan1 with no rank_name.
        if (count >= 10000) {
            float c = (count / 10000.0f);
            if (c >= 50) {
                DecimalFormat df = new DecimalFormat("##0.0");
                allCountTxt.setText(df.format(50) + this.getResources().getString(R.string.wan1));
            } else {
                DecimalFormat df = new DecimalFormat("##0.0");
                allCountTxt.setText(df.format(c) + this.getResources().getString(R.string.wan) + this.getResources().getString(R.string.rank_name));
            }
        } else {
            allCountTxt.setText(count + this.getResources().getString(R.string.rank_name));
        }

        // 当前连续天数和当前总天数
        if (response.getResult().getItems() != null && response.getResult().getItems().getSign() != null) {
            myRankDayTxt
                    .setText((rankType == 1 ? this.getResources().getString(R.string.my_con_day) : this.getResources().getString(R.string.my_sign_total_day))
                            + (rankType == 1 ? response.getResult().getItems().getSign().getContinueSignCount() : response.getResult().getItems().getSign().getAllSignCount())
                            + this.getResources().getString(R.string.day_txt));
        }

        // 更新进度条
        long myRank = response.getResult().getMyRank();
        // A rank of 0 hides the rank label. Otherwise progress = (count − myRank + 1) / count ×
        // 100, so rank 1 fills the bar. Example: count 200 and rank 51 give 150/200 = 75.
        if (myRank != 0) {
            rankSeekBar.setProgress((int) (((float) (count - myRank + 1) / (float) count) * 100));
            // Uses the same ten-thousand formatting and 50 cap as the total count above.
            if (myRank >= 10000) {
                float r = myRank / 10000.0f;
                if (r >= 50) {
                    DecimalFormat df = new DecimalFormat("##0.0");
                    myRankTxt.setText(df.format(50) + this.getResources().getString(R.string.wan1));
                } else {
                    DecimalFormat df = new DecimalFormat("##0.0");
                    myRankTxt.setText(df.format(r) + this.getResources().getString(R.string.wan) + this.getResources().getString(R.string.rank_name));
                }
            } else {
                myRankTxt.setText(myRank + this.getResources().getString(R.string.rank_name));
            }

        } else {
            myRankTxt.setVisibility(View.GONE);
        }

    }

    /**
     * Requests the signed-in user's own rank for the current rankType; isCanceled lets the client
     * skip the callback once the fragment is detached.
     */
    private void loadMyRank() {
        ApiClient.getInstance().getMySignRank(new ApiCallback2<MySignRankRespone>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int ret, String msg) {
                if (!isAdded()) {
                    return;
                }
                headerView.setVisibility(View.GONE);
                if (msg != null) {
                    ToastUtil.showToast(getActivity().getApplicationContext(), msg);
                }
            }

            @Override
            public void onApiSuccess(MySignRankRespone result) {
                if (!isAdded()) {
                    return;
                }
                // A null body or result is ignored, leaving the header in whatever state it
                // already had.
                if (result == null || result.getResult() == null) {
                    return;
                }
                // Success also clears an offline retry layout and shows the list, because the
                // header lives inside the list.
                connectLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                showMyRank(result);
            }
        }, rankType);
    }

    /**
     * Requests the leaderboard rows for the current rankType and attaches the adapter when they
     * arrive.
     */
    private void loadRankList() {
        ApiClient.getInstance().getSignRankList(new ApiCallback2<SignRankRespone>() {
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int ret, String msg) {
                if (!isAdded()) {
                    return;
                }
                if (msg != null) {
                    ToastUtil.showToast(getActivity().getApplicationContext(), msg);
                }
            }

            @Override
            public void onApiSuccess(SignRankRespone result) {
                if (!isAdded()) {
                    return;
                }
                // A missing item list leaves the previous rows and visibility unchanged.
                if (result.getResult() == null || result.getResult().getItems() == null) {
                    return;
                }
                rankItems = result.getResult().getItems();
                // Setting the adapter again on every success rebinds all rows to the new list.
                listView.setAdapter(adapter);
                // The footer is added at most once, only when exactly 100 rows come back, and is
                // not removed on later loads.
                if (rankItems.size() == 100 && listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(bottomView);
                }
                if (rankItems.size() == 0) {
                    emptyTxt.setVisibility(View.VISIBLE);
                } else {
                    emptyTxt.setVisibility(View.GONE);
                }
                connectLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }, rankType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_signin_rank_continuous, container, false);

    }

    /**
     * Clearing the list in place and notifying the adapter empties the visible rows before any
     * reload. When offline, no request is made and the retry layout replaces the list. The list
     * itself is shown again only by a successful callback.
     */
    public void refresh() {
        if (rankItems != null) {
            rankItems.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        if (!NetToolUtil.isNetworkAvailable(getActivity())) {
            connectLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            loadRankList();
            connectLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check covers a resume before onActivityCreated has assigned topRankLayout.
        if(MyApplication.getInstance().isLoggedIn()){
            if(topRankLayout!=null){
                topRankLayout.setVisibility(View.VISIBLE);
            }
            loadMyRank();
        }
        // Runs on every resume, so returning to this fragment always reloads the list.
        refresh();
    }

    /**
     * Serves rankItems by position; item ids are the positions themselves.
     */
    class RankListAdapter extends BaseAdapter {
        public SignRankItem getRankItem(int index) {
            return rankItems.get(index);
        }

        @Override
        public int getCount() {
            return rankItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getRankItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a RankItemViewHolder stored as the view tag, so findViewById
         * runs only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RankItemViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.signin_rank_item, null);
                holder = new RankItemViewHolder();
                holder.rankNum = (TextView) convertView.findViewById(R.id.rank_num);
                holder.head = (ImageView) convertView.findViewById(R.id.head);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.isMeTip = convertView.findViewById(R.id.is_me_tip);
                holder.signCount = (TextView) convertView.findViewById(R.id.sign_count);
                convertView.setTag(holder);
                convertView.setClickable(true);
            } else {
                holder = (RankItemViewHolder) convertView.getTag();
            }
            // The first three positions each get their own colour; every later rank shares one.
            holder.rankNum.setTextColor(position == 0 ? 0xffeb3f1d : (position == 1 ? 0xfffa960f : position == 2 ? 0xfffcbd07 : 0xff724719));
            // Positions 0–98 (ranks 1–99) use size 18, and rank 100 onward uses 13.
            holder.rankNum.setTextSize(position < 99 ? 18 : 13); // 第100名起使用小字号
            // Single-digit ranks get a leading zero. Example: position 4 shows "05.".
            if (position + 1 < 10) {
                holder.rankNum.setText("0" + (position + 1) + ".");
            } else {
                holder.rankNum.setText((position + 1) + ".");// 设置当前的排行
            }
            final SignRankItem rankItem = getRankItem(position);
            if (rankItem == null) {
                return convertView;
            }
            // Any exception while filling the row, such as a missing user or sign object, is
            // printed and the row is returned partly filled.
            try {
                convertView.setOnClickListener(new UserClickListener(rankItem));
                holder.head.setOnClickListener(new UserClickListener(rankItem));
                // Marks the row as the signed-in user's by comparing its sign user id with
                // myUserId.
                if (rankItem.getSign().getUserId() == myUserId) {
                    holder.isMeTip.setVisibility(View.VISIBLE);
                } else {
                    holder.isMeTip.setVisibility(View.GONE);
                }
                ImageLoader.displayImage(getActivity(), rankItem.getUser().getAvatarUrl(), holder.head);
                holder.nickname.setText(rankItem.getUser().getNickName());
                // The day count is wrapped in an HTML font tag so only the number is coloured,
                // with a different colour for each rank type.
                if (rankType == 1) {
                    holder.signCount.setText(Html.fromHtml(getResources().getString(R.string.continuous_txt) + "<font color='#f66248'>" + rankItem.getSign().getContinueSignCount() + "</font>"
                            + getResources().getString(R.string.day_txt)));
                } else if (rankType == 2) {
                    holder.signCount.setText(Html.fromHtml(getResources().getString(R.string.total_txt) + "<font color='#ff7800'>" + rankItem.getSign().getAllSignCount() + "</font>"
                            + getResources().getString(R.string.day_txt)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class RankItemViewHolder {
            TextView rankNum;// 排名

            ImageView head;// 头像

            TextView nickname;// 名字

            TextView signCount;// 签到天数

            View isMeTip;// 自己
        }

    }

    /**
     * Opens UserHomePageActivity for the user of the row it was built for, passing the id under
     * the "userId" extra.
     */
    class UserClickListener implements View.OnClickListener {

        private SignRankItem item = null;

        public UserClickListener(SignRankItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), UserHomePageActivity.class);
            intent.putExtra("userId", item.getUser().getUserId());
            startActivity(intent);
        }

    }

    /**
     * Retry runs refresh again, which rechecks the network before requesting the list.
     */
    private class RetryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            refresh();
        }

    }

}
