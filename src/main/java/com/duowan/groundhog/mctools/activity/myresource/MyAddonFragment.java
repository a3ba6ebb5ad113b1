/*
 * Lists the user's installed addons, lets the user apply one to a game world through an
 * AddonApplyDialog, and offers an edit mode for selecting and deleting several at once. loadAddons
 * reads the addon map from the AddonManager on a background executor. It then copies the map's
 * keys into packKeys on the UI thread; AddonAdapter uses packKeys for row order and addonMap for
 * each row's AddonItem. selectedItems holds the items picked in edit mode and is shared by the row
 * toggles, the select-all button and deleteSelected. The manager is only fetched when the
 * application reports a task-state change of the matching type, so refreshes on resume start only
 * after that has happened.
 */
package com.duowan.groundhog.mctools.activity.myresource;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonApplyDialog;
import com.duowan.groundhog.mctools.activity.addon.AddonDetailActivity;
import com.duowan.groundhog.mctools.activity.addon.AddonExportActivity;
import com.duowan.groundhog.mctools.activity.addon.AddonExportAndImportActivity;
import com.duowan.groundhog.mctools.activity.addon.AddonHelper;
import com.duowan.groundhog.mctools.activity.addon.AddonManager;
import com.duowan.groundhog.mctools.activity.addon.AddonManagerActivity;
import com.duowan.groundhog.mctools.activity.addon.PackKey;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.dialog.DialogHelper;
import com.selbezo.app.util.AppUtil;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.base.BaseApp;
import com.selbezo.base.Engine;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.enums.InstallGameTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.AddonItem;
import com.selbezo.persistence.ReviewDao;
import com.selbezo.util.Callback;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself with MyApplication as a task-state listener once the activity exists and
 * unregisters in onDestroy. It also handles clicks for the edit-bar and empty-state buttons, and
 * is handed to the host activity as its resource toggle listener.
 */
