/*
 * Shows a paged list of the user's favorited resources for one resource type and lets rows be
 * removed from favorites. Pages are fetched through ApiClient with a lastId cursor, and this
 * fragment is the ApiCallback3 that receives them in onSuccess or onRequestFailed. onResume
 * refreshes local lookup data from the game's worlds and McResourcesDao, which the adapter reads
 * while binding rows. Delete mode is toggled in onClick, and cancelSelected sends one cancel
 * request per selected position. Each successful cancel removes the matching item by id and
 * refreshes the adapter.
 */
package com.duowan.groundhog.mctools.activity.user.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.LoadMoreListview;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.callback.ApiCallback3;
import com.selbezo.core.channel.GameWorldManager;
import com.selbezo.model.entity.FavoriteResources;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.model.persistence.McResources;
import com.selbezo.model.result.FavoriteResResult;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FavoriteResFragment extends BaseLoadingFragment implements View.OnClickListener, LoadMoreListview.OnLoadMoreListener, ApiCallback3<FavoriteResResult> {
    private LoadMoreListview listView;//收藏的列表
    private LinearLayout connectLayout;
    private UserFavoriteActivity activity;
    private TextView descView;
    private ResourceAdapter adapter;
    /**
     * Backing list for the adapter, shared by every page. It is replaced when the cursor is 0 and
     * appended to otherwise.
     */
    private List<FavoriteResResult.StoreResource> resources = new ArrayList<>();
    private View actionLayout;
    private Button deleteButton;
    private boolean deleteMode;
    /**
     * Set true once the first load starts in onActivityCreated, so the first onResume skips a
     * second request. Both callbacks reset it to false, so later resumes reload from the first
     * page.
     */
    private boolean loaded;
    /**
     * Paging cursor sent with each request and replaced by the server's value after every
     * successful page. A value of 0 means the first page, and that page clears the list before
     * filling it.
     */
    private int lastId;
    private boolean hasMorePages;
    private long resourceTypeId;
    private McResourcesDao mcResourceStore;
    /**
     * Semicolon-delimited world names, starting with a leading ";" so that every stored name sits
     * between two semicolons. For example, worlds "A" and "B" give ";A;B;", and searching for
     * ";B;" matches only the whole name B, not a name that merely contains it.
     */
    private String worldNames = ";";
    /**
     * Each of the three maps is keyed by a local resource id and holds its title. They are rebuilt
     * in onResume from McResourcesDao.
     */
    private Map<Long,String> skinNames = new HashMap<Long,String>();
    private Map<Long,String> textureNames = new HashMap<Long,String>();
    private Map<Long,String> scriptNames = new HashMap<Long,String>();
    /**
     * Indices into resources whose favorites cancelSelected will cancel. The list is cleared when
     * delete mode ends.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * True while a request is in flight. Together with loaded, it keeps onResume from starting a
     * duplicate request.
     */
    private boolean loading = false;
    /**
     * The type id passed here filters the favorites request. Android recreates fragments through
     * the no-argument constructor, and in that case resourceTypeId stays 0.
     */
    public FavoriteResFragment(long resourceTypeId) {
        this.resourceTypeId = resourceTypeId;
    }
    public FavoriteResFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so the layout's root parameters are not applied from the
        // container.
        return inflater.inflate(R.layout.favorite_res_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the hosting activity is a UserFavoriteActivity; the cast fails for any other
        // host.
        activity = (UserFavoriteActivity) getActivity();
        listView = (LoadMoreListview) getView().findViewById(R.id.map_list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new ResourceAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        descView = (TextView) getView().findViewById(R.id.connnet_desc);
        actionLayout = getView().findViewById(R.id.action_layout);
        actionLayout.setVisibility(View.GONE);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        // The reconnect button retries the first load only when a network is available; otherwise
        // it shows the connect toast again.
        getView().findViewById(R.id.btn_conect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetToolUtil.isNetworkAvailable(activity)) {
                    showConnectNetToast();
                } else {
                    showLoading();
                    loadFavorites();
                }
            }
        });
        if (NetToolUtil.isNetworkAvailable(activity)) {
            //刷新
            showLoading();
            loadFavorites();
        } else {//网络未连接
            actionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (descView != null) descView.setText(activity.getResources().getString(R.string.no_wifi_map));
        }
        loaded = true;
        // The DAO is created here, before onResume first runs, because onResume reads from it on
        // every call.
        mcResourceStore = new McResourcesDao(activity);
    }

    private void loadFavorites() {
        // Requests the next page after lastId for the resource object type, filtered by
        // resourceTypeId, with this fragment receiving the result. The loading flag is set after
        // the request is issued.
        ApiClient.getInstance().loadFavoriteList(String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()),lastId,"","",resourceTypeId,this);
        loading = true;
    }

    @Override
    public void onClick(View v) {
        // del_bt enters delete mode. action leaves it without cancelling anything. action_go
        // leaves it and cancels the favorites of the selected rows.
        switch (v.getId()) {
            case R.id.del_bt:
                deleteButton.setVisibility(View.GONE);
                deleteMode = true;
                break;
            case R.id.action:
                deleteMode = false;
                selectedPositions.clear();
                deleteButton.setVisibility(View.VISIBLE);
                break;
            case R.id.action_go:
                deleteMode = false;
                deleteButton.setVisibility(View.VISIBLE);
                cancelSelected();
                break;
        }
        // Rebinding every row is needed because getView shows or hides each row's delete icon
        // according to deleteMode.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the first page only when no load is pending or already started and a
        // network is available. This happens on resumes after a completed or failed request.
        if (!loaded && !loading && NetToolUtil.isNetworkAvailable(activity)) {
            lastId = 0;
            loadFavorites();
        }
        List<WorldItem> list = GameWorldManager.listWorldsByFolderTime(activity);
        // Empty world names are skipped, so the ";;" pattern never appears and cannot match a
        // blank title.
        for(WorldItem item : list){
            if(!item.getName().isEmpty()){
                worldNames += item.getName() + ";";
            }
        }
        // Each lookup map is cleared before it is refilled, so it reflects only the resources
        // stored locally at this resume. A null list from the DAO leaves the map empty.
        List<McResources>skins = mcResourceStore.listByBaseType(2);
        skinNames.clear();
        if(skins!=null){
            for(McResources item : skins){
                skinNames.put(item.getId(),item.getTitle());
            }
        }
        List<McResources>textures = mcResourceStore.listByBaseType(4);
        textureNames.clear();
        if(textures!=null){
            for(McResources item : textures){
                textureNames.put(item.getId(),item.getTitle());
            }
        }
        List<McResources>scripts = mcResourceStore.listByBaseType(6);
        scriptNames.clear();
        if(scripts!=null){
            for(McResources item : scripts){
                scriptNames.put(item.getId(),item.getTitle());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void cancelSelected() {
        // Requests go out for positions as they stand now, while responses remove items later by
        // id. Position-based removal would shift the indices used by any other pending response.
        for (Integer position : selectedPositions) {
            final FavoriteResResult.StoreResource storeResource = resources.get(position);
            // Entries without a resource have no id to cancel and are skipped.
            if (storeResource.getResource() == null) continue;
            MyApplication application = MyApplication.getInstance();
            ApiClient.getInstance().cancelFavorite(application.getCookies(), application.getUserToken(), application.getLoginUserId(),
                    String.valueOf(storeResource.getResource().getId()),
                    String.valueOf(McResourceBaseObjectTypeEnums.resource.getCode()),
                    new ApiCallback2<JSONObject>() {
                        @Override
                        public void onRequestFailed(int code, String msg) {
                            ToastUtil.showToast(activity, msg);
                        }

                        @Override
                        public void onRequestSucceeded(JSONObject ret) {
                            // Finds the item again by resource id, because earlier removals may
                            // have moved it. Two null ids count as a match, and the first match
                            // wins.
                            FavoriteResResult.StoreResource resource = null;
                            for (FavoriteResResult.StoreResource r : resources) {
                                if (r.getResource() != null && (r.getResource().getId() == null
                                        ? storeResource.getResource().getId() == null
                                        : r.getResource().getId().equals(storeResource.getResource().getId()))) {
                                    resource = r;
                                    break;
                                }
                            }
                            if (resource != null) {
                                resources.remove(resource);
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public boolean isNotAdded() {
                            // Reports whether the fragment is detached, so the callback can tell
                            // that the fragment is no longer attached to an activity.
                            return !isAdded();
                        }
                    });

        }
        // Cleared as soon as the requests are sent, not when they finish, so a failed cancel
        // leaves the row in the list unselected.
        selectedPositions.clear();
    }

    class ResourceAdapter extends BaseAdapter {
        public FavoriteResResult.StoreResource getStoreResource(int index) {
            // Guards only against a null list, not against an index outside its range.
            return resources == null ? null : resources.get(index);
        }
        @Override
        public int getCount() {
            return resources == null ? 0 : resources.size();
        }

        @Override
        public Object getItem(int position) {
            return getStoreResource(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable across removals.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ResourceViewHolder viewHolder;
            // View-holder pattern: the child lookups run only when a row is first inflated, and
            // recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.favorite_res_list_item, null);
                viewHolder = new ResourceViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
                viewHolder.typeText = (TextView) convertView.findViewById(R.id.type);
                viewHolder.commendText = (TextView) convertView.findViewById(R.id.commend);
                viewHolder.downloadText = (TextView) convertView.findViewById(R.id.download);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.data_time);
                viewHolder.shareAction = convertView.findViewById(R.id.sprend_action);
                viewHolder.deleteIcon = (ImageView)convertView.findViewById(R.id.del);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ResourceViewHolder) convertView.getTag();
            }
            // Set before binding, so every recycled row follows the current deleteMode.
            viewHolder.deleteIcon.setVisibility(deleteMode?View.VISIBLE:View.GONE);
            // Any exception while binding, for example a null title or a null base type, is
            // printed. The row then shows the load error text and has no click listener.
            try {
                final FavoriteResResult.StoreResource store = getStoreResource(position);
                final FavoriteResources resource = store.getResource();
                if (resource != null) {
                    // The trimmed title is used for the world-name lookup. A null title throws
                    // here and the row falls through to the catch block.
                    String shareWorldName = resource.getTitle().trim();
                    ImageLoader.displayImage(activity, resource.getCoverImage(), viewHolder.icon);
                    viewHolder.titleText.setText(resource.getTitle());
                    String des = activity.getResources().getString(R.string.userhome_resource_download_empty);
                    // Without download statistics, the row shows the empty-download string in
                    // place of a formatted count.
                    if (resource.getStatDl() != null) {
                        des = GameUtils.formatDownloadCount(resource.getStatDl().getTotalCount());
                    }
                    // A null base type id throws during unboxing, and the row then shows the load
                    // error.
                    String typeStr = McResourceBaseTypeEnums.getName(resource.getBaseTypeId().intValue());
                    viewHolder.commendText.setText(typeStr + "   " + des);
                    viewHolder.timeText.setText(resource.getBriefDesc());
                    // Map entries are matched against world names by title, while skin, texture
                    // and script entries are matched against the local maps by id.
                    if(resource.getBaseTypeId() == McResourceBaseTypeEnums.Map.getCode()){
                        int index = worldNames.indexOf(";" + shareWorldName + ";");
                        if(index<0){
                            //未下载
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }else{
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }
                    }else if(resource.getBaseTypeId() == McResourceBaseTypeEnums.Skin.getCode()){
                        if(skinNames.containsKey(resource.getId())){
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }else{
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }
                    }else if(resource.getBaseTypeId() == McResourceBaseTypeEnums.Texture.getCode()){
                        if(textureNames.containsKey(resource.getId())){
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }else{
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }
                    }else if(resource.getBaseTypeId() == McResourceBaseTypeEnums.Script.getCode()){
                        if(scriptNames.containsKey(resource.getId())){
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }else{
                            viewHolder.downloadText.setText(R.string.btn_view);
                            viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        }
                    }else{
                        viewHolder.downloadText.setText(R.string.btn_view);
                        viewHolder.downloadText.setTextColor(activity.getResources().getColor(R.color.dark_green));
                    }
                    // Opens the detail screen for this resource's base type and id. The listener
                    // is rebound on each bind so a recycled row never opens an earlier item.
                    viewHolder.shareAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ResourceDetailActivity.startDetailActivity(activity, resource.getBaseTypeId(), resource.getId());
                        }
                    });
                } else {
                    viewHolder.titleText.setText(R.string.userhome_resource_load_error);
                }
            } catch (Exception e) {
                e.printStackTrace();
                viewHolder.titleText.setText(R.string.userhome_resource_load_error);
                viewHolder.commendText.setText("");
                viewHolder.timeText.setText("");
                viewHolder.shareAction.setOnClickListener(null);
            }
            return convertView;
        }

        class ResourceViewHolder {
            ImageView icon;
            ImageView deleteIcon;
            TextView titleText;
            TextView typeText;
            TextView commendText;
            TextView downloadText;
            TextView timeText;
            View shareAction;
        }
    }

    @Override
    public void onRequestFailed(int code, String message) {
        // Results arriving after the fragment is detached are dropped, because getView and the
        // string resources need an attached fragment.
        if (!isAdded()) return;
        loaded = false;
        loading = false;
        hideLoading();
        listView.finishLoading();
        // A failed request changes the screen only when nothing is listed yet. An empty-favorites
        // message, built from the resource label, replaces the list, and the reconnect button is
        // hidden. Rows already shown stay in place.
        if (resources == null || resources.size() <= 0) {
            actionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
            descView.setText(String.format(getText(R.string.userfav_empty).toString(), getText(R.string.resource).toString()));
        }
    }

    @Override
    public void onSuccess(ApiResponse<FavoriteResResult> response) {
        if (!isAdded()) return;
        // Clearing both flags lets a later onResume reload and lets the next load-more proceed.
        loaded = false;
        loading = false;
        hideLoading();
        FavoriteResResult result = response.getResult();
        listView.finishLoading();
        actionLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        connectLayout.setVisibility(View.GONE);
        // A zero cursor means this was a first-page load, so the old rows are replaced rather than
        // extended.
        if(lastId==0){
            resources.clear();
        }
        resources.addAll(result.getItems());
        adapter.notifyDataSetChanged();
        // The cursor is updated after the items are added, so the check above still sees the value
        // the request was made with.
        lastId = result.getLastId();
        // Only a hasPage value of exactly 1 allows further load-more requests.
        hasMorePages = result.getHasPage()==1;
    }

    @Override
    public boolean isCancelled() {
        // Reports the request as cancelled once the fragment is no longer attached to its
        // activity.
        return !isAdded();
    }

    @Override
    public void onLoadMore() {
        // When no request is made, the footer is stopped here. When one is made, onSuccess or
        // onRequestFailed stops it instead.
        if(NetToolUtil.isNetworkAvailable(activity)){//检查网络是否好用
            if(hasMorePages){//是否有更多数据
                loadFavorites();
            }else{//没有更多数据
                listView.finishLoading();
                ToastUtil.showToast(activity.getApplicationContext(),R.string.contribute_no_more_data);
            }
        }else{
            listView.finishLoading();
            ToastUtil.showToast(activity.getApplicationContext(),R.string.connect_net);
        }
    }
}
