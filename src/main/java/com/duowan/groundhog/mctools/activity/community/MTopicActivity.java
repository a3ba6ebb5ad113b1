/*
 * Shows a paged list of topics from the API client, with pull-to-refresh restarting at page 1 and
 * load-more fetching the next page. loadTopics is the only fetch path. It checks the network and
 * switches between the list and a retry view. On success it appends to the shared topics list, and
 * it advances pageIndex and keeps hasMore true only when the page had items. onRefresh resets that
 * state before calling it, onLoadMore calls it only while hasMore holds, and tapping a row opens
 * the detail screen with the topic's id.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshBase;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.MTopic;
import com.selbezo.model.entity.community.MTopicResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 话题页
 */
public class MTopicActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, PullToRefreshListView.LoadMoreListener {

    /**
     * Reads straight from the activity's topics list, so every change to that list must be
     * followed by notifyDataSetChanged or the list view sees a stale count.
     */
    class TopicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public Object getItem(int position) {
            return getTopic(position);
        }

        public MTopic getTopic(int position) {
            return topics.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, and onItemClick looks the topic up by position, not
            // by this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TopicViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.activity_topic_item, null);
                holder = new TopicViewHolder();
                holder.checkCountView = (TextView) convertView.findViewById(R.id.tv_check);
                holder.titleView =  (TextView) convertView.findViewById(R.id.tv_title);
                holder.postCountView =  (TextView) convertView.findViewById(R.id.tv_post);
                holder.replyCountView =  (TextView) convertView.findViewById(R.id.tv_reply);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.tv_img);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
                // The cover height is set only when a row is first inflated, and recycled rows
                // keep it. It is imageWidth/3.4 truncated to int, so an imageWidth of 1048 px
                // gives 308 px.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(imageWidth/3.4));
                holder.coverImage.setLayoutParams(lp);
                convertView.setTag(holder);
            } else {
                holder = (TopicViewHolder) convertView.getTag();
            }

            MTopic topic = getTopic(position);
            // A null entry skips binding and returns the row as it is.
            if (topic != null) {

                holder.titleView.setText(topic.title);
                holder.checkCountView.setText(GameUtils.formatLongCount(topic.pv,"%1$s"));
                holder.replyCountView.setText(GameUtils.formatLongCount(topic.comment,"%1$s"));
                holder.postCountView.setText(GameUtils.formatNumber(topic.total,"%1$s"));

                holder.descView.setText(topic.introduction);
                // Visibility is set both ways because a recycled row may have been hidden by an
                // earlier topic without a cover.
                if(StringUtil.isBlank(topic.coverImage)){
                    holder.coverImage.setVisibility(View.GONE);
                }else{
                    holder.coverImage.setVisibility(View.VISIBLE);
                    ImageLoader.displayImage(context, topic.coverImage, holder.coverImage);
                }
            }
            return convertView;
        }
    }

    class TopicViewHolder {
        TextView titleView;

        TextView descView;

        TextView checkCountView;

        TextView replyCountView;

        TextView postCountView;

        ImageView coverImage;
    }

    private Context context;
    private PullToRefreshListView topicListView;
    private PullToRefreshListView.MyListView innerListView;
    private TopicAdapter adapter;

    private List<MTopic> topics = new ArrayList<MTopic>();
    /**
     * The next page to request, 1-based. It is advanced only after a non-empty page arrives, so a
     * failed or empty page is asked for again.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    /**
     * Cleared when a page comes back empty or unusable; onLoadMore then shows the no-more-data
     * toast instead of fetching.
     */
    private boolean hasMore = true;
    private int imageWidth;
    private LinearLayout emptyView;
    private Button retryButton;

    public void loadTopics(){
        // When offline, no request is made and the list is swapped for the retry view, whose
        // button calls this method again.
        if (NetToolUtil.isNetworkAvailable(MTopicActivity.this)) {
            emptyView.setVisibility(View.GONE);
            topicListView.setVisibility(View.VISIBLE);
            final   MTopicActivity activity=this;
            ApiClient.getInstance().getTopicList(pageIndex,pageSize,new ApiCallback2<ApiResponse<MTopicResult>>() {
                @Override
                public boolean isCanceled() {
                    // Ties the request to the activity's life, and each callback also returns
                    // early once the activity is finishing.
                    return isFinishing();
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    innerListView.resetLoadMore();
                    // pageIndex is still the requested page here because it is only advanced later
                    // in onSuccess, so 1 means an initial load or a refresh whose pull indicator
                    // must be closed.
                    if (pageIndex == 1) {
                        topicListView.onRefreshComplete();
                    }
                    if (!StringUtil.isBlank(errorMsg)) {
                        ToastUtil.showToast(context.getApplicationContext(), errorMsg);
                    }
                }
                @Override
                public void onSuccess(ApiResponse<MTopicResult> response) {
                    if (activity.isFinishing()) {
                        return;
                    }
                    innerListView.resetLoadMore();
                    if (pageIndex == 1) {
                        topicListView.onRefreshComplete();
                    }
                    // Starts false and is set true only for a non-empty page. For example, if page
                    // 3 returns 0 items, hasMore stays false and pageIndex stays 3.
                    hasMore=false;
                    if(response!=null&&response.getResult()!=null&&response.getResult().items!=null){
                        topics.addAll(response.getResult().items);
                        if(response.getResult().items.size()>0){
                            hasMore=true;
                            pageIndex++;
                        }
                        adapter.notifyDataSetChanged();
                    } else if (response != null && !StringUtil.isBlank(response.getMsg())) {
                        hasMore = false;
                        ToastUtil.showToast(context.getApplicationContext(), response.getMsg());
                    }
                }
            });

        } else {
            topicListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getResources().getString(R.string.topic_title));
        setContentView(R.layout.activity_topic);
        context = this;
        topicListView = (PullToRefreshListView) findViewById(R.id.listview);
        innerListView= topicListView.getrefreshableView();
        adapter = new TopicAdapter();
        innerListView.setAdapter(adapter);
        innerListView.setOnItemClickListener(this);
        innerListView.setOnLoadMoreListener(this);
        topicListView.setOnRefreshListener(this);
        emptyView = (LinearLayout) findViewById(R.id.connect);
        retryButton = (Button) findViewById(R.id.btn_connect);
        final   MTopicActivity activity=this;
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.loadTopics();
            }
        });

        // Screen width minus 16 dp in pixels, used for the cover height. At 1080 px and density
        // 2.0 this gives 1080 - 32 = 1048.
        imageWidth= (int)(DensityUtil.getScreenWidth(context)-16*DensityUtil.getDensity(context));
        loadTopics();
        StatisticsUtil.onEvent(context, "m_mTopic_list_onclick", null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        MTopic topic = adapter.getTopic(position);
        if (topic != null) {
            Intent intent = new Intent(context, MTopicDetailActivity.class);
            // MTopicDetailActivity reads this key as a long, falling back to an int.
            intent.putExtra("articleGroupId", topic.id);
            startActivity(intent);
        }
    }


    // load more
    @Override
    public void onLoadMore() {
        // When the last page was empty, nothing is fetched. resetLoadMore is still called so
        // the list leaves its load-more state.
        if(hasMore) {
            loadTopics();
        }else{
            innerListView.resetLoadMore();
            ToastUtil.showToast(context.getApplicationContext(), R.string.no_more_data);
        }
    }

    // pull to refresh
    @Override
    public void onRefresh() {
        // The page index, hasMore and list are reset before the fetch so that page 1 replaces the
        // old rows instead of being appended to them. notifyDataSetChanged runs first so the
        // adapter does not report the old count.
        pageIndex=1;
        hasMore=true;
        topics.clear();
        adapter.notifyDataSetChanged();
        loadTopics();
    }
}
