/*
 * Shows a grid of tool entries and opens the matching screen when one is tapped. onActivityCreated
 * fills toolItems with "name;icon" resource-id pairs, some of them added only when settings allow.
 * The inner adapter reads that same list to draw each cell, taking a pending-count badge or a
 * "new" marker from the application object according to the icon id. A tap takes the icon id out
 * of the tapped entry and passes it to openTool, which switches on drawable ids to clear badge
 * state, log an event and start an activity. onResume redraws the grid and, only the first time,
 * posts a delayed message that lays a guide view over the screen, positioned against a grid cell.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.addon.AddonManagerActivity;
import com.duowan.groundhog.mctools.activity.appwall.AliAppWallActivity;
import com.duowan.groundhog.mctools.activity.appwall.AppWallActivity;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.map.MapManagerActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.review.ResourceReviewActivity;
import com.duowan.groundhog.mctools.activity.myresource.MyResourceActivity;
import com.duowan.groundhog.mctools.activity.online.net.NetHallActivity;
import com.duowan.groundhog.mctools.activity.plug.PluginManagerActivity;
import com.duowan.groundhog.mctools.activity.seed.SeedListActvity;
import com.duowan.groundhog.mctools.activity.skin.SkinManagerActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureManagerActivity;
import com.duowan.groundhog.mctools.activity.workshop.WorkRoomMainActivity;
import com.selbezo.app.util.GameUtils;
import com.selbezo.core.channel.SettingsStore;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.StatisticsUtil;
import com.melvator.boxgamenative.MainWebActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ToolResourceFragment extends BaseLoadingFragment implements
        AdapterView.OnItemClickListener {
    /**
     * Set in onActivityCreated; the other methods and the adapter read it without a null check, so
     * they depend on that call having run first.
     */
    private MainActivity activity;
    private GridView gridView;
    private ToolAdapter adapter;
    // Each entry is "stringResId;drawableResId"
    private List<String> toolItems = new ArrayList<String>() {
        {
            // onActivityCreated clears and rebuilds this list, so these four entries only last
            // until then.
            add("2131166517;2130838071");
            add("2131166529;2130838092");
            add("2131166513;2130838058");
            add("2131166525;2130838074");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The view is inflated without a parent, so the layout's own root layout_* attributes are
        // not applied against a container.
        return inflater.inflate(R.layout.tool_resource_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        gridView = (GridView) getView().findViewById(R.id.gridview);
        adapter = new ToolAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        // Clearing first lets the list be rebuilt from scratch each time this runs, so repeated
        // calls never duplicate entries; the base list has six entries.
        toolItems.clear();
        toolItems.add("2131166517;2130838071");
        toolItems.add("2131166529;2130838092");
        toolItems.add("2131166513;2130838058");
        toolItems.add("2131166525;2130838074");
        toolItems.add("2131166530;2130838076");
        toolItems.add("2131166523;2130838084");

        if (SettingsStore.shouldShowInsertedTool(activity)) {
            // Inserted at index 3 so it shows as the fourth cell and shifts the later ones along;
            // the six base entries are already present, so the index is in range.
            toolItems.add(3, "2131166527;2130838089");
        }
        if (SettingsStore.isAppsRecommendEnabled(activity)) {
            // Appended after the optional insert, so it is always the last cell; the list ends
            // with 6, 7 or 8 entries depending on the two settings.
            toolItems.add("2131166515;2130838063");
        }

        if (adapter != null) {
            // Tells the grid to redraw from the rebuilt list.
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every return so that badge counts cleared in openTool disappear when the user
        // comes back from a tool screen.
        adapter.notifyDataSetChanged();
        // The resource tip is hidden only when there are no pending updates.
        if(!GameUtils.hasPendingUpdates(activity)){
              activity.hideResourceTip();
        }

        GameUtils.refreshResourceState(activity);

        // The flag is cleared as soon as the message is posted, so the guide is attempted only
        // once, even if showGuide later fails.
        if (SettingsStore.shouldShowToolGuide(activity)) {
            // The 500 ms delay gives the grid time to lay out its children, because showGuide
            // reads a child's Y position; handleMessage ignores the what value.
            guideHandler.sendEmptyMessageDelayed(1, 500);
            SettingsStore.setShouldShowToolGuide(activity, false);
        }

    }

    /**
     * Uses the no-argument Handler constructor, which binds to the Looper of the thread that
     * constructs the fragment.
     */
    Handler guideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showGuide();
        }
    };

    public void showGuide() {
        try {
            adapter.notifyDataSetChanged();
            // getChildAt counts visible child views, not adapter positions: with 8 children the
            // anchor is child 7, and with 7 or fewer it is child 5.
            int itemposition = 7;
            if(gridView.getChildCount()<=7){
                itemposition = 5;
            }
            // The top margin is the anchor cell's Y inside the grid plus 30 dp in pixels; for
            // example, Y 400 at density 2 gives 460.
            int btnTopMargin = (int) gridView.getChildAt(itemposition).getY()
                    + (int) (30 * DensityUtil.getDensity(activity));
            // The tool image is offset by one fifth of the screen width, for example 216 px on a
            // 1080 px screen.
            int toolLeftMargin = DensityUtil.getScreenWidth(activity) / 5;

            // The overlay is attached to the parent of this window view, and is added only when
            // that parent is a RelativeLayout; with any other parent nothing is shown.
            View childView = activity.getWindow().getDecorView().findViewById(R.id.line_bottom_view);
            ViewParent rootView = childView.getParent();

            final View guideView = LayoutInflater.from(activity).inflate(R.layout.mc_version_change_guid_layout, null);
            if (rootView instanceof RelativeLayout) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                final RelativeLayout relativeLayout = (RelativeLayout) rootView;
                ImageView iconImageView = (ImageView) guideView.findViewById(R.id.iv_icon);
                ImageView toolImageView = (ImageView) guideView.findViewById(R.id.iv_tool);
                Button guideBtn = (Button) guideView.findViewById(R.id.btn);

                // The cast requires the guide layout to place these images inside a
                // RelativeLayout; any other layout throws, and the outer catch handles it.
                RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) iconImageView
                        .getLayoutParams();
                btnLayoutParams.topMargin = btnTopMargin;
                iconImageView.setLayoutParams(btnLayoutParams);

                RelativeLayout.LayoutParams toolLayoutParams = (RelativeLayout.LayoutParams) toolImageView
                        .getLayoutParams();
                toolLayoutParams.leftMargin = toolLeftMargin;
                toolImageView.setLayoutParams(toolLayoutParams);
                guideBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the button is the only way the overlay is removed.
                        relativeLayout.removeView(guideView);
                    }
                });
                // Sized to the full screen so that the overlay covers everything beneath it.
                layoutParams.width = DensityUtil.getScreenWidth(activity);
                layoutParams.height = DensityUtil.getScreenHeight(activity);

                guideView.setLayoutParams(layoutParams);
                relativeLayout.addView(guideView);
            }

        } catch (Exception ex) {
            // Any failure here, such as a missing view, an absent child or a bad cast, is only
            // printed; the guide does not appear and is not retried, because the flag is already
            // cleared.
            ex.printStackTrace();
        }
    }

    /**
     * flagDrawable is the icon id from the tapped entry; an id with no matching case does nothing.
     */
    public void openTool(int flagDrawable) throws Throwable {
        MyApplication application = (MyApplication) activity.getApplication();
        switch (flagDrawable) {
            case R.drawable.home_box_game:
                // Clearing this flag before launch means getView hides the "new" marker on this
                // cell at the next redraw.
                SettingsStore.setBoxGameNew(activity,false);
                StatisticsUtil.onEvent(activity, "box_game_new", null);
                try{
                    String qbgKey = null;
                    Map<String,String> data = MyApplication.getInstance().getAuthData();
                    // The key is passed only for a logged-in user whose auth data contains
                    // selbezoKey; otherwise it stays null.
                    if(MyApplication.getInstance().isLoggedIn() && data != null && data.size() > 0 && data.containsKey("selbezoKey")){
                        qbgKey = data.get("selbezoKey");
                    }
                    // The key may be null here, and the user id is passed as a string; any
                    // exception is printed and swallowed, so it never reaches onItemClick.
                    MainWebActivity.init(activity,"box.example",qbgKey,"YOUR_QQ_APP_ID","YOUR_WECHAT_APP_ID","YOUR_APP_ID", String.valueOf(MyApplication.getInstance().getLoginUserId()),"http://app.example/netcraft/testapp/index.html#/center");
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.drawable.home_addon:

                // The new-addon flag is cleared only if set, while the news point and the count
                // below are always reset.
                if (SettingsStore.hasNewAddonFlag(activity)) {
                    SettingsStore.setNewAddonFlag(activity, false);

                }
                SettingsStore.setAddonNewsPoint(activity, false);
                // Resetting the count makes getView drop this cell's badge the next time the grid
                // is redrawn, for example in onResume.
                application.clearAddonCount();

                StatisticsUtil.onEvent(activity, "addon_download_entrane", null);
                startActivity(new Intent(activity,
                        AddonManagerActivity.class));
                break;
            case R.drawable.home_myres:
                startActivity(new Intent(activity,
                        MyResourceActivity.class));
                StatisticsUtil
                        .onEvent(activity, "resources_tool_myresources", null);
                break;
            case R.drawable.home_map:

                SettingsStore.setMapNewsPoint(activity, false);
                // Same pattern as the addon case: clear the news point and count, log the event,
                // then open the manager screen.
                application.clearMapCount();

                StatisticsUtil.onEvent(activity, "map_download_entrane", null);
                startActivity(new Intent(activity,
                        MapManagerActivity.class));
                break;
            case R.drawable.home_mapseed:
                application.clearSeedCount();
                StatisticsUtil.onEvent(activity, "seed_entrane",
                        null);
                startActivity(new Intent(activity, SeedListActvity.class));
                break;
            case R.drawable.home_skin:
                SettingsStore.setSkinNewsPoint(activity, false);
                application.clearSkinCount();

                StatisticsUtil.onEvent(activity, "skin_download_entrane", null);
                startActivity(new Intent(activity, SkinManagerActivity.class));
                break;
            case R.drawable.home_texture:
                SettingsStore.setTextureNewsPoint(activity, false);
                application.clearTextureCount();

                StatisticsUtil.onEvent(activity, "texture_download_entrane", null);
                startActivity(new Intent(activity,
                        TextureManagerActivity.class));
                break;
            case R.drawable.home_js:
                StatisticsUtil
                        .onEvent(activity, "plugin_download_entrane", null);
                SettingsStore.setPluginNewsPoint(activity, false);
                application.clearPluginCount();
                startActivity(new Intent(activity, PluginManagerActivity.class));
                break;
            case R.drawable.home_app:
                activity.startActivity(new Intent(activity,
                        AppWallActivity.class));
                StatisticsUtil.onEvent(activity, "resources_app_wall", null);
                break;
            case R.drawable.home_app_alibaba:
                Intent intent = new Intent();
                intent.setClass(activity, AliAppWallActivity.class);
                startActivity(intent);
                break;
            case R.drawable.home_online:
                StatisticsUtil
                        .onEvent(activity, "online_hall", null);
                startActivity(new Intent(activity, NetHallActivity.class));
                break;
            case R.drawable.home_mc_workshop:
                StatisticsUtil
                        .onEvent(activity, "workshop_enter", null);
                activity.startActivity(new Intent(activity, WorkRoomMainActivity.class));
                break;
            case R.drawable.home_review:
                StatisticsUtil
                        .onEvent(activity, "contribute_review", null);
                activity.startActivity(new Intent(activity, ResourceReviewActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        String item = "";
        try {
            // Because the adapter reads this same list, the clicked position maps straight to the
            // entry that was drawn.
            item = toolItems.get(position);
            String[] items = item.split(";");
            // Entries that don't split into exactly two parts are ignored; a bad number or a
            // missing index is caught below.
            if (items.length == 2) {
                // Only the icon id is used, because openTool switches on drawable ids rather than
                // on list positions.
                item = items[1];
                openTool(Integer.valueOf(item));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws each toolItems entry as a grid cell, reading the outer fragment's list and activity
     * directly.
     */
    class ToolAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return toolItems.size();
        }

        @Override
        public String getItem(int position) {
            return toolItems.get(position);
        }

        /**
         * Holds only the holder for the cell currently being bound; getView overwrites it on every
         * call.
         */
        ToolViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated and its child views looked up once, then cached in the tag;
            // recycled cells take the holder from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.tool_resource_item, null);
                holder = new ToolViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.pointIcon = (TextView) convertView
                        .findViewById(R.id.pointicon);
                holder.newIcon = (ImageView) convertView.findViewById(R.id.newicon);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ToolViewHolder) convertView.getTag();
            }
            String item = getItem(position);
            // These stay 0 when an entry does not split into exactly two parts.
            int name = 0;
            int drawable = 0;
            String[] items = item.split(";");
            if (items.length == 2) {
                name = Integer.valueOf(items[0]);
                drawable = Integer.valueOf(items[1]);
            }

            holder.name.setText(activity.getResources().getString(name));
            holder.icon.setImageResource(drawable);
            // Both markers are reset on every bind because views are recycled; without this, a
            // cell could keep a badge or marker left over from another entry.
            holder.newIcon.setVisibility(View.GONE);


            holder.pointIcon.setVisibility(View.GONE);

            // The branches below pick a count by icon id; cells without a count keep 0 and show no
            // badge.
            int pointnum = 0;

            if (drawable == R.drawable.home_map) {
                int map = ((MyApplication) activity.getApplication()).getMapCount();
                pointnum = map;
            } else if (drawable == R.drawable.home_skin) {
                int skin = ((MyApplication) activity.getApplication()).getSkinCount();
                pointnum = skin;
            } else if (drawable == R.drawable.home_addon) {
                int addon = ((MyApplication) activity.getApplication()).getAddonCount();
                pointnum = addon;
            } else if (drawable == R.drawable.home_texture) {
                int textrue = ((MyApplication) activity.getApplication()).getTextureCount();
                pointnum = textrue;
            } else if (drawable == R.drawable.home_js) {
                int plugin = ((MyApplication) activity.getApplication()).getPluginCount();
                pointnum = plugin;
            } else if (drawable == R.drawable.home_mapseed) {
                int seed = ((MyApplication) activity.getApplication()).getSeedCount();
                pointnum = seed;
            } else if (drawable == R.drawable.home_app_alibaba) {
                // This entry always shows the "new" marker.
                holder.newIcon.setVisibility(View.VISIBLE);
            } else if(drawable == R.drawable.home_box_game){
                if(SettingsStore.isBoxGameNew(activity)){
                    holder.newIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.newIcon.setVisibility(View.GONE);
                }
            }

            // The badge shows counts above zero and caps its text: 42 shows "42", 150 shows "99+",
            // and 0 keeps it hidden.
            if (pointnum > 0) {
                holder.pointIcon.setVisibility(View.VISIBLE);
                if (pointnum > 99) {
                    holder.pointIcon.setText("99+");
                } else {
                    holder.pointIcon.setText(pointnum + "");
                }
            }

            return convertView;
        }

        class ToolViewHolder {
            TextView name, pointIcon;
            ImageView icon, newIcon;
        }

    }

    /**
     * The adapter is null until onActivityCreated creates it, so a call before then does nothing.
     */
    public void refreshAdapter(){
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }

    }

}
