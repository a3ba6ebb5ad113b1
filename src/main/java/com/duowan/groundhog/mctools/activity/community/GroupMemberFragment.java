/*
 * Loads a group's members and shows them in two grids: one lists masters followed by managers, the
 * other lists activity members. onActivityCreated finds the views, builds both adapters and reads
 * groupId from the host activity's intent. onLoadHint then fetches a GroupMember object into the
 * shared group field, and both adapters redraw from it. Each cell shows an avatar, nickname and
 * optional auth badge, and opens that user's home page when tapped. onLoadHint uses the adapters
 * on success, so it must run after onActivityCreated.
 */
package com.duowan.groundhog.mctools.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.community.GroupMember;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

public class GroupMemberFragment extends DelayedHintFragment {
    GridView memberGridView;
    MemberGridAdapter ownerAdapter;

    long groupId;

    GroupMember group;

    GridView activityGridView;
    MemberGridAdapter activityAdapter;

    private ScrollView scrollView;

    public ScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Blank text leaves the instruction view as it is; getView() means this can only be called
     * once the fragment's view exists.
     */
    public void setInstruction(String instruction) {
        if (!StringUtil.isBlank(instruction)) {
            TextView t = (TextView) getView().findViewById(R.id.vfans_instruction);
            UiUtil.setHtmlText(t, instruction);
        }
    }

    @Override
    public boolean onLoadHint(boolean isSilent) {
        // A silent call skips the request once data is loaded; a non-silent call always reloads.
        // The method returns true either way.
        if (!isSilent || group == null) {
            final GroupMemberFragment fragment = this;
            ApiClient.getInstance().loadGroupMembers(groupId, new ApiCallback2<GroupMember>() {
                @Override
                public void onApiSuccess(GroupMember data) {
                    // Results arriving after the fragment is detached are dropped, and a null
                    // result keeps whatever group was shown before.
                    if (fragment.getActivity() == null || !fragment.isAdded() || data == null) {
                        return;
                    }
                    group = data;
                    ownerAdapter.notifyDataSetChanged();
                    activityAdapter.notifyDataSetChanged();

                }

                @Override
                public void onApiFailure(int stateCode, String errorMessage) {
                    if (fragment.getActivity() == null || !fragment.isAdded()) {
                        return;
                    }
                    ToastUtil.showToast(fragment.getActivity(), errorMessage);
                }

                // Lets the API client stop delivering once the fragment is no longer added.
                @Override
                public boolean isCanceled() {
                    return !fragment.isAdded();
                }
            });
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        scrollView = (ScrollView) getView().findViewById(R.id.vfans_member_scrollview);
        View headerView = getView().findViewById(R.id.vfans_member_header);
        headerView.setFocusable(true);
        headerView.setFocusableInTouchMode(true);
        headerView.requestFocus();
        memberGridView = (GridView) getView().findViewById(R.id.gridview);
        ownerAdapter = new MemberGridAdapter(1);
        memberGridView.setAdapter(ownerAdapter);

        // Falls back to -1 when the intent carries no groupId extra.
        groupId = getActivity().getIntent().getLongExtra("groupId", -1);

        activityGridView = (GridView) getView().findViewById(R.id.activity_member_gridview);
        activityAdapter = new MemberGridAdapter(2);
        activityGridView.setAdapter(activityAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vfans_member_fragment, null);
    }

    class MemberGridAdapter extends BaseAdapter {

        int mode; // 1-owner 2-activity

        public MemberGridAdapter(int mode) {
            super();
            this.mode = mode;
        }

        @Override
        public int getCount() {
            if (mode == 1) {
                // Master and manager counts are each taken as zero when the group or its list is
                // missing.
                int masterCount = group == null || group.master == null ? 0 : group.master.size();
                int managerCount = group == null || group.manager == null ? 0 : group.manager.size();
                // Masters come first, so 1 master and 3 managers give 4 cells.
                return masterCount + managerCount;
            } else {
                // A missing group or activity list, or an empty one, gives an empty grid.
                return (group == null || group.activity == null || group.activity.size() < 1) ? 0
                        : group.activity.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Positions below the master count return masters; later ones index managers after
            // subtracting that count. With 2 masters and 3 managers, position 3 returns manager 1.
            if (mode == 1) {
                if (group.master != null && position < group.master.size()) {
                    return group.master.get(position);
                }
                int masterCount = group == null || group.master == null ? 0 : group.master.size();
                if (group != null && group.manager != null && position < group.manager.size() + masterCount) {
                    return group.manager.get(position - masterCount);
                }
            } else {
                if (group != null && group.activity != null && position < group.activity.size()) {
                    return group.activity.get(position);
                }
            }
            // Out-of-range positions and lists that are not loaded give null, which getView treats
            // as an empty cell.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_community_forum_owner, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.authIcon = (ImageView) convertView.findViewById(R.id.auth_type_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final UserInfo user = (UserInfo) getItem(position);
            // A null item leaves the cell exactly as it was inflated or recycled.
            if (user == null) {
                return convertView;
            }

            // Master cells get one name color, and managers and activity members get another.
            if (mode == 1 && group.master != null && position < group.master.size()) {
                holder.nameView.setTextColor(0xffe99e29);
            } else {
                holder.nameView.setTextColor(0xffa08161);
            }

            // With a blank avatar URL the icon is not touched, so a recycled cell keeps its
            // earlier image.
            if (!StringUtil.isBlank(user.getAvatarUrl())) {
                ImageLoader.loadAvatar(getActivity(), user.getAvatarUrl(), holder.icon);
            }

            // The badge shows only when userAuthStatus is positive and a badge URL is present.
            if (user.userAuthStatus <= 0 || StringUtil.isBlank(user.authTypeImgUrl)) {
                holder.authIcon.setVisibility(View.GONE);
            } else {
                holder.authIcon.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getActivity(), user.authTypeImgUrl, holder.authIcon, true);
            }

            if (!StringUtil.isBlank(user.getNickName())) {
                holder.nameView.setText(user.getNickName());
            }
            // Set on every bind so a recycled cell opens the user it now shows, not the one it
            // showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), UserHomePageActivity.class);
                    intent.putExtra("userId", user.getUserId());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView nameView;
            ImageView authIcon;
        }

    }

    @Override
    public void onResume() {
        // Only delegates to the base class.
        super.onResume();
    }
}
