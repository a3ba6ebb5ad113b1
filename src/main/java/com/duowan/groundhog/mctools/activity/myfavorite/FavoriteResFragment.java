/*
 * Shows one user's favorited resources, filtered by a base type id, in a paged list loaded from
 * the API. It marks which entries already exist on the device and lets the profile owner remove
 * favorites in an edit mode. onActivityCreated wires the views and issues the first request.
 * loadFavorites fetches the page after lastId; its callback either appends items and refreshes the
 * adapter, or swaps the list for the connect layout with a message. onResume rebuilds the
 * local-presence lookups (world names and per-type id maps) that getView reads, while editing and
 * selectedPositions, set by the button clicks, drive the row delete icons and deleteSelected.
 */
package com.duowan.groundhog.mctools.activity.myfavorite;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.BaseLoadingFragment;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.seed.SeedDetailActivity;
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
import com.selbezo.model.result.FavoriteResResult.StoreResource;
import com.selbezo.netapi.response.ApiResponse;
import com.selbezo.persistence.McResourcesDao;
import com.selbezo.pesdk.archive.WorldItem;
import com.selbezo.util.DateUtil;
import com.selbezo.util.DensityUtil;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click handler for the edit buttons and as the list's load-more listener, so both
 * entry points share lastId, hasMore and the views found in onActivityCreated.
 */
