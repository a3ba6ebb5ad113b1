/*
 * Shows the themed project groups of one resource base type in a pull-to-refresh expandable list.
 * ApiClient fetches the groups for baseTypeId and groupTypeId. onDataLoaded replaces the group
 * list and expands every group. Each group shows a title header over a single child row, which is
 * a grid of that group's projects. Tapping a project opens a screen chosen by the base type.
 * Touches on the root view and the list, and each project tap, notify the ActivityCallback
 * listener.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.map.MapResourceDownloadActivity;
import com.duowan.groundhog.mctools.activity.plug.SearchPluginListActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.skin.SkinSearchListActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureSearchListActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.McResourceProjectEntity;
import com.selbezo.model.entity.McResourceProjectListEntity;
import com.selbezo.model.entity.McResourceProjectListGroup;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ResourceSubjectFragment extends DelayedHintFragment
        implements ResourceCallback, PullToRefreshExpandableListView.OnRefreshListener,
        ApiCallback2<McResourceProjectListGroup> {
    private Activity activity;
    private LayoutInflater inflater;
    private ProjectGroupAdapter adapter;
    private List<McResourceProjectListEntity> groups = new ArrayList<McResourceProjectListEntity>();
    private int baseTypeId;//选择的资源类型
    /**
     * Sent with baseTypeId as the second key of the project-group request, and saved and restored
     * the same way.
     */
    private int groupTypeId;

    /**
     * Package-private so the touch and click listeners in the inner classes can reach it.
     */
    ActivityCallback listener;

    private PullToRefreshExpandableListView listView;

    public ResourceSubjectFragment() {
    }

    /**
     * Keeps both type ids and the listener for this instance. A fragment the system recreates uses
     * the no-argument constructor and takes the ids from saved state.
     */
    public ResourceSubjectFragment(int baseTypeId, int groupTypeId, ActivityCallback listener) {
        this.baseTypeId = baseTypeId;
        this.groupTypeId = groupTypeId;
        this.listener = listener;
    }

    @Override
    public void onLoadFailed(int code, String message) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        // Ends the pull-to-refresh animation even when the request fails; otherwise the spinner
        // would stay visible.
        listView.onRefreshComplete();
    }

    @Override
    public void onDataLoaded(McResourceProjectListGroup list) {
        if (!isAdded()) {
            return;
        }
        hideLoading();
        listView.onRefreshComplete();
        // A null or empty response keeps the groups already shown. A non-empty one replaces them
        // all: clear comes first, so repeated refreshes do not add duplicates.
        if (list != null && list.getGroupTypes() != null && list.getGroupTypes().size() > 0) {
            groups.clear();
            groups.addAll(list.getGroupTypes());
            adapter.notifyDataSetChanged();
            // Runs after notifyDataSetChanged so the group count matches the new data. Expanding
            // every group shows all grids at once.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                ((ExpandableListView) listView.getRefreshableView()).expandGroup(i);
            }
        }
    }

    @Override
    public void setCallback(Object... args) {
        // A null array throws. An empty array or a first argument of the wrong type is caught and
        // logged, and the listener stays unchanged.
        if (args == null) {
            throw new RuntimeException("Invalid arguments!");
        }
        try {
            this.listener = (ActivityCallback) args[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isNotAdded() {
        return !isAdded();
    }

    @Override
    public boolean onLoadHint(boolean isLazyLoad) {
        // Only a non-lazy hint shows the spinner and starts loading. The return value is true
        // either way.
        if (!isLazyLoad) {
            showLoading();
            loadData();
        }
        return true;
    }

    /**
     * Uses getView() and listView, so it needs onCreateView and onActivityCreated to have run.
     * When offline, it hides the list, shows the retry view and ends any refresh in progress.
     */
    public void loadData() {
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            listView.setVisibility(View.GONE);
            getView().findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
            showConnectNetToast();
            listView.onRefreshComplete();
            return;
        }
        listView.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.connet_view).setVisibility(View.GONE);
        ApiClient.getInstance().requestProjectGroups(this.baseTypeId, this.groupTypeId, this);
    }

    /**
     * A pull-to-refresh gesture runs the same request as the retry button and the first load.
     */
    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        final ResourceSubjectFragment fragment = this;
        adapter = new ProjectGroupAdapter();
        listView = (PullToRefreshExpandableListView) getView().findViewById(R.id.introduce_listview);
        ((ExpandableListView) listView.getRefreshableView()).setAdapter(adapter);
        listView.setOnRefreshListener(this);
        ((ExpandableListView) listView.getRefreshableView()).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the header click, so the groups expanded in onDataLoaded
                // can never be collapsed.
                return true;
            }
        });
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.loadData();
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fragment.listener != null) {
                    fragment.listener.onCallback();
                }
                return false;
            }
        });

        // Restores each id only when the constructor left it at zero and saved state exists.
        if (baseTypeId == 0 && savedInstanceState != null) {
            baseTypeId = savedInstanceState.getInt("baseTypeId");
        }
        if (groupTypeId == 0 && savedInstanceState != null) {
            groupTypeId = savedInstanceState.getInt("groupTypeId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.resource_subject_fragment, null);
        final ResourceSubjectFragment fragment = this;
        // Touches anywhere on the root view notify the listener too, not only touches on the list.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fragment.listener != null) {
                    fragment.listener.onCallback();
                }
                return false;
            }
        });

        this.inflater = inflater;
        return rootView;
    }

    class ProjectGroupAdapter extends BaseExpandableListAdapter {
        /**
         * Indexes straight into the group's project list, so positions that are out of range
         * throw.
         */
        public McResourceProjectEntity getProject(int groupPosition, int childPosition) {
            McResourceProjectListEntity list = groups.get(groupPosition);
            return list.getGroups().get(childPosition);
        }

        public String getGroupTitle(int groupId) {
            McResourceProjectListEntity list = groups.get(groupId);
            return list.getGroupType();
        }

        public Object getChild(int groupId, int childId) {
            return getProject(groupId, childId);
        }


        public long getChildId(int groupId, int childId) {
            return childId;
        }

        @Override
        public View getChildView(int groupId, int childId, boolean isLastChild, View convertView, ViewGroup parent) {
            GridView gridView;
            if (convertView == null) {
                // The child row is a grid layout. Its GridView is kept in the tag, so a recycled
                // row skips findViewById.
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.gridview_layout, null);
                gridView = (GridView) convertView.findViewById(R.id.gridview);
                convertView.setTag(gridView);
            } else {
                gridView = (GridView) convertView.getTag();
            }
            if (groups != null) {
                // A new grid adapter is created on each bind, so a recycled row always shows the
                // projects of the group it is now bound to.
                gridView.setAdapter(new ProjectItemAdapter(groups.get(groupId).getGroups()));
            }
            return convertView;
        }

        // each group shows all its projects in a single grid row
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        public Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        public int getGroupCount() {
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Headers show the group type string as the title; the view is reused through the tag in
         * the same way as the child rows.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView textView = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.map_classfy_title, null);
                textView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }
            String title = getGroupTitle(groupPosition);
            if (title != null) {
                textView.setText(title);
            }
            return convertView;
        }

        /**
         * Ids are only positions, and onDataLoaded replaces the whole list, so they cannot be
         * stable.
         */
        public boolean hasStableIds() {
            return false;
        }

        /**
         * The grid row itself is not selectable; taps are handled by the click listeners on each
         * grid cell.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Binds one group's projects into the grid. It keeps the list passed in rather than a copy.
     */
    class ProjectItemAdapter extends BaseAdapter {
        List<McResourceProjectEntity> items;

        public ProjectItemAdapter(List<McResourceProjectEntity> items) {
            this.items = items;
        }

        public McResourceProjectEntity getProject(int id) {
            return items.get(id);
        }


        public int getCount() {
            // A group whose project list is null shows an empty grid instead of throwing.
            return items == null ? 0 : items.size();
        }

        public Object getItem(int itemId) {
            return getProject(itemId);
        }

        public long getItemId(int position) {
            return position;
        }

        private class ItemViewHolder {
            ImageView icon;
            TextView title;
            TextView desc;
            TextView line;

            ItemViewHolder() {
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = inflater.inflate(R.layout.map_introduce_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.line = (TextView) convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            final McResourceProjectEntity project = getProject(position);
            if (project != null) {
                if (!StringUtil.isBlank(project.getGroupIcon())) {
                    ImageLoader.displayImage(activity, project.getGroupIcon(), holder.icon);
                }
                holder.title.setText(project.getTitle());
                holder.desc.setText(project.getIntroduction());
                // The divider shows at even positions and hides at odd ones; for example,
                // positions 0 and 2 show it, and 1 and 3 do not.
                if (position % 2 == 0) {
                    holder.line.setVisibility(View.VISIBLE);
                } else {
                    holder.line.setVisibility(View.GONE);
                }
            }
            // A new listener is attached on each bind and captures that bind's project, so a
            // recycled cell opens the project it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // Add-on types have no branch here, so, like servers, their taps open nothing.
                    if (baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
                        intent = new Intent(activity, MapResourceDownloadActivity.class);
                    } else if (baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
                        intent = new Intent(activity, SkinSearchListActivity.class);
                    } else if (baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
                        intent = new Intent(activity, SearchPluginListActivity.class);
                    } else if (baseTypeId == McResourceBaseTypeEnums.Server.getCode()) {
                        // servers open no page here
                    } else if (baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
                        intent = new Intent(activity, TextureSearchListActivity.class);
                    }
                    if (intent != null) {
                        // searchContent and groupId both carry the project id as a string; for
                        // example, id 7 sends "7" in both. Type 2 marks the request as a project,
                        // where the category fragment sends 1.
                        intent.putExtra("searchContent", "" + project.getId());
                        intent.putExtra("groupId", "" + project.getId());
                        intent.putExtra("title", project.getTitle());
                        intent.putExtra("type", 2);
                        startActivity(intent);
                    }
                    // The listener is told about every tap, including taps that start no activity.
                    if (listener != null) {
                        listener.onCallback();
                    }
                }
            });
            return convertView;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Each id is saved only when positive, matching the zero check that onActivityCreated uses
        // when restoring.
        if (baseTypeId > 0) {
            outState.putInt("baseTypeId", baseTypeId);
        }
        if (groupTypeId > 0) {
            outState.putInt("groupTypeId", groupTypeId);
        }
        super.onSaveInstanceState(outState);
    }


}
