/*
 * Shows a dialog that lists the user's worlds and lets each one switch a resource pack archive on
 * or off. setData finds the archive in the import directory and starts loadCheckedState. That
 * method reads each world's pack list and the archive's manifest entry name on a background
 * executor. Then, on the UI thread, it fills checkedFolders, stores archiveEntryName, updates the
 * empty layout and open button, and redraws the list. Each row is matched to a McResources record
 * by id for its display, and its switch edits that world folder's list in checkedFolders and saves
 * it back through the ResourcePackCache.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.app.Activity;
import com.selbezo.model.Constant;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.storage.CacheManager;
import com.duowan.groundhog.mctools.storage.ResourcePackCache;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageUtils;
import com.selbezo.app.widget.WiperSwitch;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.persistence.McResources;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddonApplyDialog extends Dialog {
    /**
     * Worlds shown as rows; when null or empty, the adapter reports zero items and refreshButtons
     * shows the empty layout instead of the list.
     */
    private List<WorldItem> worldItems;
    /**
     * Appended to the name given to setData, so a name of pack resolves to pack.7z inside the
     * import directory.
     */
    private String archiveExtension = ".7z";
    private File archiveFile;
    private DialogResourceAdapter adapter;

    private RecyclerView recyclerView;
    private Button openButton;
    private TextView emptyText;
    /**
     * Maps a world folder's name to the entry names in that folder's pack list; it is written by
     * the UI-thread step of loadCheckedState and by the row switches.
     */
    private Map<String, List<String>> checkedFolders = new HashMap<>();
    private RelativeLayout emptyLayout;

    private ResourcePackCache fileManager;
    private List<McResources> resources;
    private Activity activity;
    /**
     * Entry name read from the archive's manifest; it stays null until a load with at least one
     * world finishes, and while null the row switches save nothing.
     */
    private String archiveEntryName;

    public AddonApplyDialog(Activity activity) {
        super(activity, R.style.loading_dialog);
        setContentView(R.layout.addon_apply_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();

        layoutParams.gravity = Gravity.CENTER;
        // Window size is a fixed fraction of the screen, e.g. a 1080x1920 screen gives a 972x1536
        // pixel dialog.
        layoutParams.width = (int) (0.90 * DensityUtil.getScreenWidth(activity));
        layoutParams.height = (int) (0.80 * DensityUtil.getScreenHeight(activity));
        window.setAttributes(layoutParams);
        // activity must be set before initViews, because the list's LinearLayoutManager is built
        // from it.
        this.activity = activity;

        // getInstance(activity) runs, with its result unused, before the class-level
        // getResourcePackCache is read.
        CacheManager.getInstance(activity);
        fileManager = CacheManager.getResourcePackCache();
        initViews();
    }

    /**
     * Linear search by id that returns null without scanning when the list is null or empty or the
     * id is below 1, so a world with id 0 is always drawn as a local file.
     */
    private McResources findResource(long mcResourceID) {
        if (resources == null || resources.size() < 1 || mcResourceID < 1) {
            return null;
        }
        for (McResources mcResources : resources) {
            if (mcResources.getId() == mcResourceID) {
                return mcResources;
            }
        }
        return null;
    }


    class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView versionView;
        private TextView nameView;
        private TextView typeView;
        private WiperSwitch switchButton;
        private TextView categoryView;


        public ItemHolder(final View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.iv_item_icon);
            versionView = (TextView) itemView.findViewById(R.id.version);
            nameView = (TextView) itemView.findViewById(R.id.tv_item_name);
            categoryView = (TextView) itemView.findViewById(R.id.tv_item_category);
            typeView = (TextView) itemView.findViewById(R.id.tv_item_type);
            switchButton = (WiperSwitch) itemView.findViewById(R.id.switch_btn);
        }
    }

    /**
     * Shared by the close and open buttons: only the open button's id triggers navigation, and
     * both then dismiss; if navigation throws, the exception is printed and dismiss is skipped, so
     * the dialog stays open.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (activity != null && v.getId() == R.id.btn_open) {
                    // Tag 1 is set while worlds exist and leads to GameUtils.startGameWithPlug;
                    // tag 0 or no tag opens MapManagerActivity.
                    if (v.getTag() != null && v.getTag().equals(1)) {
                        GameUtils.startGameWithPlug(activity, false, Constant.startMcInternal);
                    } else {
                        Intent intent = new Intent(activity, MapManagerActivity.class);
                        activity.startActivity(intent);
                    }
                }
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    public void initViews() {

        ImageButton closeBtn = (ImageButton) findViewById(R.id.btn_close);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        openButton = (Button) findViewById(R.id.btn_open);
        emptyText = (TextView) findViewById(R.id.tv_empty);

        emptyLayout = (RelativeLayout) findViewById(R.id.rl_empty);

        adapter = new DialogResourceAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        closeBtn.setOnClickListener(clickListener);
        openButton.setOnClickListener(clickListener);
        //  默认是有游戏的
        openButton.setTag(1);
    }

    /**
     * 设置资源、地图列表及要应用的材质包文件名
     *
     * @param list
     * @param source
     * @param fileName
     */
    public void setData(List<McResources> list, List<WorldItem> source, String fileName) {
        // The lists are stored by reference as given; this must be called after construction for
        // the rows and checked state to load.
        this.resources = list;
        this.worldItems = source;
        String importDir = fileManager.getImportDir();
        archiveFile = new File(importDir, fileName + archiveExtension);
        // A missing archive shows a toast and dismisses without starting a load, so
        // archiveEntryName keeps its previous value.
        if (archiveFile == null || !archiveFile.exists()) {
            ToastUtil.show(activity.getApplicationContext(), "该材质已被删除");
            dismiss();
        } else {
            loadCheckedState();
        }
    }

    /**
     * 加载选中的状态
     */
    public void loadCheckedState() {
        // Cleared first, so rows redrawn before the background load finishes show every switch
        // off.
        checkedFolders.clear();
        Engine.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Results collect in a local map and are merged into checkedFolders only on the UI
                // thread, so the background task never touches the state the adapter reads.
                final Map<String, List<String>> loadedFolders = new HashMap<>();
                String entryName = null;
                if (worldItems != null && worldItems.size() > 0) {
                    for (WorldItem worldItem : worldItems) {
                        List<String> jsonArchives = fileManager.loadPackList(worldItem.getFolder());
                        loadedFolders.put(worldItem.getFolder().getName(), jsonArchives);
                    }
                    // Manifest reading is skipped when there are no worlds, so the entry name
                    // stays null in that case.
                    entryName = fileManager.getManifestInfo(archiveFile);
                }
                final String loadedEntryName = entryName;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkedFolders.putAll(loadedFolders);
                        archiveEntryName = loadedEntryName;
                        // Buttons and visibility are updated before the redraw, so the empty
                        // layout or the list matches the loaded worlds.
                        refreshButtons();
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    /**
     * With no worlds it shows the empty tip, hides the list and gives the open button tag 0 with a
     * green style; otherwise it shows the list and gives tag 1 with a blue style, and the click
     * listener reads that tag.
     */
    public void refreshButtons() {
        // No worlds available
        if (worldItems == null || worldItems.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            emptyText.setText(R.string.addon_empty_map_tip);

            openButton.setText("下载地图");
            openButton.setTag(0);

            openButton.setBackgroundResource(R.drawable.green_btn_radius_style);
        } else {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            openButton.setText("打开游戏");
            openButton.setTag(1);

            openButton.setBackgroundResource(R.drawable.blue_btn_radius_style);
        }
    }

    class DialogResourceAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.addon_apply_item_dialog, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ItemHolder holder, final int position) {
            final WorldItem worldItem = worldItems.get(position);
            // A null world entry returns before any view in the holder is touched.
            if (worldItem == null) return;
            final String folderName = worldItem.getFolder().getName();

            McResources mcResources = findResource(worldItem.getId());
            // Reset on every bind because holders are reused, and only the non-review branch sets
            // versions again.
            holder.versionView.setText("");
            if (mcResources != null) {
                //是助审资源 图片本地加载
                if (mcResources.isReview) {
                    String covImg = mcResources.getCoverImage();
                    Integer verify = mcResources.verify;
                    if (StringUtil.isBlank(covImg)) {
                        ImageUtils.loadResourceImage(activity,
                                R.drawable.review_resource_map, holder.iconView);
                    } else {
                        if (!covImg.contains("http://")) {
                            covImg = "http://img.resources.example" + covImg;
                        }
                        ImageUtils.loadImage(activity, covImg, holder.iconView, true,
                                null, null, activity.getResources()
                                        .getDrawable(R.drawable.review_resource_map), null);
                    }

                    // Any verify value other than null or -1 counts as reviewed, e.g. 0 and 1 both
                    // show the reviewed label, while -1 or null shows the red unreviewed text.
                    if (verify != null && verify.intValue() != -1) {
                        holder.typeView.setText(String.format("助审资源(%s)", "已审核"));
                    } else {
                        holder.typeView.setText(Html.fromHtml("助审资源<font color=\"red\">(未审核)</font>"));
                    }
                } else {
                    String covImg = mcResources.getCoverImage();
                    if (StringUtil.isBlank(covImg)) {
                        holder.iconView.setImageBitmap(null);
                    } else {
                        if (!covImg.contains("http://")) {
                            covImg = "http://img.resources.example" + covImg;
                        }
                        ImageUtils.loadImage(activity, covImg, holder.iconView, true, null, null, null, null);
                    }
                    String briefDesc = mcResources.getBriefDesc();
                    if (!StringUtil.isBlank(briefDesc)) {
                        holder.typeView.setText(briefDesc);
                    } else {
                        holder.typeView.setText("");
                    }

                    ResourceCache.showVersions(AppUtil.parseServerVersions(mcResources.getResVersion()), mcResources.getBaseTypeId(), holder.versionView);
                }
                String typeName = mcResources.getTypeName();
                if (!StringUtil.isBlank(typeName)) {
                    holder.categoryView.setVisibility(View.VISIBLE);
                    holder.categoryView.setText(typeName);
                    // The color is set on every bind because the same holder may earlier have
                    // shown a local row in red.
                    holder.categoryView.setTextColor(0xff8f8e8b);
                } else {
                    holder.categoryView.setVisibility(View.GONE);
                }

                holder.nameView.setText(mcResources.getTitle());
            } else {
                //    展现本地文件
                ImageUtils.loadResourceImage(activity,
                        R.drawable.my_resource_default_image2, holder.iconView);
                holder.categoryView.setVisibility(View.VISIBLE);
                holder.categoryView.setTextColor(0xffff0000);

                holder.categoryView.setText(activity.getResources().getString(R.string.local_resource));
                holder.typeView.setText("");
                holder.nameView.setText(worldItem.getShowName());
            }

            // The switch is on only when this folder's saved list contains the archive's entry
            // name; before the load completes, every row is off.
            List<String> jsonArchives = checkedFolders.get(folderName);
            if (jsonArchives != null && jsonArchives.contains(archiveEntryName)) {
                holder.switchButton.setChecked(true);
            } else {
                holder.switchButton.setChecked(false);
            }

            // A fresh listener per bind captures this row's world and folder name, so a recycled
            // holder edits the right folder.
            holder.switchButton.setOnChangedListener(new WiperSwitch.OnSwitchChangedListener() {
                @Override
                public void onChanged(WiperSwitch WiperSwitch, boolean isChecked) {
                    try {
                        // Until the manifest name is known, a toggle moves the switch but nothing
                        // is stored or saved.
                        if (archiveEntryName == null) {
                            return;
                        }
                        List<String> jsonArchives = checkedFolders.get(folderName);
                        // Checking adds the name at most once, even after repeated toggles;
                        // unchecking removes it only from a list that already exists.
                        if (isChecked) {
                            if (jsonArchives == null) {
                                jsonArchives = new ArrayList<String>();
                                jsonArchives.add(archiveEntryName);
                            } else {
                                if (!jsonArchives.contains(archiveEntryName)) {
                                    jsonArchives.add(archiveEntryName);
                                }
                            }
                            checkedFolders.put(folderName, jsonArchives);

                        } else {
                            if (jsonArchives != null) {
                                if (jsonArchives.contains(archiveEntryName)) {
                                    jsonArchives.remove(archiveEntryName);
                                }
                                checkedFolders.put(folderName, jsonArchives);
                            }
                        }
                        // The folder's current list is written through savePackList on every
                        // toggle, synchronously inside the listener; a failure is printed and the
                        // in-memory map keeps the change.
                        fileManager.savePackList(worldItem.getFolder(), jsonArchives);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return worldItems == null ? 0 : worldItems.size();
        }
    }

}
