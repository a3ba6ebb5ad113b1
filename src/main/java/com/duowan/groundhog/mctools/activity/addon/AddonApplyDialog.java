/*
 * Shows a dialog listing the user's worlds, with a switch per row that applies the current addon
 * to that world or removes it. The constructor sizes the window and wires the views. The caller
 * then hands over the world, resource and review lists with setData and calls applyAddon.
 * applyAddon checks the addon's files and starts a background scan that marks the worlds already
 * carrying the addon. The row switches keep selectedItems and the worlds in step through the addon
 * manager, and the bottom button either launches the game or opens the map manager, depending on
 * the tag it was given.
 */
package com.duowan.groundhog.mctools.activity.addon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.persistence.TBReview;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import com.selbezo.model.Constant;
import com.selbezo.model.entity.McServerVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * The world, resource and review lists must be set through setData before applyAddon, or the scan
 * finds nothing and no rows are shown.
 */
public class AddonApplyDialog extends Dialog {
    private TextView emptyText;
    private RelativeLayout emptyLayout;
    private RecyclerView recyclerView;
    private Button openButton;
    private Activity activity;
    private List<WorldItem> worldItems;
    private WorldItemAdapter adapter;
    private ReviewDao resourceStore;
    private List<McResources> resources;
    private List<TBReview> reviews;
    private AddonManager addonChecker;
    private AddonItem addonItem;
    /**
     * Worlds the addon is currently applied to; the background scan fills it and the row switches
     * edit it, and every row's switch state is read from it.
     */
    private List<WorldItem> selectedItems = new ArrayList<WorldItem>();