public class MyAddonFragment extends BaseLoadingFragment implements View.OnClickListener, BaseApp.TaskStateListener {
    private MyResourceActivity activity;
    private ListView listView;
    private LinearLayout emptyLayout;
    private Button toAddonButton;
    private LinearLayout editLayout;
    private Button deleteButton;
    private Button selectAllButton;
    private Button cancelButton;
    private TextView tipText;
    /**
     * Created lazily on the first apply that passes the game check, reused afterwards, and cleared
     * and nulled in onDestroy.
     */
    public AddonApplyDialog applyDialog;
    /**
     * Null until onTaskStateChanged fetches it; loadAddons calls getAllAddons on it for every
     * install type other than ChinaGame.
     */
    private AddonManager addonManager;
    private AddonAdapter adapter;
    public final int fragmentId = 1;
    /**
     * True while the edit bar is shown; in that state the adapter swaps each row's apply button
     * for a selection toggle.
     */
    private boolean isEditing;
    private ReviewDao reviewDao;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Inflated without a parent, so no container layout params are applied; any throw
            // falls back to a message view built in code.
            return inflater.inflate(R.layout.myaddon_fragment, null);
        } catch (Throwable   e) {
            logError("addonTab.onCreateView", e);
            return createEmptyView();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A throw at any step below is only logged, and the remaining lookups and listener hookups
        // are skipped.
        try {
            // The host must be a MyResourceActivity; its world, resource and review lists feed the
            // apply dialog.
            activity = (MyResourceActivity) getActivity();
            listView = (ListView) getView().findViewById(R.id.listview);
            emptyLayout = (LinearLayout) getView().findViewById(R.id.ly_library);
            toAddonButton = (Button) getView().findViewById(R.id.btn_to_addon);
            editLayout = (LinearLayout) getView().findViewById(R.id.ly_edit);
            deleteButton = (Button) getView().findViewById(R.id.btn_delt);
            cancelButton = (Button) getView().findViewById(R.id.btn_cancel);
            selectAllButton = (Button) getView().findViewById(R.id.btn_select_all);
            tipText = (TextView) getView().findViewById(R.id.tip_text);
            // The adapter is bound before any data exists; getCount reports 0 from the empty
            // packKeys until loadAddons fills it.
            adapter = new AddonAdapter();
            listView.setAdapter(adapter);
            reviewDao = new ReviewDao(activity);
            activity.setResourceToggleListener(this);
            toAddonButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            selectAllButton.setOnClickListener(this);
            MyApplication.getInstance().addTaskStateListener(this);
        } catch (Throwable e) {
            logError("addonTab.init", e);
        }
    }

    @Override
    public void onTaskStateChanged(int type, int state, int progress) {
        // Reacts only to tasks the application classifies under type 1. Each such change
        // re-fetches the manager, reloads the list and pushes fresh lists into an open apply
        // dialog.
        if (MyApplication.getInstance().isTaskOfType(1, type)) {
            addonManager = AddonHelper.getManager(activity);
            this.refresh();
            this.refreshApplyDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Skips the reload until a task-state change has supplied the manager, which
            // loadAddons needs for non-ChinaGame installs.
            if (addonManager != null) {
                refresh();
                this.refreshApplyDialog();
            }
        } catch (Throwable e) {
            logError("addonTab.onResume", e);
        }
    }

    public void refresh() {
        loadAddons();
    }

    public void refreshApplyDialog() {
        // Returns once the fragment is detached, so no update is posted to an activity it no
        // longer belongs to.
        if (activity == null || !this.isAdded())
            return;
        // Posted through runOnUiThread so the dialog is touched on the UI thread whichever thread
        // calls this.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (applyDialog != null) {
                    applyDialog.setData(activity.getWorldList(), activity.getResourceList(), activity.getReviewList(), reviewDao);
                    applyDialog.refresh();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (applyDialog != null) {
            applyDialog.clearData();
            applyDialog = null;
        }
        // Stops the application from calling back into this fragment after it is destroyed.
        MyApplication.getInstance().removeTaskStateListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(cancelButton)) {
            exitEditMode();
        } else if (v.equals(deleteButton)) {
            deleteSelected();
        } else if (v.equals(selectAllButton)) {
            if (addonMap != null) {
                // Toggles the selection: if every item is already selected it clears them,
                // otherwise it selects every value in addonMap. For example, with 3 addons and 1
                // selected, all 3 become selected. enterEditMode then redraws the rows and the
                // button state.
                if (selectedItems.size() == addonMap.size()) {
                    selectedItems.clear();
                } else {
                    selectedItems.clear();
                    selectedItems.addAll(addonMap.values());
                }
                enterEditMode();
            }
        } else if (v.equals(toAddonButton)) {
            startActivity(new Intent(activity, AddonManagerActivity.class));
        } 
    }

    public void applyAddon(final AddonItem addonItem, String resVersion){
    	// Asks DialogHelper to check the installed game against resVersion; the callback continues
    	// only when its first argument equals "1".
    	DialogHelper.checkGameInstalled(activity, 77, resVersion, new Callback(){

			@Override
			public void invoke(Object... args) {
				if (args != null && args[0].equals("1")) {
					// The dialog is created before the pack check, so it exists even when this
					// item is then rejected.
					if (applyDialog == null) {
						applyDialog = new AddonApplyDialog(activity);
					}
					// Items missing a pack id or pack version only get an error toast and never
					// reach the dialog.
					if(addonItem.getAddonPackId()==null || addonItem.getAddonPackVersion()==null){
						ToastUtil.showToast(activity.getApplicationContext(), R.string.addon_erron_tip);
						return ;
					}
					// Fresh lists are pushed into the dialog before applyAddon so it works on
					// current worlds and resources.
					applyDialog.setData(activity.getWorldList(),
							activity.getResourceList(),activity.getReviewList(),reviewDao);
					applyDialog.applyAddon(addonItem);
					applyDialog.show();
				}
				
			}
    		
    	});
    	
    }
    
    public void enterEditMode() {
        // Refuses to enter edit mode when there are no rows; it shows a toast and lets the
        // activity restore its bottom bar instead.
        if (null == packKeys || packKeys.size() <= 0) {
            Toast.makeText(activity, getResources().getString(R.string.myresource_addon_no_map_to_delete_tip), Toast.LENGTH_SHORT).show();
            activity.updateBottomBar();
            return;
        }
        editLayout.setVisibility(View.VISIBLE);
        updateSelectAllState();
        isEditing = true;
        // Redraws every row so each one shows its selection toggle and current selected state.
        adapter.notifyDataSetChanged();
    }

    public void updateSelectAllState() {
        // Highlights select-all only when the selection count equals the row count, e.g. 4 of 4;
        // it compares sizes, not contents.
        if (null != packKeys && selectedItems.size() == packKeys.size()) {
            selectAllButton.setTextColor(getResources().getColor(R.color.white));
            selectAllButton.setSelected(true);
        } else {
            selectAllButton.setTextColor(getResources().getColor(R.color.select_all_text_color_nor));
            selectAllButton.setSelected(false);
        }
    }

    public void importAddons() {
        startActivityForResult(new Intent(activity, AddonExportAndImportActivity.class), 4);
    }

    public void exportSelected() {
        Intent intent = new Intent(activity, AddonExportActivity.class);
        // Passes every loaded addon, not only the selected ones, copied into a new ArrayList;
        // addonMap must be non-null here.
        intent.putExtra("addonItemList", new ArrayList(addonMap.values()));
        startActivity(intent);
    }

    /**
     * Returns false in both branches, because isEditing is either already false or cleared here.
     */
    public boolean exitEditMode() {
        if (isEditing) {
            isEditing = false;
            // Locks on the same list as the row toggle so a clear does not interleave with an add
            // or remove.
            synchronized (selectedItems) {
                selectedItems.clear();
            }
            editLayout.setVisibility(View.GONE);
            activity.updateBottomBar();
            adapter.notifyDataSetChanged();
        }
        return isEditing;
    }

    /**
     * Rows follow the order of packKeys, and each row's data comes from looking up its key in
     * addonMap.
     */
    class AddonAdapter extends BaseAdapter {

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public int getCount() {
            return packKeys == null ? 0 : packKeys.size();
        }

        @Override
        public PackKey getItem(int position) {
            // Positions past the end of packKeys yield null, and getView then returns the row
            // without binding it.
            if (packKeys != null && position < packKeys.size()) {
                return packKeys.get(position);
            }
            return null;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup group) {
            ViewHolder holder;
            View view;
            // Recycles rows: a new row caches its child views in a ViewHolder tag, and a reused
            // row reads them back.
            if (convertView == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.my_res_addon_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.iv_item_icon);
                holder.versionText = (TextView) view.findViewById(R.id.version);
                holder.tvItemName = (TextView) view.findViewById(R.id.tv_item_name);
                holder.tvItemCategory = (TextView) view.findViewById(R.id.tv_item_category);
                holder.tvItemType = (TextView) view.findViewById(R.id.tv_item_type);
                holder.tvSize = (TextView) view.findViewById(R.id.tv_size);
                holder.setButton = (Button) view.findViewById(R.id.btn_set);
                holder.deleteButton = (Button) view.findViewById(R.id.btn_delt);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            PackKey packKey = getItem(position);
            if (packKey != null) {
                // With no map loaded, the row is returned without being rebound.
                if (null == addonMap) {
                    return view;
                }
                final AddonItem addonItem = addonMap.get(packKey);
                if (addonItem != null) {

                    String realFileName = null;
                    // A parse or format failure leaves realFileName null, and that null is what
                    // the apply button later passes on.
                    try {
                        realFileName = ResourceCache.formatVersions(AppUtil.parseServerVersions(addonItem.getResVersion()), 77);
                    } catch (Throwable th) {
                    }

                    // Items with comeFrom 1 get the default image, a fixed label in red and an
                    // empty category. Other items use their cover image, brief description and
                    // type name.
                    if (addonItem.getComeFrom() == 1) {
                        ImageLoader.loadResource(activity, Integer.valueOf(R.drawable.my_resource_default_image2), holder.icon);
                        holder.tvItemType.setText("本地资源");
                        holder.tvItemType.setTextColor(getResources().getColor(R.color.red));
                        holder.tvItemCategory.setText("");
                    } else {
                        if (TextUtils.isEmpty(addonItem.getCoverImage())) {
                            ImageLoader.loadResource(activity, Integer.valueOf(R.drawable.my_resource_default_image2), holder.icon);
                        } else {
                            // Loads the cover from its URL, with the default drawable as the
                            // fallback image.
                            ImageLoader.loadImage(activity, addonItem.getCoverImage(),
                                    holder.icon, true, null,
                                    null, getResources().getDrawable(R.drawable.my_resource_default_image2), null);
                        }
                        holder.tvItemCategory.setText(addonItem.getBriefDesc());
                        holder.tvItemType.setText(addonItem.getTypeName());
                        holder.tvItemType.setTextColor(getResources().getColor(R.color.commend_text));
                    }

                    try {
                        // If the version list cannot be parsed or shown, the version text is
                        // hidden instead.
                        ResourceCache.showVersions(AppUtil.parseServerVersions(addonItem.getResVersion()), McResourceBaseTypeEnums.Addon.getCode(), holder.versionText);
                    } catch (Throwable th) {
                        try {
                            holder.versionText.setVisibility(View.GONE);
                        } catch (Throwable e) {
                        }

                    }
                    // Edit mode shows the selection toggle, drawn as selected or normal from
                    // selectedItems; otherwise the apply button shows.
                    if (isEditing) {
                        holder.setButton.setVisibility(View.GONE);
                        holder.deleteButton.setVisibility(View.VISIBLE);
                        if (selectedItems.contains(addonItem)) {
                            holder.deleteButton.setBackgroundResource(R.drawable.close_select);
                        } else {
                            holder.deleteButton.setBackgroundResource(R.drawable.close_normal);
                        }
                    } else {
                        holder.setButton.setVisibility(View.VISIBLE);
                        holder.deleteButton.setVisibility(View.GONE);
                    }
                    holder.tvItemName.setText(addonItem.getName());
                    // A final copy is needed so the anonymous listener below can capture the
                    // value.
                    final String realFileNameCopy = realFileName;
                    // Listeners are reassigned on every bind so a recycled row always acts on the
                    // item it currently shows.
                    holder.setButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            applyAddon(addonItem,realFileNameCopy);
                        }
                    });
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Flips this item's membership in the selection, redraws only the
                            // tapped button, then syncs the select-all button.
                            synchronized (selectedItems) {
                                if (selectedItems.contains(addonItem)) {
                                    selectedItems.remove(addonItem);
                                    v.setBackgroundResource(R.drawable.close_normal);
                                } else {
                                    selectedItems.add(addonItem);
                                    v.setBackgroundResource(R.drawable.close_select);
                                }
                                updateSelectAllState();
                            }

                        }
                    });

                    // Tapping the row opens the addon's detail page; the item is looked up again
                    // by position at tap time.
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // Any exception from the lookup, such as a position no longer in
                                // packKeys, is caught and printed.
                                AddonItem items = addonMap.get(packKeys.get(position));
                                // Local addons have no detail page
                                if (items != null && items.getComeFrom() == 0) {
                                    Intent intent = new Intent(activity, AddonDetailActivity.class);
                                    intent.putExtra("baseType", McResourceBaseTypeEnums.Addon.getCode());
                                    intent.putExtra("resourceId", items.getId());
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
            return view;
        }

        /**
         * Caches each row's child views so rebinding avoids repeated findViewById calls.
         */
        class ViewHolder {
            private ImageView icon;
            private TextView versionText;
            private TextView tvItemName;
            private TextView tvItemCategory;
            private TextView tvItemType;
            private TextView tvSize;
            private Button setButton;
            private Button deleteButton;
        }
    }

    /**
     * Written on the executor thread and read on the UI thread; null for ChinaGame installs and
     * before the first load.
     */
    private Map<PackKey, AddonItem> addonMap;
    /**
     * Row order is the iteration order of the map's key set at the last load.
     */
    private List<PackKey> packKeys = new ArrayList<PackKey>();
    /**
     * contains and remove rely on AddonItem equality, so a toggle matches the same item across
     * reloads only if equals says so.
     */
    private List<AddonItem> selectedItems = new ArrayList<AddonItem>();

    public void loadAddons() {
        // The manager read runs off the UI thread; the view updates are posted back to it below.
        Engine.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
                if (!isAdded() || activity == null)
                    return;
                // ChinaGame installs never list addons; the map is set to null and the list comes
                // out empty.
                if (GameWorldManager.getInstallType() == InstallGameTypeEnums.ChinaGame.getCode()) {
                    addonMap = null;
                } else {
                    addonMap = addonManager.getAllAddons();
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Rebuilds packKeys under its lock: all keys when the map has entries,
                        // otherwise an empty list.
                        synchronized (packKeys) {
                            if (addonMap != null && addonMap.size() > 0) {
                                Set<PackKey> keys = addonMap.keySet();
                                packKeys.clear();
                                packKeys.addAll(keys);

                            } else {
                                packKeys.clear();
                            }
                        }
                        // With rows present the list and tip show; with none, the empty layout
                        // with its button to the addon manager shows instead.
                        if (packKeys.size() > 0) {
                            tipText.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.VISIBLE);
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            tipText.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                        // A reload during edit mode ends edit mode, which clears the selection and
                        // redraws, instead of only redrawing. For example, deleting while editing
                        // reloads and leaves edit mode.
                        if (isEditing == false) {
                            adapter.notifyDataSetChanged();
                        } else {
                            exitEditMode();
                        }
                    }
                });
            }
        });
    }

    public void deleteSelected() {
        // An empty selection only shows a prompt toast; nothing is deleted or reloaded.
        if (selectedItems.size() == 0) {
            ToastUtil.showMessage(activity, getResources().getString(R.string.myresource_addon_choose_to_delete_tip));
            return;
        }
        // The manager receives the live selection list, so it is cleared only after deleteAddons
        // returns, then the list reloads.
        addonManager.deleteAddons(selectedItems);
        selectedItems.clear();
        loadAddons();
    }

    /**
     * Builds a fallback view: a frame with a gray message. If that throws it returns a bare View,
     * and null only if even that fails.
     */
    private View createEmptyView() {
        try {
            FrameLayout fl = new FrameLayout(getActivity());
            TextView tv = new TextView(getActivity());
            tv.setText("本页加载失败，请稍后重试");
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(13);
            // setPadding takes raw pixels, while setTextSize above is in scaled pixels.
            tv.setPadding(48, 160, 48, 0);
            fl.addView(tv);
            return fl;
        } catch (Throwable e) {
            try {
                return new View(getActivity());
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private void logError(String tag, Throwable e) {
        try {
            // Logs under the tag "READW" with the caller's tag in brackets; a failure while
            // logging is swallowed.
            Log.e("READW", "[" + tag + "]", e);
        } catch (Throwable ignored) {
        }
    }
}
