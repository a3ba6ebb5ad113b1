/*
 * Turns a list of resource entities into rows, each backed by a MapResourceItemView kept as the
 * row view's tag so recycled views skip inflation. The constructor flags and the separator are
 * held in fields and forwarded, together with the row position, into bindAtPosition on every
 * getView call. setItems and setSeparator only replace fields, so they take effect when the list
 * next asks for views.
 */
package com.duowan.groundhog.mctools.activity.map.resource;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.util.DensityUtil;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.util.List;

/**
 * Resource listview适配器
 */
public class ResourceRecommendAdapter extends BaseAdapter {

    private Activity context;

    private WalletCallback host;

    private List<ResourceDetailEntity> items;

    private boolean selectable;

    private String downloadedIds;

    private boolean highlightSelected;

    private boolean showBottomLine;

    private String separator = ";";

    public ResourceRecommendAdapter(Activity context, WalletCallback host, boolean selectable, String downloadedIds, boolean highlightSelected) {
        // The shorter constructor passes false for showBottomLine.
        this(context, host, selectable, downloadedIds, highlightSelected, false);
    }

    public ResourceRecommendAdapter(Activity context, WalletCallback host, boolean selectable, String downloadedIds, boolean highlightSelected, boolean showBottomLine) {
        this.context = context;
        this.host = host;
        this.selectable = selectable;
        this.downloadedIds = downloadedIds;
        this.highlightSelected = highlightSelected;
        this.showBottomLine = showBottomLine;
    }

    public ResourceDetailEntity getItemAt(int position) {
        // Null while no items are set; getCount is then 0, so getView is not reached.
        return items == null ? null : items.get(position);
    }

    /**
     * Only the field changes; rows already on screen keep the old value until they are bound
     * again.
     */
    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /**
     * The reference is stored without notifying the list, so getCount reports the new size
     * straight away while the views on screen stay stale until a refresh.
     */
    public void setItems(List<ResourceDetailEntity> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapResourceItemView itemView;
        // A new holder is built only when the list offers no recycled view; reused views get their
        // holder back through getTag.
        if (convertView == null) {
            itemView = new MapResourceItemView();
            convertView = LayoutInflater.from(context).inflate(R.layout.map_resource_recommend_item, null);
            itemView.initViews(convertView);
            // FIT_XY is set once at creation, because every row from this adapter uses it and a
            // recycled view keeps it.
            itemView.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            itemView.cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
            convertView.setTag(itemView);
        } else {
            itemView = (MapResourceItemView) convertView.getTag();
        }
        // Not null here, since the list only asks for positions below getCount.
        ResourceDetailEntity item = getItemAt(position);
        // The size is reapplied on every bind because a recycled view keeps the previous item's
        // params. Skins get a 70x70 dp icon, other types 110x65 dp.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.iconView.getLayoutParams();
        // getBaseTypeId() is unboxed, so a null base type throws here.
        if (item.getBaseTypeId().intValue() == McResourceBaseTypeEnums.Skin.getCode()) {
            params.width = DensityUtil.dip2px(context, 70.0F);
            params.height = DensityUtil.dip2px(context, 70.0F);
        } else {
            params.width = DensityUtil.dip2px(context, 110.0F);
            params.height = DensityUtil.dip2px(context, 65.0F);
        }
        // The final true is the recommend flag. When the download-enabled argument is false, a
        // detail click then reports this row's position.
        itemView.bindAtPosition(context, host, selectable, item, separator, downloadedIds, highlightSelected, showBottomLine, position, true);

        return convertView;
    }

}
