/*
 * Shows the categories of one resource base type as a list and opens a matching search or download
 * screen when a row is tapped. Once the host signals that it is visible, loadData asks ApiClient
 * for the category list and onDataLoaded receives the result. The result fills one of two lists:
 * category entries, or attribute items when the response has no categories. ClassifyAdapter shows
 * whichever list is non-empty, and onItemClick reads its entries to build the Intent. The base
 * type comes from the constructor or from saved state, and every request and click branch depends
 * on it.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.addon.AddonClassfyListActivity;
import com.duowan.groundhog.mctools.activity.base.DelayedHintFragment;
import com.duowan.groundhog.mctools.activity.callback.ActivityCallback;
import com.duowan.groundhog.mctools.activity.map.MapResourceDownloadActivity;
import com.duowan.groundhog.mctools.activity.online.net.NetSearchListActivity;
import com.duowan.groundhog.mctools.activity.plug.SearchPluginListActivity;
import com.duowan.groundhog.mctools.activity.resource.ResourceCallback;
import com.duowan.groundhog.mctools.activity.skin.SkinSearchListActivity;
import com.duowan.groundhog.mctools.activity.texture.TextureSearchListActivity;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.model.entity.McResourceAttrsEntity;
import com.selbezo.model.entity.McResourceClassifyEntity;
import com.selbezo.model.entity.McResourceClassifyList;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResourceClassifyFragment extends DelayedHintFragment
        implements AdapterView.OnItemClickListener, ResourceCallback, ApiCallback2<McResourceClassifyList> {
    private Activity activity;
    private ListView listView;
    private LayoutInflater inflater;
    private ClassifyAdapter adapter;
    /**
     * Only one of these two lists is expected to hold data; when categories are present, the
     * adapter ignores attrEntities.
     */
    private List<McResourceClassifyEntity> classifyEntities = new ArrayList<McResourceClassifyEntity>();
    private List<McResourceAttrsEntity> attrEntities = new ArrayList<McResourceAttrsEntity>();

    /**
     * Sent only with Script requests; nothing shown here changes it, so it stays empty.
     */
    private String searchText = "";
    private int baseTypeId;
    private ActivityCallback listener;

    public ResourceClassifyFragment() {
    }

    /**
     * Creates the fragment for a base type with a callback that is told about list touches; if the
     * system recreates the fragment, the no-argument constructor runs instead and baseTypeId is
     * restored from saved state.
     */
    public ResourceClassifyFragment(int baseTypeId, ActivityCallback listener) {
        this.baseTypeId = baseTypeId;
        this.listener = listener;
    }

    @Override
    public void onLoadFailed(int code, String message) {
        // Unlike onDataLoaded, this does not check isAdded before hiding the loading view.
        hideLoading();
    }

    @Override
    public void onDataLoaded(McResourceClassifyList list) {
        // The request may finish after the fragment has been detached, and then there are no views
        // to update.
        if (!isAdded()) {
            return;
        }
        hideLoading();
        try {
            // Categories take priority: items are used only when types is null or empty. Both
            // branches append without clearing, so entries already in the list stay in place.
            if (list != null && list.getTypes() != null && list.getTypes().size() > 0) {
                classifyEntities.addAll(list.getTypes());
                adapter.notifyDataSetChanged();
            } else if (list != null && list.getItems() != null && list.getItems().size() > 0) {
                attrEntities.addAll(list.getItems());
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCallback(Object... args) {
        // A null array throws. An empty array or a first argument that is not an ActivityCallback
        // is caught and logged, and the listener stays as it was.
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
        // A lazy hint does nothing. A non-lazy hint shows the spinner and starts the request. The
        // method returns true in both cases.
        if (!isLazyLoad) {
            showLoading();
            loadData();
        }
        return true;
    }

    /**
     * Needs activity to be set, so it must not run before onActivityCreated. The offline view is
     * found through the activity rather than this fragment's view.
     */
    public void loadData() {
        if (!NetToolUtil.isNetworkAvailable(activity)) {
            showConnectNetToast();
            activity.findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
            return;
        }
        activity.findViewById(R.id.connet_view).setVisibility(View.GONE);
        // Script types are fetched with the keyword request and searchText; every other type uses
        // the plain category request.
        if (baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
            ApiClient.getInstance().requestClassifyListByKeyword(this.baseTypeId, searchText, this);
        } else {
            ApiClient.getInstance().requestClassifyList(this.baseTypeId, this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        listView = (ListView) getView().findViewById(R.id.list);
        adapter = new ClassifyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        final ResourceClassifyFragment fragment = this;
        // Zero means no constructor value was given, so the value saved by onSaveInstanceState is
        // used instead.
        if (baseTypeId == 0 && savedInstanceState != null) {
            baseTypeId = savedInstanceState.getInt("baseTypeId");
        }
        getView().findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.loadData();
            }
        });
        // Tells the listener about every touch event on the list. It returns false so the list
        // still scrolls and handles item clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (fragment.listener != null) {
                    if (fragment.listener != null) {
                        fragment.listener.onCallback();
                    }

                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept for ClassifyAdapter, which creates its rows from it.
        View rootView = inflater.inflate(R.layout.resource_classfy_fagment, null);
        this.inflater = inflater;
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = null;
        Serializable serializable = adapter.getEntity(position);
        if (serializable == null) {
            return;
        }
        McResourceClassifyEntity entity = null;
        McResourceAttrsEntity attrsEntity = null;
        // The row may hold either entity type, depending on which list the adapter is showing.
        if (serializable instanceof McResourceClassifyEntity) {
            entity = (McResourceClassifyEntity) serializable;
        } else if (serializable instanceof McResourceAttrsEntity) {
            attrsEntity = (McResourceAttrsEntity) serializable;
        }

        // The target screen depends only on the base type. A type that matches none of these
        // branches leaves intent null, so the tap does nothing.
        if (baseTypeId == McResourceBaseTypeEnums.Map.getCode()) {
            intent = new Intent(activity, MapResourceDownloadActivity.class);
        } else if (baseTypeId == McResourceBaseTypeEnums.Skin.getCode()) {
            intent = new Intent(activity, SkinSearchListActivity.class);
        } else if (baseTypeId == McResourceBaseTypeEnums.Script.getCode()) {
            intent = new Intent(activity, SearchPluginListActivity.class);
        } else if (baseTypeId == McResourceBaseTypeEnums.Server.getCode()) {
            intent = new Intent(activity, NetSearchListActivity.class);
        } else if (baseTypeId == McResourceBaseTypeEnums.Texture.getCode()) {
            intent = new Intent(activity, TextureSearchListActivity.class);
        } else if (baseTypeId == McResourceBaseTypeEnums.Addon.getCode()) {
            intent = new Intent(activity, AddonClassfyListActivity.class);
        }
        if (intent != null) {
            // Ids are sent as strings; for example, a category with id 12 sends searchContent
            // "12". Category taps send searchContent, and attribute taps send attributeId instead.
            // Both send a title and type 1.
            if (entity != null) {
                intent.putExtra("searchContent", "" + entity.getId());
                intent.putExtra("title", entity.getTypeName());
            } else if (attrsEntity != null) {
                intent.putExtra("title", attrsEntity.attributeName);
                intent.putExtra("attributeId", "" + attrsEntity.attributeId);
            }
            intent.putExtra("type", 1);
            startActivity(intent);
        }
    }

    /**
     * Reads the fragment's two lists directly. getEntity and getCount use the same empty-check, so
     * positions always refer to the list being shown.
     */
    class ClassifyAdapter extends BaseAdapter {
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView count;

            ViewHolder() {
            }
        }

        public Serializable getEntity(int index) {
            // For example, with no categories and three attribute items, position 2 returns the
            // third attribute item.
            List<?> shownEntities = classifyEntities.size() == 0 ? attrEntities : classifyEntities;
            return (Serializable) shownEntities.get(index);
        }

        public int getCount() {
            List<?> shownEntities = classifyEntities.size() == 0 ? attrEntities : classifyEntities;
            return shownEntities.size();
        }

        public Object getItem(int index) {
            return getEntity(index);
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder = null;
            // Reuses a recycled row's ViewHolder from its tag, so findViewById runs only when a
            // new row is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.map_classfy_list_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.count = (TextView) view.findViewById(R.id.count);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Serializable serializable = getEntity(index);
            if (serializable == null) {
                return view;
            }
            if (serializable instanceof McResourceClassifyEntity) {
                McResourceClassifyEntity entity = (McResourceClassifyEntity) serializable;
                // A blank icon URL skips loading and leaves the ImageView as it is.
                if (!StringUtil.isBlank(entity.getTypeIcon())) {
                    ImageLoader.displayImage(activity, entity.getTypeIcon(), holder.icon);
                }
                holder.title.setText(entity.getTypeName());
                // The count is shown in brackets; for example, a total of 25 shows as "(25)".
                holder.count.setText("(" + entity.getTotalCount() + ")");
            } else if (serializable instanceof McResourceAttrsEntity) {
                McResourceAttrsEntity entity = (McResourceAttrsEntity) serializable;
                if (!StringUtil.isBlank(entity.attributeIcon)) {
                    ImageLoader.displayImage(activity, entity.attributeIcon, holder.icon);
                }
                holder.title.setText(entity.attributeName);
                holder.count.setText("(" + entity.totalCount + ")");
            }
            return view;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Only positive ids are saved, because zero is the value that tells onActivityCreated to
        // read from the bundle.
        if (baseTypeId > 0) {
            outState.putInt("baseTypeId", baseTypeId);
        }
        super.onSaveInstanceState(outState);
    }


}
