/*
 * A list adapter that shows the owning history fragment's paidResources as rows 80dp high. It
 * reads that list through the fragment reference, so whoever changes the list must call
 * notifyDataSetChanged. getView inflates a row only when no recycled view is given and caches its
 * child views in a ResourceViewHolder on the row's tag. Every call then rebinds the cover,
 * versions, title, type label and brief text from the resource at that position.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.util.ScreenUtil;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.netapi.PayApi;
import com.selbezo.util.DensityUtil;

class ResourceListAdapter extends BaseAdapter {

    final MyWalletResourceHistoryFragment fragment;

    ResourceListAdapter(MyWalletResourceHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return (this.fragment.paidResources == null) ? 0 : this.fragment.paidResources.size();
    }

    @Override
    public Object getItem(int i) {
        // Item clicks do not use getItem or getItemId; the fragment's click handler indexes
        // paidResources by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.my_wallet_list_item_resource, null);
            // Row height is fixed at 80dp, converted to pixels for the current screen.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this.fragment.getActivity(), 80)));
            ResourceListAdapter.ResourceViewHolder viewHolder = new ResourceListAdapter.ResourceViewHolder();
            viewHolder.cover = (ImageView) view.findViewById(R.id.image_cover);
            viewHolder.version = (TextView) view.findViewById(R.id.text_version);
            viewHolder.topLabel = (TextView) view.findViewById(R.id.text_top);
            viewHolder.centerLabel = (TextView) view.findViewById(R.id.text_center);
            viewHolder.bottomLabel = (TextView) view.findViewById(R.id.text_bottom);
            view.setTag(viewHolder);
        }

        PayApi.PaidResource paidResource = this.fragment.paidResources.get(i);

        int maxImageWidth = ScreenUtil.dpToPx(this.fragment.getActivity(), 120.0F);
        int skinImageWidth = ScreenUtil.dpToPx(this.fragment.getActivity(), 70.0F);
        // Skins get a 70dp image width and every other type 120dp; the 70dp value is also passed
        // to the loader as its next argument.
        int imageWidth = paidResource.paidObject.getBaseTypeId() == McResourceBaseTypeEnums.Skin.getCode() ? skinImageWidth : maxImageWidth;

        // The holder was set on the tag when the row was first inflated, so recycled rows reuse it
        // without new lookups.
        ResourceListAdapter.ResourceViewHolder viewHolder = (ResourceListAdapter.ResourceViewHolder)view.getTag();

        ImageLoader.displayImage(this.fragment.getActivity(),paidResource.paidObject.getCoverImage(), viewHolder.cover, imageWidth, skinImageWidth, true);

        ResourceDetailEntity mr = paidResource.paidObject;
        ResourceCache.showVersions(mr.getVersions(), mr.getBaseTypeId(), viewHolder.version);
        viewHolder.topLabel.setText(mr.getTitle());
        viewHolder.bottomLabel.setText(mr.getBriefDesc());

        // For example, type name "Map" on an expand package with refCount 5 gives "Map  5个资源";
        // with no type it starts with just the two spaces and the count.
        String middleLabel = "";
        if(mr.getMcType() != null) {
            middleLabel = mr.getMcType().getTypeName();
        }
        if(mr.isExpandPackage()) {
            middleLabel += String.format("  %d个资源", mr.refCount);
        }
        viewHolder.centerLabel.setText(middleLabel);

        return view;
    }

    /**
     * One holder per inflated row, kept in the row's tag so its child views are looked up only
     * once.
     */
    class ResourceViewHolder {
        public ImageView cover;
        public TextView version;
        public TextView topLabel;
        public TextView centerLabel;
        public TextView bottomLabel;
    }
}