public class FavoriteResFragment extends BaseLoadingFragment implements View.OnClickListener,
        LoadMoreListview.OnLoadMoreListener {
    /**
     * Backing list for the adapter; pages are appended here, and it is cleared only when a request
     * made with lastId 0 succeeds or when the activity is created.
     */
    private List<StoreResource> resources = new ArrayList<FavoriteResResult.StoreResource>();
    private LoadMoreListview listView;
    private ResourceAdapter adapter;
    private McResourcesDao localStore;
    // names of the local worlds, each enclosed in ";"
    private String worldNames = ";";
    /**
     * These four lookups are keyed by resource id and rebuilt on each onResume from the local
     * store; getView only checks whether a key is present, so the stored titles are not read here.
     */
    private Map<Long, String> skinTitles = new HashMap<Long, String>();
    private Map<Long, String> textureTitles = new HashMap<Long, String>();
    private Map<Long, String> scriptTitles = new HashMap<Long, String>();
    private Map<Long, String> addonTitles = new HashMap<Long, String>();
    private LinearLayout connectLayout;
    private MyFavoriteActivity activity;

    /**
     * hasMore gates onLoadMore, and lastId is the cursor sent with the next request, where 0 means
     * the first page.
     */
    private boolean hasMore;
    private int lastId;
    private TextView connectDesc;
    /**
     * Set true once onActivityCreated has issued its first request and cleared by every successful
     * response; onResume reloads from the first page only while it is false, so the resume right
     * after creation sends no second request.
     */
    private boolean loaded;
    /**
     * Sent to the API as a string to filter favorites by base type; restored from the saved bundle
     * when the fragment is recreated through the empty constructor.
     */
    private int baseTypeId;

    private boolean isOwnProfile;
    /**
     * Thumbnail widths in pixels, set in onActivityCreated from 110dp for most types and 65dp for
     * skins; if dipToPx scales by a density of 2, they become 220 and 130.
     */
    int thumbWidth;
    int skinThumbWidth;
    private long userId;

    /**
     * Used when the fragment is recreated; baseTypeId, userId and isOwnProfile then come from the
     * saved bundle in onActivityCreated.
     */
    public FavoriteResFragment() {
    }

    public FavoriteResFragment(int baseTypeId, long userId) {
        this.baseTypeId = baseTypeId;
        this.userId = userId;
        // The profile counts as the viewer's own only when userId equals the logged-in user id;
        // this gates the download status column, the delete button and the action bar.
        this.isOwnProfile = (this.userId == MyApplication.getInstance().getLoginUserId());
    }

    /**
     * editing decides whether each row shows its delete toggle; selectedPositions holds adapter
     * positions, not resource ids, so each entry refers to a row as ordered when it was tapped.
     */
    private boolean editing;
    private View actionLayout;
    private Button delButton;
    private Button actionButton;
    private Button actionGoButton;
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

    /**
     * Reads the fragment's resources list directly, so any change to that list has to be followed
     * by notifyDataSetChanged for the rows to match.
     */
    class ResourceAdapter extends BaseAdapter {
        public StoreResource getStoreResource(int position) {
            return resources == null ? null : resources.get(position);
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
            // Positions double as ids, so an id does not stay with a resource once earlier rows
            // are removed.
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            final ViewHolder viewHolder;
            // Inflates a row and caches its child views in a ViewHolder only for new views;
            // recycled views reuse the cached holder and keep their old texts, icons and listeners
            // until they are set again below.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.favorite_res_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.title = (TextView) view.findViewById(R.id.title);
                viewHolder.type = (TextView) view.findViewById(R.id.type);
                viewHolder.commend = (TextView) view.findViewById(R.id.commend);
                viewHolder.download = (TextView) view.findViewById(R.id.download);
                viewHolder.dataTime = (TextView) view.findViewById(R.id.data_time);
                viewHolder.spreadAction = view.findViewById(R.id.sprend_action);
                viewHolder.delIcon = (ImageView) view.findViewById(R.id.del);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Download status is shown only on the viewer's own favorites.
            if (!isOwnProfile) {
                viewHolder.download.setVisibility(View.GONE);
            }
            if (editing) {
                viewHolder.delIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.delIcon.setVisibility(View.GONE);
            }
            // Any exception while binding, such as a null base type id or title, is printed and
            // the partly bound row is still returned, so one bad entry does not stop the list from
            // drawing.
            try {
                StoreResource storeResource = getStoreResource(i);
                final FavoriteResources res = getStoreResource(i).getResource();
                if (res != null) {
                    // The trimmed title is used only for the world-name match below; the displayed
                    // title is untrimmed.
                    String title = res.getTitle().trim();
                    RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) viewHolder.icon.getLayoutParams();
                    // Skins get the narrower thumbnail width and every other type the wider one.
                    layoutParam.width = res.getBaseTypeId()
                            .intValue() == McResourceBaseTypeEnums.Skin.getCode() ? skinThumbWidth : thumbWidth;
                    viewHolder.icon.setLayoutParams(layoutParam);
                    ImageLoader.displayImage(activity, res.getCoverImage(), viewHolder.icon, true);
                    viewHolder.title.setText(res.getTitle());
                    // The count text starts as a placeholder string, is replaced by the formatted
                    // total when stats exist, blanked when encryptType is 2, and for ExpandPackage
                    // replaced by refCount plus a fixed suffix; the type name and this text are
                    // then joined by three spaces.
                    String count = getResources().getString(R.string.userhome_resource_download_empty);
                    if (res.getStatDl() != null) {
                        count = GameUtils.formatDownloadCount(res.getStatDl().getTotalCount());
                    }
                    if (res.encryptType == 2) {
                        count = "";
                    }
                    String typeText = "";
                    if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
                        count = res.refCount + "个资源";
                    }
                    typeText = McResourceBaseTypeEnums.getName(res.getBaseTypeId().intValue()) + "   " + count;

                    viewHolder.commend.setText(typeText);
                    // Shows the creation time of the favorite record itself, not of the resource,
                    // followed by a suffix string.
                    String date = DateUtil.formatFriendlyTime(storeResource.getStore().getCreateTime());
                    viewHolder.dataTime.setText(date + getResources().getString(R.string.collect));
                    // whether the resource is already present locally
                    boolean exsited = false;
                    // Maps are matched by name against worldNames and the other local types by id.
                    // With worldNames ";Alpha;Beta;" and title " Beta ", the trimmed probe
                    // ";Beta;" is found, while the separators on both sides stop a title "Bet"
                    // from matching inside "Beta".
                    if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Map.getCode()) {
                        String name = ";" + title + ";";
                        if (worldNames.indexOf(name) > -1) {
                            exsited = true;
                        }
                    } else if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
                        if (skinTitles.containsKey(res.getId())) {
                            exsited = true;
                        }
                    } else if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Texture.getCode()) {
                        if (textureTitles.containsKey(res.getId())) {
                            exsited = true;
                        }
                    } else if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Script.getCode()) {
                        if (scriptTitles.containsKey(res.getId())) {
                            exsited = true;
                        }
                    } else if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Addon.getCode()) {
                        if (addonTitles.containsKey(res.getId())) {
                            exsited = true;
                        }
                    }
                    // Seeds and ExpandPackage items show no download status; all other types show
                    // downloaded or not downloaded with a matching text color.
                    if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Seed.getCode()
                            || res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
                        viewHolder.download.setText("");
                    } else {
                        if (exsited) {
                            viewHolder.download.setText(getResources().getString(R.string.downloaded));
                            viewHolder.download.setTextColor(activity.getResources().getColor(R.color.dark_green));
                        } else {
                            viewHolder.download.setText(getResources().getString(R.string.undownload));
                            viewHolder.download.setTextColor(activity.getResources().getColor(R.color.desc_txt));
                        }
                    }
                    // The listener is reattached on each bind so a recycled row opens the resource
                    // it now shows. Seeds open their own detail screen with the id passed as a
                    // string, the six listed types open the shared detail screen, and any other
                    // type does nothing.
                    viewHolder.spreadAction.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (McResourceBaseTypeEnums.Map.getCode() == res.getBaseTypeId().intValue()
                                    || McResourceBaseTypeEnums.Skin.getCode() == res.getBaseTypeId().intValue()
                                    || McResourceBaseTypeEnums.Texture.getCode() == res.getBaseTypeId().intValue()
                                    || McResourceBaseTypeEnums.Script.getCode() == res.getBaseTypeId().intValue()
                                    || McResourceBaseTypeEnums.Addon.getCode() == res.getBaseTypeId().intValue()
                                    || McResourceBaseTypeEnums.ExpandPackage.getCode() == res.getBaseTypeId().intValue()) {
                                ResourceDetailActivity.startDetailActivity(activity, res.getBaseTypeId().intValue(), res.getId());
                            } else if (res.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Seed.getCode()) {
                                Intent intent = new Intent(activity, SeedDetailActivity.class);
                                intent.putExtra("detailId", "" + res.getId());
                                intent.putExtra("baseType", res.getBaseTypeId());
                                intent.putExtra("title", res.getTitle());
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    // For an entry without a resource only the title is set.
                    viewHolder.title.setText(getResources().getString(R.string.userhome_resource_load_error));
                }
                // The selection icon is refreshed on every bind because a recycled row still shows
                // the icon of its previous position.
                if (selectedPositions.contains(i)) {
                    viewHolder.delIcon.setImageResource(R.drawable.close_select);
                } else {
                    viewHolder.delIcon.setImageResource(R.drawable.close_normal);
                }
                viewHolder.delIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Boxing to Integer makes remove call List.remove(Object), which removes
                        // the value rather than the element at index i; with selections [5, 2],
                        // tapping row 2 leaves [5].
                        Integer index = i;
                        ImageView imageView = (ImageView) v;
                        if (selectedPositions.contains(index)) {
                            selectedPositions.remove(index);
                            imageView.setImageResource(R.drawable.close_normal);
                        } else {
                            selectedPositions.add(index);
                            imageView.setImageResource(R.drawable.close_select);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView type;
            TextView commend;
            TextView download;
            TextView dataTime;
            View spreadAction;
            ImageView delIcon;
        }
    }

    /**
     * Sends one removeFavorite request for each selected position that is still inside the list
     * and has a resource, resolving each position to its StoreResource before any response
     * arrives; the selection is cleared right after the requests are sent, not when they complete.
     */
    private void deleteSelected() {
        for (Integer index : selectedPositions) {
            if (index < resources.size()) {
                final StoreResource storeResource = resources.get(index);
                if (storeResource.getResource() != null) {
                    MyApplication app = MyApplication.getInstance();
                    ApiClient.getInstance()
                            .removeFavorite(app.getCookies(), app.getAuthToken(), userId,
                                    String.valueOf(storeResource.getResource().getId()),
                                    McResourceBaseObjectTypeEnums.resource.getCode() + "",
                                    new ApiCallback2<JSONObject>() {
                                        @Override
                                        public void onApiFailure(int errorCode, String msg) {
                                            if (!isAdded())
                                                return;
                                            if (msg != null) {
                                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }


                                        @Override
                                        public void onApiSuccess(JSONObject obj) {
                                            if (!isAdded())
                                                return;
                                            // The entry is found again by resource id instead of
                                            // by position, because earlier successes may already
                                            // have removed rows and shifted positions; a null id
                                            // matches only another null id.
                                            StoreResource finded = null;
                                            Long targetId = storeResource.getResource().getId();
                                            for (StoreResource res : resources) {
                                                if (res.getResource() != null && (targetId == null
                                                        ? res.getResource().getId() == null
                                                        : targetId.equals(res.getResource().getId()))) {
                                                    finded = res;
                                                    break;
                                                }
                                            }
                                            // If the entry is already gone, for example because a
                                            // reload replaced the list, nothing changes.
                                            if (finded != null) {
                                                resources.remove(finded);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                        @Override
                                        public boolean isCanceled() {
                                            // Lets the client drop the response once the fragment
                                            // is detached, matching the isAdded checks at the top
                                            // of each callback.
                                            return !isAdded();
                                        }
                                    });
                }
            }
        }
        selectedPositions.clear();
    }

    /**
     * Requests the page after lastId for baseTypeId and userId; with no network it only stops the
     * load-more footer and shows a toast, leaving the current list as it is.
     */
    private void loadFavorites() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            ApiClient.getInstance().getFavoriteList(
                    McResourceBaseObjectTypeEnums.resource.getCode() + "", lastId, "",
                    baseTypeId + "", userId, new ApiCallback3<FavoriteResResult>() {
                        @Override
                        public void onApiFailure(int errorCode, String msg) {
                            if (!isAdded())
                                return;
                            // Error code 300 shows the login tip and 301 shows the empty-favorites
                            // text for the owner or for another user, each with the retry button
                            // hidden; any other code only toasts the message. Both loading
                            // indicators are stopped on every path.
                            if (errorCode == 300) {
                                actionLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                connectLayout.setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                                connectDesc.setText(getResources().getString(R.string.my_fav_login_tip));
                            } else if (errorCode == 301) {
                                actionLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                connectLayout.setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                                if (isOwnProfile) {
                                    connectDesc.setText(getResources().getString(R.string.my_fav_no_fav));
                                } else {
                                    connectDesc.setText(getResources().getString(R.string.other_fav_no_fav));
                                }
                            } else {
                                if (msg != null) {
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            hideLoading();
                            listView.finishLoading();
                        }


                        @Override
                        public boolean isCanceled() {
                            return !isAdded();
                        }

                        @Override
                        public void onApiSuccess(ApiResponse<FavoriteResResult> res) {
                            if (!isAdded())
                                return;
                            // A 200 response shows the list and appends the page, while code 300
                            // shows the login tip; any other code or a null response shows the
                            // empty-favorites text with the retry button hidden.
                            loaded = false;
                            hideLoading();
                            listView.finishLoading();
                            if (res != null && res.getCode() == 200) {
                                if (isOwnProfile) {
                                    actionLayout.setVisibility(View.VISIBLE);
                                }
                                listView.setVisibility(View.VISIBLE);
                                connectLayout.setVisibility(View.GONE);
                                // lastId is read here before it is overwritten, so only the first
                                // page replaces the list: lastId 0 clears and loads, and a
                                // response lastId of 40 makes the next call append.
                                if (lastId == 0)
                                    resources.clear();
                                resources.addAll(res.getResult().getItems());
                                adapter.notifyDataSetChanged();
                                lastId = res.getResult().getLastId();
                                // More pages are reported only when hasPage equals 1; any other
                                // value stops further load-more requests.
                                hasMore = res.getResult().getHasPage().intValue() == 1;
                            } else if (res != null && res.getCode() == 300) {
                                actionLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                connectLayout.setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                                connectDesc.setText(getResources().getString(R.string.my_fav_login_tip));
                            } else {
                                actionLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                connectLayout.setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.btn_conect).setVisibility(View.GONE);
                                if (isOwnProfile) {
                                    connectDesc.setText(getResources().getString(R.string.my_fav_no_fav));
                                } else {
                                    connectDesc.setText(getResources().getString(R.string.other_fav_no_fav));
                                }
                            }
                        }
                    });
        } else {
            listView.finishLoading();
            ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    /**
     * Called when the list reaches its end; the no-more and offline paths stop the footer here,
     * while the request path leaves that to the callback.
     */
    @Override
    public void onLoadMore() {
        if (NetToolUtil.isNetworkAvailable(activity)) {
            if (hasMore) {
                loadFavorites();
            } else {
                listView.finishLoading();
                ToastUtil.showToast(activity, getResources().getString(R.string.contribute_no_more_data));
            }
        } else {
            listView.finishLoading();
            ToastUtil.showToast(activity, getResources().getString(R.string.connect_net));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the constructor arguments from the keys written in onSaveInstanceState, since
        // the empty constructor leaves them at their defaults.
        if (savedInstanceState != null) {
            baseTypeId = savedInstanceState.getInt("baseTypeId");
            userId = savedInstanceState.getLong("userId");
            isOwnProfile = savedInstanceState.getBoolean("me");
        }
        // Resetting lastId and the list makes a recreated view start again from the first page.
        lastId = 0;
        resources.clear();
        activity = (MyFavoriteActivity) getActivity();
        listView = (LoadMoreListview) getView().findViewById(R.id.map_list);
        connectLayout = (LinearLayout) getView().findViewById(R.id.connect);
        adapter = new ResourceAdapter();
        listView.setAdapter(adapter);
        listView.setOnLoadMoreListener(this);
        connectDesc = (TextView) getView().findViewById(R.id.connnet_desc);
        actionLayout = getView().findViewById(R.id.action_layout);
        delButton = (Button) getView().findViewById(R.id.del_bt);
        // Only the owner gets the delete button and the action bar.
        if (isOwnProfile) {
            delButton.setVisibility(View.VISIBLE);
            delButton.setOnClickListener(this);
            actionLayout.setVisibility(View.VISIBLE);
        }
        actionButton = (Button) getView().findViewById(R.id.action);
        actionGoButton = (Button) getView().findViewById(R.id.action_go);
        actionButton.setOnClickListener(this);
        actionGoButton.setOnClickListener(this);
        getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
        // The retry button shows the loading indicator and requests the current page again, or
        // shows a toast while there is still no network.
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
        // Without network the list and action bar are replaced by the connect layout, with the
        // retry button visible and an offline message.
        if (NetToolUtil.isNetworkAvailable(activity)) {
            showLoading();
            loadFavorites();
        } else {
            actionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            connectLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.btn_conect).setVisibility(View.VISIBLE);
            if (connectDesc != null)
                connectDesc.setText(activity.getResources().getString(R.string.no_wifi_map));
        }
        loaded = true;
        // The local store and thumbnail widths are set here, after the request has been issued;
        // getView and onResume read them afterwards.
        localStore = new McResourcesDao(activity);
        skinThumbWidth = DensityUtil.dipToPx(activity, 65);
        thumbWidth = DensityUtil.dipToPx(activity, 110);
    }

    /**
     * The delete button enters edit mode, action leaves it and drops the selection, and action_go
     * leaves it and deletes the selection; every click refreshes the list so the row delete icons
     * follow editing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.del_bt:
                delButton.setVisibility(View.GONE);
                editing = true;
                break;
            case R.id.action:
                editing = false;
                selectedPositions.clear();
                delButton.setVisibility(View.VISIBLE);
                break;
            case R.id.action_go:
                editing = false;
                delButton.setVisibility(View.VISIBLE);
                deleteSelected();
                break;
            default:
                break;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; child views are looked up later in onActivityCreated through
        // getView.
        return inflater.inflate(R.layout.favorite_res_list_fragment, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the first page only after a successful response has cleared loaded, and
        // only while the network is available.
        if (!loaded && NetToolUtil.isNetworkAvailable(activity)) {
            lastId = 0;
            loadFavorites();
        }
        // Rebuilds worldNames from the local worlds in folder-time order, skipping empty names;
        // worlds named Alpha and Beta give ";Alpha;Beta;".
        List<WorldItem> worldItems = GameWorldManager.listWorldsByFolderTime(activity);
        worldNames = ";";
        for (WorldItem worldItem : worldItems) {
            if (!worldItem.getName().isEmpty())
                worldNames += worldItem.getName() + ";";
        }
        // Base type codes 2, 4, 77 and 6 fill skinTitles, textureTitles, addonTitles and
        // scriptTitles. Each map is cleared first so locally removed resources drop out, and a
        // null list leaves it empty. The adapter is not notified here, so rows pick up the new
        // maps on their next bind.
        List<McResources> list = localStore.listByBaseType(2);
        skinTitles.clear();
        if (list != null) {
            for (McResources res : list) {
                skinTitles.put(res.getId(), res.getTitle());
            }
        }
        list = localStore.listByBaseType(4);
        textureTitles.clear();
        if (list != null) {
            for (McResources res : list) {
                textureTitles.put(res.getId(), res.getTitle());
            }
        }
        list = localStore.listByBaseType(77);
        addonTitles.clear();
        if (list != null) {
            for (McResources res : list) {
                addonTitles.put(res.getId(), res.getTitle());
            }
        }
        list = localStore.listByBaseType(6);
        scriptTitles.clear();
        if (list != null) {
            for (McResources res : list) {
                scriptTitles.put(res.getId(), res.getTitle());
            }
        }
    }

    /**
     * The keys written here are the ones read back in onActivityCreated and onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt("baseTypeId", baseTypeId);
            outState.putLong("userId", userId);
            outState.putBoolean("me", isOwnProfile);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Restores baseTypeId and userId before the framework restores view state; isOwnProfile is
        // read back only in onActivityCreated.
        if (savedInstanceState != null) {
            baseTypeId = savedInstanceState.getInt("baseTypeId");
            userId = savedInstanceState.getLong("userId");
        }
        super.onViewStateRestored(savedInstanceState);
    }
}
