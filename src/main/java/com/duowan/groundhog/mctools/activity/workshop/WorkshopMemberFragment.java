/*
 * Shows the members of one workshop as a paged list that loads more rows as the user scrolls. Each
 * request asks ApiClient for one page of 20 members, and the fragment itself receives the reply. A
 * page-1 reply replaces the shared members list, and any later page is appended to it.
 * MemberAdapter then renders that list as rows. Loading and connect overlays from the base
 * fragment cover the first load and its retries, while LoadMoreListview drives the following pages
 * through onLoadMore.
 */
package com.duowan.groundhog.mctools.activity.workshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.ConnectLoadingFragment;
import com.duowan.groundhog.mctools.activity.user.UserBadgeRenderer;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.workshop.WorkRoomMemebers;
import com.selbezo.model.entity.workshop.WorkRoomMemebersResult;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class WorkshopMemberFragment extends ConnectLoadingFragment implements LoadMoreListview.OnLoadMoreListener, ApiCallback2<WorkRoomMemebersResult> {
    private Activity activity;
    private LoadMoreListview listView;
    private MemberAdapter adapter;
    /**
     * Set only by the one-argument constructor or restored from saved state, so it stays 0 if
     * neither happens.
     */
    private long workshopId;
    /**
     * One-based page number sent with each request: onLoadMore raises it before loading, onFailure
     * lowers it again, and refresh resets it to 1.
     */
    private int page = 1;
    /**
     * Becomes true whenever a reply holds at least one item, so paging stops only after an empty
     * page comes back.
     */
    private boolean hasMore;
    /**
     * Backing list read by MemberAdapter; onSuccess fills it, and a page-1 reply clears it first.
     */
    private List<WorkRoomMemebers> members = new ArrayList<WorkRoomMemebers>();

    public WorkshopMemberFragment() {
    }

    public WorkshopMemberFragment(long workshopId) {
        this.workshopId = workshopId;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_workshop_member, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The framework recreates the fragment through the no-argument constructor, which leaves
        // workshopId at 0, so the id written in onSaveInstanceState is read back here.
        if (savedInstanceState != null) {
            workshopId = savedInstanceState.getLong("workshopId");
        }
        activity = getActivity();
        listView = (LoadMoreListview) getView().findViewById(R.id.list);
        listView.setOnLoadMoreListener(this);
        adapter = new MemberAdapter();
        listView.setAdapter(adapter);
        // 0x00000000 is fully transparent ARGB, so the list shows through the loading and connect
        // overlays.
        getView().findViewById(R.id.loading).setBackgroundColor(0x00000000);
        getView().findViewById(R.id.connect).setBackgroundColor(0x00000000);
        // The retry button stays on the connect screen while the device is offline, and only
        // starts a load once a network is available.
        setConnectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    showConnectNetToast();
                    return;
                }
                hideConnect();
                showLoading();
                loadMembers();
            }
        });
        if (NetToolUtil.isNetworkAvailable(activity)) {
            showLoading();
            loadMembers();
        } else {
            showDefaultConnect();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("workshopId", workshopId);
    }

    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            try {
                ViewHolder holder;
                // A recycled view without a ViewHolder tag is inflated again, so the cast in the
                // else branch always receives a ViewHolder.
                if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder)) {
                    convertView = LayoutInflater.from(activity).inflate(
                            R.layout.workshop_member_list_item, null);
                    holder = new ViewHolder();
                    holder.avatarView = (ImageView) convertView.findViewById(R.id.profile);
                    holder.authTypeView = (ImageView) convertView.findViewById(R.id.auth_type_image);
                    holder.nameView = (TextView) convertView.findViewById(R.id.name);
                    holder.memberTypeView = (TextView)convertView.findViewById(R.id.member_type);
                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // position is below members.size() because getCount returns that size.
                final WorkRoomMemebers workRoomMemebers = members.get(position);
                if (workRoomMemebers != null) {
                    if(workRoomMemebers.user != null) {
                        if (!StringUtil.isBlank(workRoomMemebers.user.getAvatarUrl())) {
                            ImageLoader.loadAvatar(activity, workRoomMemebers.user.getAvatarUrl(), holder.avatarView);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.user_profile_default);
                        }
                        // The badge is hidden with GONE when it doesn't apply, so a recycled row
                        // never keeps the previous user's badge.
                        if (workRoomMemebers.user.isAuthed() && !StringUtil.isBlank(workRoomMemebers.user.authTypeImgUrl)) {
                            ImageLoader.loadImage(activity, workRoomMemebers.user.authTypeImgUrl,
                                    holder.authTypeView, true);
                            holder.authTypeView.setVisibility(View.VISIBLE);
                        } else {
                            holder.authTypeView.setVisibility(View.GONE);
                        }
                        // Only re-render the name when the row shows a different user
                        Integer nameTag = workRoomMemebers.user.hashCode();
                        if (!nameTag.equals(holder.nameView.getTag())) {
                            holder.nameView.setTag(nameTag);
                            UserBadgeRenderer.setNicknameWithBadges(activity, holder.nameView, workRoomMemebers.user, workRoomMemebers.user
                                    != null && !TextUtils.isEmpty(workRoomMemebers.user.permItemCodeStr), false, true, true, null);
                        }
                        // The listener is replaced on every bind, so a recycled row always opens
                        // the profile of the user it currently shows.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(activity, UserHomePageActivity.class)
                                        .putExtra("userId", workRoomMemebers.user.getUserId()));
                            }
                        });
                    }
                    // memberType 1 and 2 map to the two role labels, and any other value sets
                    // empty text, which clears a label left on a recycled row.
                    holder.memberTypeView.setText(workRoomMemebers.memberType == 1?"室长":(workRoomMemebers.memberType==2?"副室长":""));
                }
                view =  convertView;
            } catch (Throwable ex) {
                try {
                    Log.e("READW", "成员列表行异常: " + ex, ex);
                } catch (Throwable B) {
                
                }
                try {;
                    view = (convertView != null ? convertView : new TextView(
                            activity));
                } catch (Throwable B) {
                    view = (convertView != null ? convertView : new View(
                            activity));
                }
            }
            return view;
        }
    }

    private class ViewHolder {
        private ImageView avatarView;
        private ImageView authTypeView;
        private TextView nameView;
        private TextView memberTypeView;
    }

    @Override
    public void onLoadMore() {
        // page is raised only when online and more pages are expected; in every other path
        // finishLoading must run, or the footer indicator keeps spinning.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore) {
                page++;
                loadMembers();
            } else {
                listView.finishLoading();
                ToastUtil.showToast(activity.getApplicationContext(), "没有更多了");
            }
        } else {
            listView.finishLoading();
            ToastUtil.showToast(activity.getApplicationContext(), R.string.connect_net);
        }
    }

    /**
     * Setting page back to 1 makes onSuccess clear the list before adding the reply. When the
     * device is offline, nothing happens.
     */
    public void refresh() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            page = 1;
            loadMembers();
        }
    }

    public void loadMembers() {
        // The reply arrives through onSuccess or onFailure, and isRequestCancelled lets ApiClient
        // drop it once the fragment has left its activity.
        ApiClient.getInstance().getWorkshopMembers(workshopId, page, 20, this);
    }

    @Override
    public boolean isRequestCancelled() {
        return !isAdded();
    }

    @Override
    public void onSuccess(WorkRoomMemebersResult workRoomMemebersResult) {
        // A reply that arrives after the fragment is detached is ignored, because the views and
        // the activity may be gone.
        if (!isAdded()) return;
        if (page == 1) {
            members.clear();
        }
        if (workRoomMemebersResult != null && workRoomMemebersResult.items != null && workRoomMemebersResult.items.size() > 0) {
            members.addAll(workRoomMemebersResult.items);

            hasMore = true;
        } else {
            hasMore = false;
        }
        listView.finishLoading();
        adapter.notifyDataSetChanged();
        hideLoading();
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        if (!isAdded()) return;
        // Undoes the increment made by onLoadMore so the same page is asked for again; if page 3
        // fails, page returns to 2, and the next load-more requests 3.
        if (page > 1) {
            page--;
        }
        hideLoading();
        listView.finishLoading();
        ToastUtil.showToast(activity, errMsg);
    }

    public ListView getListView() {
        return listView;
    }
}
