/*
 * Shows a paged list of the workshop rooms a user follows, and each row opens that workshop's home
 * page. onActivityCreated binds the views, attaches WorkRoomAdapter and loads page 1. onLoadMore
 * and the connect button both call loadWorkRooms again, which appends each response to workRooms
 * and advances page while responses are non-empty. The adapter reads workRooms directly, so each
 * change to the list is followed by notifyDataSetChanged.
 */
package com.duowan.groundhog.mctools.activity.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.workshop.WorkshopHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.workshop.WorkRoomListResult;
import com.selbezo.model.entity.workshop.WorkRoomSimpleItems;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkRoomAttentionFragment extends BaseLoadingFragment implements View.OnClickListener,LoadMoreListview.OnLoadMoreListener{
    private Context context;
    private View connectView ;
    private Button connectButton;
    private LoadMoreListview listView ;
    private WorkRoomAdapter adapter;
    private TextView emptyView;
    /**
     * The user whose followed rooms are listed; when the argument is absent it defaults to the
     * logged-in user.
     */
    private long userId;

    private List<WorkRoomSimpleItems> workRooms = new ArrayList<>();

    /**
     * page is the next page to request. Both page and hasMore change only when a response arrives.
     */
    private boolean hasMore = true;
    private  int page = 1;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_attention_fragment_layout, null);
    }

    private void showEmptyTip() {
        if (emptyView != null) {
            emptyView.setText("暂无关注的工作室");
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyTip() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests 20 rooms per page. The connect panel is hidden before the request, and the full
     * loading state is shown only for page 1.
     */
    public void loadWorkRooms() {
        if (NetToolUtil.isNetworkAvailable(context)) {
            connectView.setVisibility(View.GONE);
            if (page == 1) {
                showLoading();
            }

            ApiClient.getWorkshopApi().getAttendedWorkRooms(userId, page, 20, new ApiCallback2<WorkRoomListResult>() {
                @Override
                public void onApiSuccess(WorkRoomListResult wrlResult) {
                    if (!isAdded()) return;
                    hideLoading();
                    // hasMore stays true only when a page comes back with items, and then page
                    // advances: a non-empty page 1 makes the next request ask for page 2. An empty
                    // page leaves page as it is and ends paging. The empty tip is only checked on
                    // an empty page, and it looks at the whole list.
                    hasMore = false;
                    listView.finishLoading();
                    if (wrlResult != null && wrlResult.items != null) {
                        if (wrlResult.items.size() > 0) {
                            hasMore = true;
                            page++;
                        }else{
                            if (workRooms.size()==0) {
                                showEmptyTip();
                            } else {
                                hideEmptyTip();
                            }
                        }
                        // Items are appended. A null result or a null item list leaves both the
                        // list and the page unchanged.
                        workRooms.addAll(wrlResult.items);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onApiFailure(int code, String msg) {
                    if (!isAdded()) return;
                    hideLoading();
                    // A failed request also sets hasMore to false, and only a later non-empty page
                    // sets it back to true.
                    hasMore = false;
                    listView.finishLoading();
                    ToastUtil.show(context.getApplicationContext(), msg);
                    if (workRooms.size()==0) {
                        showEmptyTip();
                    } else {
                        hideEmptyTip();
                    }
                }

                @Override
                public boolean isCanceled() {
                    return !isAdded();
                }
            });
        } else {
            // Without a network the connect panel is shown, and its button requests the same page
            // again.
            ToastUtil.showNotice(context.getApplicationContext(), R.string.connect_net);
            hideLoading();
            connectView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        // When paging has ended a notice is shown, but loadWorkRooms is still called, so the same
        // page is requested again.
        if (!hasMore) {
            ToastUtil.show(context.getApplicationContext(), R.string.no_more_data);
        }
        loadWorkRooms();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        userId = getArguments().getLong("user_id", MyApplication.getInstance().getLoginUserId());
        connectView = this.getView().findViewById(R.id.connect);
        connectButton = (Button) this.getView().findViewById(R.id.btn_conect);
        listView = (LoadMoreListview) this.getView().findViewById(R.id.list);
        emptyView = (TextView) getView().findViewById(R.id.empty_data_tips);
        listView.setOnLoadMoreListener(this);
        adapter = new WorkRoomAdapter();
        listView.setAdapter(adapter);
        connectButton.setOnClickListener(this);
        loadWorkRooms();
    }

    @Override
    public void onClick(View v) {
        // Only the connect button is handled here; it retries the current page.
        if (v.equals(connectButton)) {
            loadWorkRooms();
        }
    }

    class WorkRoomAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return workRooms == null ? 0 : workRooms.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        public WorkRoomSimpleItems getItemAt(int position){
            return workRooms == null ? null : workRooms.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkRoomViewHolder holder ;
            // A new row inflates the item layout and caches its views in a holder stored as the
            // tag; recycled rows reuse that holder.
            if(convertView==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_attention_workroom_list,null);
                holder = new WorkRoomViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.numberView = (TextView) convertView.findViewById(R.id.number);
                holder.fansNumView = (TextView) convertView.findViewById(R.id.fans_num);
                holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                holder.hotNumView = (TextView) convertView.findViewById(R.id.hot_num);
                holder.briefView = (TextView) convertView.findViewById(R.id.brief);
                convertView.setTag(holder);
            }else{
                holder = (WorkRoomViewHolder) convertView.getTag();
            }
            final WorkRoomSimpleItems item = getItemAt(position);
            if(item!=null){
                // The icon is loaded only when the room has an icon URL; otherwise the icon view
                // is left as it was.
                if (!StringUtil.isBlank(item.iconUrl)) {
                    ImageLoader.displayImage(context, ImageLoader.getImageUrl(item.iconUrl), holder.iconView,true);
                }
                holder.titleView.setText(item.name);
                holder.fansNumView.setText(""+ item.memberCounts);
                // The download count is formatted by GameUtils.formatLongCount together with the
                // download-count label.
                holder.hotNumView.setText(GameUtils.formatLongCount(item.dlCounts,MyApplication.getInstance().getResources().getString(R.string.download_count)));
                holder.briefView.setText(item.brief);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the workshop home page, passing the room id as workshopId.
                        startActivity(new Intent(context, WorkshopHomePageActivity.class).putExtra("workshopId", item.id));
                    }
                });
            }
            return convertView;
        }


        class WorkRoomViewHolder {
            TextView titleView;
            TextView numberView;
            TextView fansNumView;
            ImageView iconView;
            TextView hotNumView;
            TextView briefView;
        }
    }


}
