/*
 * Lists the user's local worlds inside MyResourceActivity and pairs each WorldItem with the
 * downloaded resource or review record that the activity holds for the same id. It also provides a
 * per-world action menu and a multi-select delete mode. The activity owns the world, resource and
 * review lists. reloadList copies the world list into worldItems, the BaseAdapter draws rows from
 * that copy, and selectedPositions holds indices into it. Slow work (grouping backups, deleting
 * folders and records, copying worlds, removing add-ons) runs on Engine's executor, and results
 * return through the Handler or runOnUiThread. onActivityCreated must run first, because it
 * creates the stores, the inflater and the list that everything else uses.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.duowan.groundhog.mctools.activity.fragment.FunctionalActivity;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.map.local.MapFolderSelectActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.review.MapDetailActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.web.WebNormalActivity;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadingDialog;
import com.selbezo.app.widget.MapMenuDialog;
import com.selbezo.base.Engine;
import com.selbezo.model.Constant;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.core.world.LevelManager;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.MapBackup;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.persistence.MapBackupDao;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.Callback;
import com.selbezo.util.FileUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MyResourceMapFragment extends BaseLoadingFragment {

    /**
     * Set in onActivityCreated from the host activity and used by the adapter to inflate rows;
     * onCreateView uses its own parameter instead.
     */
    LayoutInflater inflater;
    /**
     * The fragment's own copy of the activity's world list, which the adapter reads and reloadList
     * refills. It is volatile because deleteSelected reads it on a worker thread after the UI
     * thread has assigned it.
     */
    volatile List<WorldItem> worldItems;
    /**
     * While true, each row shows its delete marker instead of its status layout, row taps do
     * nothing, and only the marker toggles selection.
     */
    public boolean editMode;
    private ListView listView;
    private MyResourceActivity activity;
    View bottomBar;
    Button selectAllButton, deleteButton, cancelButton;
    /**
     * Indices into worldItems chosen for deletion. The list object itself is the lock for every
     * change to the selection. The values are boxed Integers, so removing an entry needs an
     * Integer argument rather than an int.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    /**
     * Holds downloaded resource rows; deleteSelected removes entries from it by id.
     */
    McResourcesDao resourceStore;
    /**
     * Turns a TBReview into an McResources for display and deletes review rows by id.
     */
    ReviewDao localResourceStore;
    /**
     * Created on the first showMenu and reused for every row; onDestroy dismisses it and drops the
     * reference.
     */
    MapMenuDialog menuDialog;
    private LoadingDialog loadingDialog;
    private MapBackupDao backupStore;
    /**
     * Backups grouped by their mapFolder value; showMenu looks them up by the world folder's name.
     * loadBackups builds a new map on a worker thread and swaps it in whole, so readers never see
     * a half-filled map.
     */
    public volatile Map<String, List<MapBackup>> mapBackupsByFolder = new HashMap<String, List<MapBackup>>();

    /**
     * Receives messages posted from worker threads. The isAdded check drops any message that
     * arrives after the fragment has been detached.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()) {
                return;
            }
            // Message 0 (sent by refresh) rebuilds the rows from data the activity already holds.
            // Messages 1 (sent after a delete) and 8 make the activity load its data again.
            if (msg.what == 0) {
                reloadList();
            } else if (1 == msg.what) {
                activity.loadData();
            } else if (8 == msg.what) {
                activity.loadData();
            }
        }
    };

    /**
     * If inflation throws, a plain hint view is returned instead. That view has none of the list
     * ids, so the setup in onActivityCreated fails and its catch logs the failure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return inflater.inflate(R.layout.my_maps, null);
        } catch (Throwable e) {
            readwLog("mapTab.onCreateView", e);
            return readwEmptyView();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The host must be a MyResourceActivity. A ClassCastException here is caught at the
            // end of this method, but activity stays null, so nothing is logged.
            activity = (MyResourceActivity) getActivity();
            // The stores are created with the activity as context before any button or list
            // callback can use them.
            backupStore = new MapBackupDao(activity);
            resourceStore = new McResourcesDao(activity);
            localResourceStore = new ReviewDao(activity);
            this.inflater = LayoutInflater.from(activity);
            // Starts empty; the first reloadList fills it from the activity.
            this.worldItems = new ArrayList<WorldItem>();

            bottomBar = getView().findViewById(R.id.btn_list);
            cancelButton = (Button) getView().findViewById(R.id.cancel);
            // Leaves edit mode and empties the selection; notifyDataSetChanged redraws the rows
            // without delete markers.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editMode = false;
                    bottomBar.setVisibility(View.GONE);
                    synchronized (selectedPositions) {
                        selectedPositions.clear();
                    }
                    activity.updateBottomBar();
                    adapter.notifyDataSetChanged();
                }
            });
            deleteButton = (Button) getView().findViewById(R.id.delt);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelected();
                }
            });
            selectAllButton = (Button) getView().findViewById(R.id.select_all);
            // Toggles between selecting nothing and selecting every index. With three worlds, the
            // selection becomes [0, 1, 2], and updateSelectAllState then marks the button selected
            // because 3 equals 3.
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    synchronized (selectedPositions) {
                        if (selectAllButton.isSelected()) {
                            selectedPositions.clear();
                            adapter.notifyDataSetChanged();
                        } else {
                            // With an empty list the selection is left unchanged and the button
                            // stays unselected.
                            if (worldItems != null && worldItems.size() > 0) {
                                selectedPositions.clear();
                                for (int i = 0; i < worldItems.size(); i++) {
                                    selectedPositions.add(i);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    updateSelectAllState();
                }
            });

            listView = (ListView) getView().findViewById(R.id.list);
            View toMapView = getView().findViewById(R.id.to_maps);
            toMapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticsUtil.onEvent(activity, "map_library", null);
                    activity.startActivity(new Intent(activity, MapManagerActivity.class));
                }
            });
            // Gives the activity a reference to this fragment; the adapter is attached only after
            // worldItems exists.
            this.activity.setMapFragment(this);
            listView.setAdapter(adapter);
        } catch (Throwable e) {
            if (activity != null) {
                activity.logCrash("mapList.init", e);
            }
        }
    }

    /**
     * Skipped entirely for the ChinaGame install type. The map then stays as it was (empty at
     * first), so the menu shows zero backups.
     */
    public void loadBackups() {
        if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
            return;
        }

        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // This check runs on the worker thread; a fragment that was detached before the
                // task started does no work.
                if (!isAdded()) {
                    return;
                }
                try {
                    if (backupStore != null) {
                        // Groups backups by folder. For example, two backups of folder A and one
                        // of folder B give {A: [b1, b2], B: [b3]}.
                        List<MapBackup> mapBackups = backupStore.findNotAutoBackups();
                        Map<String, List<MapBackup>> byFolder = new HashMap<String, List<MapBackup>>();
                        if (mapBackups != null && mapBackups.size() > 0) {
                            for (MapBackup mapBackup : mapBackups) {
                                List<MapBackup> mapBackupList;
                                if (byFolder.containsKey(mapBackup.mapFolder)) {
                                    mapBackupList = byFolder.get(mapBackup.mapFolder);
                                } else {
                                    mapBackupList = new ArrayList<MapBackup>();
                                }
                                mapBackupList.add(mapBackup);
                                byFolder.put(mapBackup.mapFolder, mapBackupList);
                            }
                        }
                        // The map is published only after it is fully built. An exception leaves
                        // the previous map in place.
                        mapBackupsByFolder = byFolder;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each row joins one world with its matching record and wires up the menu and the delete
     * marker. The listeners capture position, so they must be set again on every bind.
     */
    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MapItemViewHolder holder;
            View view;
            // A recycled row reuses the view references cached in its tag instead of looking them
            // up again.
            if (convertView == null) {
                view = inflater.inflate(R.layout.my_res_map_item, null);
                holder = new MapItemViewHolder((ImageView) view.findViewById(R.id.my_res_map_item_img), (TextView) view.findViewById(R.id.my_res_map_item_name), (TextView) view.findViewById(R.id.my_res_map_item_category),
                        (TextView) view.findViewById(R.id.my_res_map_item_time), (TextView) view.findViewById(R.id.my_res_map_item_size), view.findViewById(R.id.my_res_map_item_status_layout),
                        (ImageView) view.findViewById(R.id.my_res_map_item_del_status), (TextView) view.findViewById(R.id.version), (ImageView) view.findViewById(R.id.my_res_map_menue_btn));
                view.setTag(holder);
            } else {
                holder = (MapItemViewHolder) convertView.getTag();
                view = convertView;
            }
            if (editMode) {
                holder.statusLayout.setVisibility(View.GONE);
                holder.deleteStatusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.deleteStatusView.setVisibility(View.GONE);
            }
            // The version label is hidden by default. Only ResourceCache.showVersions, called for
            // non-review resources that have a base type, can show it again.
            holder.versionView.setVisibility(View.GONE);

            final WorldItem worldItem = (WorldItem) getItem(position);
            if (worldItem == null) {
                return view;
            }
            // The lookup tries the downloaded resources first, then the review list converted to a
            // resource. When both give null, the row is drawn as a local-only world. Both finders
            // return null for ids below 1.
            McResources mcRes = findResourceById(worldItem.getId());
            if (mcRes == null) {
                mcRes = localResourceStore.toResources(findReviewById(worldItem.getId()));
            }
            // A final copy so the click listeners below can capture it.
            final McResources mcResFinal = mcRes;
            if (mcRes == null) {
                // 本机的图
                ImageLoader.loadImage(activity, R.drawable.my_resource_default_image2, holder.iconView);
                holder.categoryView.setVisibility(View.VISIBLE);
                // A red category label marks a world that has no server record.
                holder.categoryView.setTextColor(0xFFFF0000);
                holder.categoryView.setText(getResources().getString(R.string.local_resource));

                holder.timeView.setText("");
            } else {
                // 线上的图
                if (mcRes.isReview) {
                    String iconImage = mcRes.getCoverImage();
                    Integer verify = mcRes.verify;
                    if (StringUtil.isBlank(iconImage)) {
                        ImageLoader.loadImage(activity, R.drawable.review_resource_map, holder.iconView);
                    } else {
                        if (!iconImage.contains("http://") && !iconImage.contains("https://")) {
                            iconImage = "http://img.resources.example" + iconImage;
                        }
                        ImageLoader.displayImage(activity, iconImage, holder.iconView, true, null, null, getResources().getDrawable(R.drawable.review_resource_map), null);
                    }
                    // A null or -1 verify value is shown as not yet reviewed, in red; any other
                    // value is shown as reviewed.
                    if (verify == null || verify.intValue() == -1) {
                        holder.timeView.setText(Html.fromHtml("助审资源<font color=\"red\">(未审核)</font>"));
                    } else {
                        holder.timeView.setText(String.format("助审资源(%s)", "已审核"));
                    }
                } else {
                    // A blank cover clears the image so that a recycled row does not keep the
                    // previous world's picture.
                    String imgPath = mcRes.getCoverImage();
                    if (StringUtil.isBlank(imgPath)) {
                        holder.iconView.setImageBitmap(null);
                    } else {
                        if (!imgPath.contains("http://") && !imgPath.contains("https://")) {
                            imgPath = "http://img.resources.example" + imgPath;
                        }
                        ImageLoader.displayImage(activity, imgPath, holder.iconView, true, null, null, null, null);
                    }
                    // The brief description fills the time line; a blank one clears it for the
                    // same recycling reason.
                    String timeStr = mcRes.getBriefDesc();
                    if (!StringUtil.isBlank(timeStr)) {
                        holder.timeView.setText(timeStr);
                    } else {
                        holder.timeView.setText("");
                    }
                    // Any failure while parsing or showing versions hides the label instead of
                    // breaking the row.
                    try {
                        Integer baseTypeId = mcRes.getBaseTypeId();
                        if (baseTypeId != null && holder.versionView != null) {
                            ResourceCache.showVersions(AppUtil.parseServerVersions(mcRes.getResVersion()), baseTypeId, holder.versionView);
                        }
                    } catch (Throwable e) {
                        try {
                            if (holder.versionView != null) {
                                holder.versionView.setVisibility(View.GONE);
                            }
                        } catch (Throwable x) {
                        }
                    }
                }
                // The category label is grey when the record has a type name and hidden otherwise.
                String categoryStr = mcRes.getTypeName();
                if (!StringUtil.isBlank(categoryStr)) {
                    holder.categoryView.setVisibility(View.VISIBLE);
                    holder.categoryView.setText(categoryStr);
                    holder.categoryView.setTextColor(0xFF8F8E8B);
                } else {
                    holder.categoryView.setVisibility(View.GONE);
                }
            }

            holder.nameView.setText(worldItem == null ? "" : worldItem.getShowName());

            // The menu button and the whole row open the same menu. In edit mode the row listener
            // is removed, so a tap on the row does nothing.
            holder.menuButton.setVisibility(View.VISIBLE);
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenu(position, mcResFinal, worldItem);
                }
            });
            if (!editMode) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenu(position, mcResFinal, worldItem);
                    }
                });
            } else {
                view.setOnClickListener(null);
            }

            // The marker image is reset on every bind because recycled views keep the previous
            // row's state.
            if (selectedPositions.contains(position)) {
                holder.deleteStatusView.setBackgroundResource(R.drawable.close_select);
            } else {
                holder.deleteStatusView.setBackgroundResource(R.drawable.close_normal);
            }
            holder.deleteStatusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Boxing to Integer makes remove take the Object overload and drop this value.
                    // An int would remove by index: for example, with selection [4, 7] and
                    // position 4, an int would try to remove index 4.
                    Integer id = position;
                    synchronized (selectedPositions) {
                        if (selectedPositions.contains(id)) {
                            selectedPositions.remove(id);
                            v.setBackgroundResource(R.drawable.close_normal);
                        } else {
                            selectedPositions.add(id);
                            v.setBackgroundResource(R.drawable.close_select);
                        }
                        // Called inside the lock so the select-all state matches the selection
                        // just changed.
                        updateSelectAllState();
                    }
                }
            });
            return view;
        }

        @Override
        public long getItemId(int position) {
            return listView.getId();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions past the end, for example while the list is being
            // refilled.
            if (worldItems != null && worldItems.size() > position) {
                return worldItems.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Creates the list on demand so that a count requested before setup gives 0.
            if (worldItems == null) {
                worldItems = new ArrayList<WorldItem>();
            }
            return worldItems.size();
        }
    };

    /**
     * Posts message 0 so the rebuild runs on the handler's thread even when the caller is a worker
     * thread.
     */
    public void refresh() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * All are selected only when the selection is not empty and its size equals the world count.
     * For example, 2 of 3 leaves the button unselected, and so does 0 of 0.
     */
    public void updateSelectAllState() {
        if (selectedPositions != null && selectedPositions.size() > 0 && worldItems != null && worldItems.size() == selectedPositions.size()) {
            selectAllButton.setTextColor(getResources().getColor(R.color.white));
            selectAllButton.setSelected(true);
        } else {
            selectAllButton.setTextColor(getResources().getColor(R.color.select_all_text_color_nor));
            selectAllButton.setSelected(false);
        }
    }

    /**
     * Touches views, so it must run on the UI thread. It ends edit mode and hides the bar before
     * copying the activity's current world list.
     */
    protected void reloadList() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        editMode = false;
        bottomBar.setVisibility(View.GONE);
        activity.updateBottomBar();

        if (worldItems == null) {
            worldItems = new ArrayList<WorldItem>();
        }
        // Clear and addAll run under the list's lock so deleteSelected never maps positions
        // against a half-filled list.
        synchronized (worldItems) {
            worldItems.clear();
            List<WorldItem> comResources = activity.getWorldList();
            if (comResources != null && comResources.size() > 0) {
                worldItems.addAll(comResources);
            }
        }
        adapter.notifyDataSetChanged();
        // Shows the empty placeholder when no worlds remain and the content otherwise.
        if (worldItems == null || worldItems.size() <= 0) {
            getView().findViewById(R.id.content_no).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.content).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.content_no).setVisibility(View.GONE);
            getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear scan of the activity's resource list. It returns null when there is no activity, the
     * list is null or empty, or the id is below 1. Each id is unboxed before the comparison with
     * id.
     */
    public McResources findResourceById(long id) {
        if (activity == null || activity.getResourceList() == null || activity.getResourceList().size() < 1 || id < 1) {
            return null;
        }
        for (McResources mcResources : activity.getResourceList()) {
            if (mcResources.getId() != null && mcResources.getId() == id) {
                return mcResources;
            }
        }
        return null;
    }

    /**
     * Same scan over the review list. It reads activity without a null check, so the activity must
     * still be attached.
     */
    public TBReview findReviewById(long id) {
        if (activity.getReviewList() == null || activity.getReviewList().size() < 1 || id < 1) {
            return null;
        }
        for (TBReview review : activity.getReviewList()) {
            if (review.getId() != null && review.getId() == id) {
                return review;
            }
        }
        return null;
    }

    /**
     * With no worlds it only shows a toast and lets the activity refresh its bar. Otherwise it
     * shows the delete markers and the bottom bar.
     */
    public void enterEditMode() {
        if (worldItems.size() <= 0) {
            Toast.makeText(activity, getResources().getString(R.string.myresource_map_no_map_to_delete_tip), Toast.LENGTH_SHORT).show();
            activity.updateBottomBar();
            return;
        }
        editMode = true;
        updateSelectAllState();
        bottomBar.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when it actually left edit mode, so the caller can tell whether anything
     * changed.
     */
    public boolean cancelEditMode() {
        if (editMode) {
            editMode = false;
            synchronized (selectedPositions) {
                selectedPositions.clear();
            }
            bottomBar.setVisibility(View.GONE);
            activity.updateBottomBar();
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * An empty selection is refused on the UI thread with a tip; the real work runs on the
     * executor.
     */
    protected void deleteSelected() {
        if (selectedPositions.size() == 0) {
            ToastUtil.showTip(activity, getResources().getString(R.string.myresource_map_choose_to_delete_tip));
            return;
        }
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The same conditions are checked again on the worker thread, because the fragment
                // or the lists may have changed since the tap.
                if (!isAdded() || worldItems == null || worldItems.size() < 1 || selectedPositions == null || selectedPositions.size() < 1) {
                    return;
                }
                // Worlds with an id found among the downloaded resources go into localIds (for
                // resourceStore). Those found only among reviews go into remoteIds (for
                // localResourceStore). Worlds matching neither only lose their folder. For
                // example, if position 0 has id 15 and is found among resources and position 2 has
                // id 0, then localIds is {15}, remoteIds is empty, and both folders are deleted.
                HashSet<Long> localIds = new HashSet<Long>();
                HashSet<Long> remoteIds = new HashSet<Long>();

                // Both locks are held so that neither the selection nor the world list changes
                // while positions are turned into worlds.
                synchronized (selectedPositions) {
                    synchronized (worldItems) {
                        for (Integer pos : selectedPositions) {
                            // Positions past the current list size are skipped.
                            if (isAdded() && pos != null && worldItems.size() > pos) {
                                WorldItem world = worldItems.get(pos);
                                if (world != null) {
                                    if (world.getId() > 0) {
                                        if (findResourceById(world.getId()) == null) {
                                            if (findReviewById(world.getId()) != null) {
                                                remoteIds.add(world.getId());
                                            }
                                        } else {
                                            localIds.add(world.getId());
                                        }
                                    }
                                    // 删除地图文件夹
                                    File folder = world.getFolder();
                                    if (folder != null) {
                                        FileUtil.deleteFile(folder);
                                    }
                                }
                            }
                        }
                        selectedPositions.clear();
                        if (resourceStore != null) {
                            resourceStore.deleteByIds(localIds);
                        }
                        if (localResourceStore != null) {
                            localResourceStore.deleteByIds(remoteIds);
                        }
                        // Message 1 makes the activity reload its data, so the list reflects the
                        // deleted folders.
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        });

        // The bar is hidden at once on the UI thread, without waiting for the worker to finish.
        bottomBar.setVisibility(View.GONE);
        activity.updateBottomBar();
    }

    /**
     * The backup count comes from the folder name. For example, a world in folder abc with two
     * grouped backups calls updateCount(2); a world with no folder or no entry calls
     * updateCount(0). The single dialog is refilled with this row's data on every call.
     */
    public void showMenu(final Integer position, final McResources mcRes, final WorldItem worldItem) {
        backupCount = 0;
        Map<String, List<MapBackup>> backups = mapBackupsByFolder;
        if (worldItem.getFolder() != null && backups.containsKey(worldItem.getFolder().getName())) {
            backupCount = backups.get(worldItem.getFolder().getName()).size();
        }
        if (menuDialog == null) {
            menuDialog = new MapMenuDialog(activity, 1);
        }
        menuDialog.setMapInfoWithAddons(worldItem.getShowName(), worldItem.getSize(), 0, 0, worldItem.hasAddon);
        menuDialog.setCallback(createMenuCallback(position, mcRes, worldItem));
        menuDialog.updateCount(backupCount);
        // The introduce entry appears only when a server record matched, and review mode is turned
        // on only for review records.
        menuDialog.setIntroduceVisible(mcRes != null);
        menuDialog.setReviewMode(mcRes != null && mcRes.isReview);
        menuDialog.show();
    }

    /**
     * A new listener is made on each call, so the shared dialog always acts on the row that opened
     * it.
     */
    public MapMenuDialog.MenuItemClickListener createMenuCallback(final Integer position, final McResources resources, final WorldItem worldItem) {
        return new MenuClickListener(worldItem, resources, position);
    }

    public void dismissMenu() {
        if (menuDialog != null) {
            menuDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            loadBackups();
            refresh();
        } catch (Throwable e) {
            if (activity != null) {
                activity.logCrash("mapTab.onResume", e);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (menuDialog != null) {
                menuDialog.dismiss();
                menuDialog = null;
            }
        } catch (Throwable e) {
        }
        activity = null;
    }

    /**
     * Captures the world, its record and its row position at the moment the menu opened, and
     * dispatches on the clicked view id. A branch that fails reports through readwMenuFail and
     * returns. Branches that succeed reach dismissMenu, and the outer catch covers the rest.
     */
    class MenuClickListener implements MapMenuDialog.MenuItemClickListener {
        final WorldItem worldItem;
        final McResources resources;
        final Integer position;

        MenuClickListener(WorldItem worldItem, McResources resources, Integer position) {
            this.worldItem = worldItem;
            this.resources = resources;
            this.position = position;
        }

        @Override
        public void onMenuItemClick(int id) {
            try {
                switch (id) {
                    // The world is wrapped in a HashMap keyed by 0, so it travels as a
                    // serializable extra, together with operType 1.
                    case R.id.btn_export:
                        try {
                            Map<Integer, WorldItem> downers = new HashMap<Integer, WorldItem>();
                            downers.put(0, worldItem);
                            Intent intent = new Intent(activity, MapFolderSelectActivity.class);
                            intent.putExtra("operType", 1);
                            intent.putExtra("worldItem", (HashMap<Integer, WorldItem>) downers);
                            activity.startActivity(intent);
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    // The naming dialog is prefilled with the world name plus a backup suffix. Its
                    // callback expects [name, dialog]. It shows the loading dialog, which
                    // copyWorld's callback later hides.
                    case R.id.btn_copy: {
                        try {
                            DialogHelper.showNamingDialog(activity, worldItem.getShowName() + "备份", new Callback() {
                                @Override
                                public void invoke(Object... params) {
                                    if (params != null && params.length == 2) {
                                        String folderName = params[0].toString();
                                        Dialog dialog = (Dialog) params[1];
                                        dialog.dismiss();
                                        ToastUtil.showHint(activity, "开始存档");
                                        showLoading("");
                                        copyWorld(folderName, worldItem);
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    }
                    // Opens the backup management web page. If that fails a toast is shown, and
                    // only if the toast also fails does it go through readwMenuFail.
                    case R.id.btn_manager:
                        try {
                            String url = Constant.MAP_BACKUP_URL;
                            Intent mapMessageIntent = new Intent(activity, WebNormalActivity.class);
                            mapMessageIntent.putExtra("url", url);
                            mapMessageIntent.putExtra("title", "备份管理");
                            startActivity(mapMessageIntent);
                        } catch (Throwable e) {
                            try {
                                ToastUtil.showMessage(activity.getApplicationContext(), "打开备份管理失败");
                            } catch (Throwable x) {
                                readwMenuFail(id, x);
                                return;
                            }
                        }
                        break;
                    case R.id.btn_change: {
                        try {
                            Intent intent = new Intent(activity, FunctionalActivity.class);
                            // The world itself is passed as an extra to the functional screen.
                            intent.putExtra("worldItem", worldItem);
                            activity.startActivity(intent);
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    }
                    case R.id.btn_encrypt:
                        try {
                            ToastUtil.showMessage(activity.getApplicationContext(), "底层功能正在开发中，敬请期待！");
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    // Asks for confirmation first; DeleteAddonCallback does the removal only when
                    // the user confirms.
                    case R.id.btn_delete_addon: {
                        try {
                            DialogHelper.showSimpleConfirmDialog(activity, activity.getResources().getString(R.string.map_delt_addons), new DeleteAddonCallback());
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    }
                    // The rename flow: naming dialog, then LevelManager.renameLevel, then on
                    // result "1" the folder is renamed, the activity's lists are updated in place
                    // and the rows are rebuilt. Any other result shows the failure toast.
                    case R.id.btn_rename: {
                        try {
                            String oldName = worldItem.getShowName();
                            DialogHelper.showNamingDialog(activity, oldName, new Callback() {
                                @Override
                                public void invoke(Object... params) {
                                    if (params != null && params.length == 2) {
                                        showLoading("");
                                        String text = params[0].toString();
                                        Dialog dialog = (Dialog) params[1];
                                        dialog.dismiss();
                                        // Keeping the same name skips the rename and only hides
                                        // the loading dialog.
                                        if (!text.equals(worldItem.getShowName())) {
                                            try {
                                                LevelManager.renameLevel(activity, worldItem, text, new Callback() {
                                                    @Override
                                                    public void invoke(Object... params) {
                                                        if (params != null && "1".equals(params[0].toString())) {
                                                            File folder = worldItem.getFolder();
                                                            String oldPath = folder.getAbsolutePath();
                                                            // The new folder is a sibling of the old one named
                                                            // after the entered text. For example, /a/b/abc
                                                            // renamed to new gives /a/b/new.
                                                            String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + text;
                                                            if (folder.exists()) {
                                                                folder.renameTo(new File(newPath));
                                                            }
                                                            // The matching record is taken out, retitled and put
                                                            // back at the row's position. If anything fails, the
                                                            // activity reloads everything instead.
                                                            try {
                                                                if (resources != null) {
                                                                    if (resources.isReview) {
                                                                        TBReview curreview = findReviewById(resources.getId());
                                                                        activity.getReviewList().remove(curreview);
                                                                        curreview.setTitle(text);
                                                                        activity.getReviewList().add(position, curreview);
                                                                    } else {
                                                                        McResources currentResource = resources;
                                                                        activity.getResourceList().remove(currentResource);
                                                                        currentResource.setTitle(text);
                                                                        activity.getResourceList().add(position, currentResource);
                                                                    }
                                                                }
                                                                // A fresh WorldItem is built for the renamed folder
                                                                // and given the old id and size, so the row still
                                                                // matches its record.
                                                                WorldItem curelement = new WorldItem(new File(newPath));
                                                                curelement.setId(worldItem.getId());
                                                                curelement.setSize(worldItem.getSize());
                                                                activity.getWorldList().remove(worldItem);
                                                                activity.getWorldList().add(position, curelement);
                                                                reloadList();
                                                            } catch (Exception e) {
                                                                activity.loadData();
                                                                e.printStackTrace();
                                                            }
                                                            hideLoadingDialog();
                                                            ToastUtil.showTipRes(activity.getApplicationContext(), R.string.toast_change_success);
                                                        } else {
                                                            hideLoadingDialog();
                                                            ToastUtil.showTipRes(activity.getApplicationContext(), R.string.toast_change_faild);
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                                hideLoadingDialog();
                                                e.printStackTrace();
                                            }
                                        } else {
                                            hideLoadingDialog();
                                        }
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    }
                    // Needs a server record with an id of at least 1. Non-review records open the
                    // resource detail for the Map type; review records open the map detail with
                    // the id as a string and baseType 1.
                    case R.id.btn_introduce:
                        try {
                            Intent intent;
                            if (resources == null || resources.getId() == null || resources.getId() < 1) {
                                ToastUtil.showMessageRes(activity.getApplicationContext(), R.string.mcfloat_introduce_none);
                                // This return skips dismissMenu, so the menu stays open behind the
                                // toast.
                                return;
                            }
                            if (!resources.isReview) {
                                ResourceDetailActivity.startDetailActivity(activity, McResourceBaseTypeEnums.Map.getCode(), resources.getId());
                            } else {
                                intent = new Intent(activity, MapDetailActivity.class);
                                intent.putExtra("detailId", "" + resources.getId());
                                intent.putExtra("baseType", 1);
                                intent.putExtra("title", resources.getTitle());
                                startActivity(intent);
                            }
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    // After confirmation, the selection is replaced with just this row and
                    // deleteSelected is reused, so single delete follows the same path as batch
                    // delete.
                    case R.id.btn_delt:
                        try {
                            DialogHelper.showSimpleConfirmDialog(activity, activity.getResources().getString(R.string.mcfloat_map_delt), new Callback() {
                                @Override
                                public void invoke(Object... params) {
                                    if (params != null && params.length == 1 && "1".equals(params[0].toString())) {
                                        synchronized (selectedPositions) {
                                            selectedPositions.clear();
                                            selectedPositions.add(position);
                                        }
                                        deleteSelected();
                                    }
                                }
                            });
                        } catch (Throwable e) {
                            readwMenuFail(id, e);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                dismissMenu();
            } catch (Throwable e) {
                readwMenuFail(id, e);
            }
        }

        /**
         * Each step is guarded separately, so a failing dismiss does not stop the logging. The log
         * tag ends with the clicked id, and the toast shows the exception's simple name followed
         * by its message when there is one.
         */
        private void readwMenuFail(int id, Throwable e) {
            try {
                dismissMenu();
            } catch (Throwable x) {
                // ignore
            }
            try {
                if (activity != null) {
                    activity.logCrash("myResourceMapMenu/" + id, e);
                    ToastUtil.showMessage(activity.getApplicationContext(), "操作失败：" + e.getClass().getSimpleName() + (e.getMessage() == null ? "" : " " + e.getMessage()));
                }
            } catch (Throwable x) {
                // ignore
            }
        }

        /**
         * On confirmation "1", removes the two pack list files and the two pack folders from the
         * world folder on a worker thread. It then clears hasAddon so the next showMenu reflects
         * the change, and posts the toast to the UI thread.
         */
        class DeleteAddonCallback implements Callback {
            @Override
            public void invoke(Object... params) {
                if (params != null && params.length == 1 && "1".equals(params[0].toString())) {
                    Engine.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            try {
                                FileUtil.deleteFile(new File(worldItem.getFolder(), "world_behavior_packs.json"));
                                FileUtil.deleteFile(new File(worldItem.getFolder(), "world_resource_packs.json"));
                                FileUtil.deleteFile(new File(worldItem.getFolder(), "behavior_packs"));
                                FileUtil.deleteFile(new File(worldItem.getFolder(), "resource_packs"));
                                worldItem.hasAddon = false;
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtil.showMessage(activity.getApplicationContext(), String.format("已删除\"%s\"中所有Add-Ons", worldItem.getName()));
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Written by each showMenu call and holds the backup count of the row whose menu opened last.
     */
    int backupCount = 0;

    /**
     * Returns at once for an empty name or a missing world. Otherwise GameUtils.saveMap runs on
     * the executor, and its callback receives [result, destFile].
     */
    public void copyWorld(final String name, final WorldItem worldItem) {
        if (TextUtils.isEmpty(name) || worldItem == null) {
            return;
        }
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                GameUtils.saveMap(activity, name, worldItem, new Callback() {
                    @Override
                    public void invoke(Object... params) {
                        if (!isAdded()) {
                            return;
                        }

                        hideLoadingDialog();
                        if (params != null && params.length == 2) {
                            String result = params[0].toString();
                            File destFile = (File) params[1];
                            // Result "0" adds the new folder to the activity's world list and
                            // rebuilds the rows. Any other result reports failure and removes the
                            // partial copy.
                            if (result.equals("0")) {
                                activity.getWorldList().add(new WorldItem(destFile));
                                reloadList();
                                ToastUtil.showTipRes(activity.getApplicationContext(), R.string.map_copy_success);
                            } else {
                                ToastUtil.showTipRes(activity.getApplicationContext(), R.string.map_copy_faild);
                                // The copy is deleted only when its path differs from the source
                                // world's path, so the original world is never removed.
                                if (worldItem.getFolder() != null && destFile != null && !worldItem.getFolder().getAbsolutePath().equals(destFile.getAbsolutePath())) {
                                    FileUtil.deleteFile(destFile);
                                }
                            }
                        }
                        // The log is flushed after either outcome, as long as the fragment is
                        // still attached.
                        LogRecorder.getInstance().flush();
                    }
                });
            }
        });

    }

    /**
     * The dialog is created on first use and reused; it is bound to the activity current at that
     * time.
     */
    public void showLoading(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        loadingDialog.showMessage(message);
    }

    /**
     * Does nothing if the dialog was never created, and swallows any exception from dismissing it.
     */
    public void hideLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismissDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches one row's views in its tag, so recycled rows skip the findViewById lookups.
     */
    class MapItemViewHolder {
        protected ImageView iconView, menuButton;
        protected TextView nameView, categoryView, timeView, sizeView, versionView;
        protected View statusLayout;
        protected ImageView deleteStatusView;

        public MapItemViewHolder(ImageView iconView, TextView nameView, TextView categoryView, TextView timeView, TextView sizeView, View statusLayout, ImageView deleteStatusView, TextView versionView, ImageView menuButton) {
            this.iconView = iconView;
            this.nameView = nameView;
            this.categoryView = categoryView;
            this.timeView = timeView;
            this.sizeView = sizeView;
            this.statusLayout = statusLayout;
            this.deleteStatusView = deleteStatusView;
            this.versionView = versionView;
            this.menuButton = menuButton;
        }
    }

    /**
     * Falls back step by step: a frame with a hint text, then a bare View, then null if even that
     * fails.
     */
    private View readwEmptyView() {
        try {
            FrameLayout frame = new FrameLayout(getActivity());
            TextView hint = new TextView(getActivity());
            hint.setText("本页加载失败，请稍后重试");
            hint.setTextColor(0xFF888888);
            hint.setTextSize(13);
            // setPadding takes pixels; setTextSize without a unit uses scaled pixels.
            hint.setPadding(48, 160, 48, 0);
            frame.addView(hint);
            return frame;
        } catch (Throwable e) {
        }
        try {
            return new View(getActivity());
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Writes to the READW tag with the site in brackets and swallows any failure of the logger
     * itself.
     */
    private void readwLog(String site, Throwable e) {
        try {
            Log.e("READW", "[" + site + "]", e);
        } catch (Throwable x) {
            // ignore
        }
    }

}