    public AddonApplyDialog(Activity context) {
        super(context, R.style.loading_dialog);
        this.setContentView(R.layout.addon_apply_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // Sizes the dialog relative to the screen, e.g. a 1080x1920 screen gives a 972x1536
        // window.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = android.view.Gravity.CENTER;
        layoutParams.width = (int) (DensityUtil.getScreenWidth(context) * 0.9);
        layoutParams.height = (int) (DensityUtil.getScreenHeight(context) * 0.8);
        getWindow().setAttributes(layoutParams);
        // Must be assigned before initViews, which passes activity to the layout manager and to
        // AddonHelper.
        this.activity = context;
        initViews();
    }

    /**
     * Linear search by id; an empty or null list, or an id below 1, always yields null.
     */
    private McResources findResource(long id) {
        if (resources != null && resources.size() >= 1 && id >= 1) {
            for (McResources r : resources) {
                if (r.getId() == id) {
                    return r;
                }
            }
        }
        return null;
    }

    private TBReview findReview(long id) {
        if (reviews != null && reviews.size() >= 1 && id >= 1) {
            for (TBReview r : reviews) {
                if (r.getId() == id) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Rebinds every row and recomputes the empty state and button mode without rescanning the
     * worlds.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * The addon is stored before validation so the scan and the row switches both act on it.
     */
    public void applyAddon(AddonItem addonItem) {
        this.addonItem = addonItem;

        // A missing main path fails, and so does a dependent texture path that is set but absent;
        // a null dependent texture path is accepted.
        if (addonItem.getPath() == null || !new File(addonItem.getPath()).exists() ||
                (addonItem.getDependentTexturePath() != null && !new File(addonItem.getDependentTexturePath()).exists())) {
            ToastUtil.show(activity.getApplicationContext(), R.string.addon_none_tip);
            dismiss();
            return;
        }

        this.scanSelection();

    }

    /**
     * Lists are kept by reference, so clearData later empties the caller's own lists too.
     */
    public void setData(List<WorldItem> worldItems, List<McResources> resources, List<TBReview> reviews, ReviewDao resourceStore) {
        this.worldItems = worldItems;
        this.resources = resources;
        this.reviews = reviews;
        this.resourceStore = resourceStore;
    }

    /**
     * Shared by the close and open buttons; both end by dismissing, but only the open button
     * launches anything.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (activity != null && v.getId() == R.id.btn_open) {
                    // Tag 1 (set while worlds exist) launches the game; tag 0 (set for the empty
                    // state) opens the map manager. An exception here skips the dismiss.
                    if (v.getTag() != null && v.getTag().equals(1)) {
                        GameUtils.startGameWithPlug(activity, false, Constant.startMcWithPlug);
                    } else {
                        Intent intent = new Intent(activity, MapManagerActivity.class);
                        activity.startActivity(intent);
                    }
                }
                AddonApplyDialog.this.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called from the constructor after setContentView, so every findViewById target already
     * exists; the open button starts in launch-game mode.
     */
    public void initViews() {
        ImageButton btnClose = (ImageButton) this.findViewById(R.id.btn_close);
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerview);
        openButton = (Button) findViewById(R.id.btn_open);
        emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);
        adapter = new WorldItemAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        btnClose.setOnClickListener(clickListener);
        this.openButton.setOnClickListener(clickListener);
        this.openButton.setTag(1);
        addonChecker = AddonHelper.getManager(activity);
    }

    /**
     * Runs isAppliedTo for each world on the engine executor, skipping worlds already found, then
     * swaps the result into selectedItems and refreshes the rows on the UI thread.
     */
    public void scanSelection() {
        // Cleared on the calling thread. The scan result replaces it on the UI thread.
        this.selectedItems.clear();
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final List<WorldItem> found = new ArrayList<WorldItem>();
                if (worldItems != null && worldItems.size() > 0) {
                    for (WorldItem w : worldItems) {
                        if (addonChecker.isAppliedTo(addonItem, w) && !found.contains(w)) {
                            found.add(w);
                        }
                    }
                }
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Cleared again here because switch toggles may have changed the list
                        // while the scan ran.
                        selectedItems.clear();
                        selectedItems.addAll(found);
                        updateButtons();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Empties the lists in place and drops the store; binding a row after this would fall through
     * to the store lookup with it null.
     */
    public void clearData() {
        if (worldItems != null) {
            worldItems.clear();
        }
        if (resources != null) {
            resources.clear();
        }
        if (reviews != null) {
            reviews.clear();
        }
        this.resourceStore = null;
    }

    /**
     * The empty state uses tag 0 and a green button so a click leads to map download; otherwise
     * tag 1 and a blue button launch the game.
     */
    public void updateButtons() {

        if (this.worldItems == null || this.worldItems.size() == 0) {
            this.emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            this.emptyText.setText(R.string.addon_empty_map_tip);
            this.openButton.setText("下载地图");
            this.openButton.setTag(0);
            this.openButton.setBackgroundResource(R.drawable.green_btn_radius_style);
        } else {

            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            this.openButton.setText("打开游戏");
            this.openButton.setTag(1);
            this.openButton.setBackgroundResource(R.drawable.blue_btn_radius_style);
        }
    }

    /**
     * Raw adapter type, so onBindViewHolder casts to ItemViewHolder before binding.
     */
    class WorldItemAdapter extends RecyclerView.Adapter {

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.addon_apply_item_dialog, parent, false);
            return new ItemViewHolder(itemView);
        }

        /**
         * Looks up the world's metadata first in the resource list and then, failing that, by
         * converting the matching review through the store; with neither, the row is shown as a
         * local resource under the world's own name.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            final WorldItem item = worldItems.get(position);
            if (item != null) {
                McResources resource = AddonApplyDialog.this.findResource(item.getId());
                if (resource == null) {
                    resource = AddonApplyDialog.this.resourceStore.toResources(AddonApplyDialog.this.findReview(item.getId()));
                }
                holder.versionText.setText("");
                if (resource != null) {
                    // Review resources get a default map image when the cover is blank, and
                    // relative cover paths are prefixed with the image host.
                    if(resource.isReview) {
                        String iamgeUrl = resource.getCoverImage();
                        Integer verify = resource.verify;
                        if (StringUtil.isBlank(iamgeUrl)) {
                            ImageLoader.loadImage(activity, R.drawable.review_resource_map, holder.icon);
                        } else {
                            // relative cover paths are served from the image host
                            if (!iamgeUrl.contains("http://") && !iamgeUrl.contains("https://")) {
                                iamgeUrl = "http://img.resources.example" + iamgeUrl;
                            }
                            ImageLoader.loadImage(activity, iamgeUrl, holder.icon, true, null, null, activity.getResources().getDrawable(R.drawable.review_resource_map), null);
                        }

                        // Any verify value other than null or -1 counts as reviewed; the
                        // unreviewed label uses HTML to colour its suffix red.
                        if (verify != null && verify != -1) {
                            holder.typeText.setText(String.format("助审资源(%s)", "已审核"));
                        } else {
                            holder.typeText.setText(Html.fromHtml("助审资源<font color=\"red\">(未审核)</font>"));
                        }
                    }else{
                        // A blank cover clears the icon instead of showing a placeholder.
                        String imageUrl = resource.getCoverImage();
                        if (StringUtil.isBlank(imageUrl)) {
                            holder.icon.setImageBitmap(null);
                        } else {
                            if (!imageUrl.contains("http://") && !imageUrl.contains("https://")) {
                                imageUrl = "http://img.resources.example" + imageUrl;
                            }
                            ImageLoader.loadImage(activity, imageUrl, holder.icon, true, null, null, null, null);
                        }
                        String briefDsc = resource.getBriefDesc();
                        if (!StringUtil.isBlank(briefDsc)) {
                            holder.typeText.setText(briefDsc);
                        } else {
                            holder.typeText.setText("");
                        }
                        // Only non-review resources set versionText. Other rows keep it cleared
                        // from the start of the bind.
                        List<McServerVersion> v=AppUtil.parseServerVersions(resource.getResVersion());
                        ResourceCache.showVersions(v, resource.getBaseTypeId(),holder.versionText);
                    }
                    // The colour is reset to grey on every bind because a recycled holder may
                    // still carry the red local-resource style.
                    String categoryText = resource.getTypeName();
                    if (!StringUtil.isBlank(categoryText)) {
                        holder.categoryText.setVisibility(View.VISIBLE);
                        holder.categoryText.setText(categoryText);
                        holder.categoryText.setTextColor(0xff8f8e8b);
                    } else {
                        holder.categoryText.setVisibility(View.GONE);
                    }

                    String name = resource.getTitle();
                    holder.nameText.setText(name);
                } else {
                    ImageLoader.loadImage(activity, R.drawable.my_resource_default_image2, holder.icon);
                    holder.categoryText.setVisibility(View.VISIBLE);
                    holder.categoryText.setTextColor(Color.RED);
                    holder.categoryText.setText(activity.getResources().getString(R.string.local_resource));
                    holder.typeText.setText("");
                    holder.nameText.setText(item.getShowName());
                }

                // Switch state always comes from selectedItems, so a recycled row reflects its
                // current world.
                if (selectedItems.contains(item)) {
                    holder.checkSwitch.setChecked(true);
                } else {
                    holder.checkSwitch.setChecked(false);
                }
                // The listener is replaced on each bind so it captures this row's world rather
                // than a recycled one.
                holder.checkSwitch.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {

                    @Override
                    public void onChanged(WiperSwitch ws, boolean isChecked) {
                        try {
                            // Applies only when not already selected, so a repeated check does not
                            // apply twice; if applyToWorld throws, the world is not added.
                            if (isChecked) {
                                if (!selectedItems.contains(item)) {
                                    addonChecker.applyToWorld(addonItem, item, true);
                                    selectedItems.add(item);
                                }
                            } else {
                                // Removes from the world only if it was selected, then drops it
                                // from the list; a throw from applyToWorld skips the list removal.
                                if (selectedItems.contains(item)) {
                                    addonChecker.applyToWorld(addonItem, item, false);
                                }
                                selectedItems.remove(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            }

        }

        @Override
        public int getItemCount() {
            // With no worlds set the list shows zero rows.
            return worldItems == null ? 0 : worldItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }
    }

    /**
     * Looks up each row's views once so binding only sets their content.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView versionText;
        private TextView nameText;
        private TextView categoryText;
        private TextView typeText;
        private WiperSwitch checkSwitch;

        public ItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_item_icon);
            versionText=(TextView) itemView.findViewById(R.id.version);
            nameText = (TextView) itemView.findViewById(R.id.tv_item_name);
            categoryText = (TextView) itemView.findViewById(R.id.tv_item_category);
            typeText = (TextView) itemView.findViewById(R.id.tv_item_type);
            checkSwitch = (WiperSwitch) itemView.findViewById(R.id.switch_btn);
        }
    }
}
