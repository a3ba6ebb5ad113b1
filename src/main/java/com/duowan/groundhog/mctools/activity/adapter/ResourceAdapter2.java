/*
 * Shows resource cards from a list of ResourceDetailEntity, using a row layout chosen by the
 * caller and an optional cap on the number of rows. Each card shows cover, title, brief text and
 * type, plus either an expansion-pack discount and resource count or a formatted download count.
 * Tapping a card opens ResourceDetailActivity and then calls the click callback. setItems only
 * stores the list, so the caller refreshes the view.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.util.List;

public class ResourceAdapter2 extends BaseAdapter {
    private Context context;
    private List<ResourceDetailEntity> items;
    private int layoutId;
    /**
     * Zero or below means no cap; with 10 items and maxCount 4, getCount is 4.
     */
    private int maxCount;
    private ResourceClickCallback listener;

    /**
     * tagListItem is the row layout id; that layout must contain the view ids looked up in
     * getView.
     */
    public ResourceAdapter2(Context context, int tagListItem, int maxCount, ResourceClickCallback listener) {
        this.context = context;
        this.layoutId = tagListItem;
        this.maxCount = maxCount;
        this.listener = listener;
    }

    /**
     * Null when no list has been set; indexes outside the list fail in List.get.
     */
    public ResourceDetailEntity getResource(int i) {
        return items == null ? null : items.get(i);
    }

    public void setItems(List<ResourceDetailEntity> items){
        this.items = items;
    }

    @Override
    public int getCount() {
        if (items != null) {
            if (maxCount <= 0) {
                return items.size();
            }
            return Math.min(items.size(), maxCount);
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return getResource(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ResourceViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, null);
            holder = new ResourceViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.commendText = (TextView) convertView.findViewById(R.id.commend);
            holder.downloadText = (TextView) convertView.findViewById(R.id.download_number);
            holder.typeText = (TextView) convertView.findViewById(R.id.type);
            holder.discountText = (TextView)convertView.findViewById(R.id.discount);
            convertView.setTag(holder);
        } else {
            holder = (ResourceViewHolder) convertView.getTag();
        }

        final ResourceDetailEntity resource = getResource(i);
        if (resource != null) {
            // Only the skin_tag_list layout resizes the icon: 110 by 65 dp for expansion packs and
            // 70 by 70 dp for everything else. Both sizes are written on each bind because
            // recycled rows keep earlier layout params.
            if (layoutId == R.layout.skin_tag_list) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.icon.getLayoutParams();
                if (resource.getBaseTypeId() == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
                    params.width = DensityUtil.dpToPx(context, 110);
                    params.height = DensityUtil.dpToPx(context,65);
                }else {
                    params.width = DensityUtil.dpToPx(context, 70);
                    params.height = DensityUtil.dpToPx(context, 70);
                }
            }
            ImageLoader.displayImage(context, resource.getCoverImage(), holder.icon, true);
            holder.titleText.setText(resource.getTitle());
            // Replaced on every bind so the click opens the resource now shown, not the one the
            // recycled row showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResourceDetailActivity.startDetailActivity(context, resource.getBaseTypeId(), resource.getId());
                    // Called after starting the detail screen; the callback passed to the
                    // constructor must be non-null.
                    listener.onResourceClicked();
                }
            });
            if (resource.getBaseTypeId() == McResourceBaseTypeEnums.ExpandPackage.getCode()){
                // The shown figure is 100 minus the discount field: 80 gives "-20%", and 100 gives
                // 0, which hides the label.
                int discount = 100-resource.discount;
                if (discount == 0){
                    holder.discountText.setVisibility(View.GONE);
                }else {
                    holder.discountText.setText("-" + discount+"%");
                    holder.discountText.setVisibility(View.VISIBLE);
                }
                holder.typeText.setText(context.getString(R.string.label_expand_package));
                // Expansion packs show how many resources they contain instead of a download
                // count.
                holder.downloadText.setText(resource.refCount + "个资源");
            }else {
                holder.discountText.setVisibility(View.GONE);
                if (resource.getMcType() != null){
                    holder.typeText.setText(resource.getMcType().getTypeName());
                } else{
                    holder.typeText.setText("");
                }
                // Left empty when there are no download statistics.
                holder.downloadText.setText(resource.getStatDl() == null ? "" : GameUtils.formatDownloadCount(resource.getStatDl().getTotalCount()));
            }
            holder.commendText.setText(resource.getBriefDesc());
        }
        return convertView;
    }

    public interface ResourceClickCallback {
        public void onResourceClicked();
    }
    class ResourceViewHolder {
        ImageView icon;
        TextView titleText;
        TextView downloadText;
        TextView typeText;
        TextView commendText;
        TextView discountText;
    }
}
