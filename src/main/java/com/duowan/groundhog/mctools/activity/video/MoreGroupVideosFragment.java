/*
 * Shows a scrollable list of the videos in one video group and fetches further pages from the
 * video API as the user nears the end. The factory packs the current video id, the group,
 * already-loaded items and the paging position into arguments, and onCreate restores them. The
 * list's scroll listener drives loadNextPage, whose loading and noMoreItems flags allow one
 * request at a time and stop paging after a short or empty page. Item taps and the close button
 * are reported to the host activity when it implements the listener interface.
 */
package com.duowan.groundhog.mctools.activity.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.selbezo.app.api.ApiClient;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.video.VideoGroupInfo;
import com.selbezo.model.entity.video.VideoGroupItemInfo;
import com.selbezo.model.entity.video.VideoSimpleInfo;
import com.selbezo.model.result.VideoApiResultWrapper;

import java.util.ArrayList;

public class MoreGroupVideosFragment extends BaseLoadingFragment {

    /**
     * The items list is stored as a Serializable and restored by onCreate. pageIndex here is the
     * last page already contained in items, and onCreate advances it to the next page to request.
     */
    public static MoreGroupVideosFragment newInstance(long currentVideoId, VideoGroupInfo groupInfo
            , ArrayList<VideoGroupItemInfo> items, int pageSize, int pageIndex) {
        MoreGroupVideosFragment fragment = new MoreGroupVideosFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("EXTRA_CURRENT_VIDEO_ID", currentVideoId);
        bundle.putSerializable("EXTRA_VIDEO_GROUP_INFO", groupInfo);
        bundle.putSerializable("EXTRA_VIDEO_GROUP_ITEMS", items);
        bundle.putInt("EXTRA_PAGE_SIZE", pageSize);
        bundle.putInt("EXTRA_PAGE_INDEX", pageIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * onAttach picks this up only when the activity implements it, and onDetach clears it, so each
     * call goes through a null check.
     */
    public interface MoreGroupVideosListener {
        void onFragmentClosed(MoreGroupVideosFragment self);
        void onVideoSelectedInGroup(VideoSimpleInfo selectedVideo, long videoGroupId);
    }

    VideoGroupInfo groupInfo;
    ArrayList<VideoGroupItemInfo> items = new ArrayList<>();

    
    long currentVideoId;
    int pageIndex = 1;
    int pageSize;
    ListView listView;
    TextView titleView;
    /**
     * loading is true while one page request is outstanding. noMoreItems latches after an empty or
     * short page, and from then on loadNextPage returns at once.
     */
    boolean loading = false;
    boolean noMoreItems = false;
    MoreGroupVideosListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MoreGroupVideosListener) {
            listener = (MoreGroupVideosListener)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupInfo = (VideoGroupInfo)args.getSerializable("EXTRA_VIDEO_GROUP_INFO");
        ArrayList<VideoGroupItemInfo> argItems = (ArrayList<VideoGroupItemInfo>)args.getSerializable("EXTRA_VIDEO_GROUP_ITEMS");
        pageSize = args.getInt("EXTRA_PAGE_SIZE", 1);
        currentVideoId = args.getLong("EXTRA_CURRENT_VIDEO_ID", 0);
        pageIndex = args.getInt("EXTRA_PAGE_INDEX", -1);

        // A positive index means items already holds pages up to that index, so the seed items are
        // kept and the first fetch asks for the page after it: index 2 with 40 seed items fetches
        // page 3 next. Zero or a negative index drops any seed items and starts from page 1.
        if (pageIndex > 0) {
            pageIndex ++;
            if (argItems != null) {
                items.addAll(argItems);
            }
        }else {
            pageIndex = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MoreGroupVideosFragment fragment = this;
        View result = inflater.inflate(R.layout.fragment_more_group_videos, container, false);
        listView = (ListView)result.findViewById(R.id.list_group_videos);
        listView.setAdapter(new VideoGroupAdapter(currentVideoId, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                fragment.notifyVideoSelected(fragment.items.get(position).article);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads once the last visible row reaches the second-to-last item: 20 items with
                // rows 12 to 18 visible gives 12 + 7 = 19 >= 19. With no items the check is 0 >=
                // -1, so the first page is requested on the list's first scroll callback. Repeated
                // callbacks are absorbed by loadNextPage's flags.
                if (firstVisibleItem + visibleItemCount >= fragment.items.size() - 1) {
                    loadNextPage();
                }
            }
        });

        titleView = (TextView)result.findViewById(R.id.txt_title);
        titleView.setText(String.format(getString(R.string.label_gather_group_videos_format)
                , groupInfo != null ? groupInfo.videoCounts : 0));
        result.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.listener != null) {
                    fragment.listener.onFragmentClosed(fragment);
                }
            }
        });
        return result;
    }

    /**
     * groupInfo must be non-null here, because its id is read for every request.
     */
    void loadNextPage() {
        if (noMoreItems) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        final MoreGroupVideosFragment fragment = this;
        final int requestSize = pageSize;
        // The index advances when the request is sent and goes back if it fails.
        ApiClient.getVideoApi().loadGroupVideos(groupInfo.id, pageIndex ++, pageSize , 0L, new ApiCallback2<VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>>>() {
            @Override
            public boolean isCanceled() {
                // Reports the request as canceled once the fragment is no longer added to an
                // activity.
                return !fragment.isAdded();
            }

            @Override
            public void onApiFailure(int responseCode, String errorMsg) {
                // Because loading is also cleared, the next scroll callback asks for the same page
                // number again.
                pageIndex --;
                loading = false;
            }

            @Override
            public void onApiSuccess(VideoApiResultWrapper<ArrayList<VideoGroupItemInfo>> result) {
                loading = false;
                if (result.items == null || result.items.isEmpty()) {
                    noMoreItems = true;
                    return;
                }
                // A short page is still shown but ends paging: pageSize 20 with 7 items returned
                // appends 7 and stops. A full final page causes one more request, which comes back
                // empty.
                if (result.items.size() < requestSize) {
                    noMoreItems = true;
                }
                fragment.items.addAll(result.items);
                ((VideoGroupAdapter)listView.getAdapter()).setItems(fragment.items);
            }
        });
    }

    void notifyVideoSelected(VideoSimpleInfo selectedVideo) {
        if (listener != null) {
            listener.onVideoSelectedInGroup(selectedVideo, groupInfo.id);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
