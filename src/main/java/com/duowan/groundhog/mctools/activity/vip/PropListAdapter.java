/*
 * Binds the user's prop cards into the preview row that BaseVipCardFragment builds over its
 * seven-item list. Each holder loads the icon, shows a status flag or a forbidden badge, and shows
 * the count. For resource cards it also shows a name and a resource-type label. Tapping a row
 * opens VipMyCardDetailsActivity with the card's ids, name and status.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.vip.ApiVipCardListItem;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.util.List;

public class PropListAdapter extends BaseCardListAdapter<ApiVipCardListItem> {
    public PropListAdapter(Activity activity, List<ApiVipCardListItem> values, int resource) {
        super(activity, values, resource);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                layoutId, parent, false);
        return new PropViewHolder(itemView);
    }

    /**
     * Caches the row's views once per inflated layout; bind refills them for each item.
     */
    class PropViewHolder extends BaseItemViewHolder<ApiVipCardListItem> {
        protected ImageView iconView;
        protected TextView flagView, numberView, nameView, typeView;
        protected View resourceLayout, itemView;
        protected ImageView forbidView;

        public PropViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            flagView = (TextView) itemView.findViewById(R.id.flag);
            numberView = (TextView) itemView.findViewById(R.id.number);

            resourceLayout = itemView.findViewById(R.id.resource_layout);
            nameView = (TextView) itemView.findViewById(R.id.res_name);
            typeView = (TextView) itemView.findViewById(R.id.res_type);

            forbidView = (ImageView) itemView.findViewById(R.id.flag_forbid);
            this.itemView = itemView;
        }

        @Override
        public void bind(final Activity activity, final ApiVipCardListItem item) {
            // A null item returns before touching views, leaving the recycled row as it was.
            if (item==null){
                return;
            }
            ImageLoader.loadImage(activity, item.iconUrl, iconView, true);
            // Forbidden cards show only the forbid image. Other statuses set both visibilities
            // back, which recycled rows need.
            if (item.status== EnumsCardStatus.forbidden.getCode()){
                flagView.setVisibility(View.GONE);
                forbidView.setVisibility(View.VISIBLE);
            }else{
                forbidView.setVisibility(View.GONE);
                flagView.setVisibility(View.VISIBLE);
                // given cards are shown as unused
                if (item.status == EnumsCardStatus.unused.getCode() || item.status == EnumsCardStatus.give.getCode()){
                    flagView.setText(EnumsCardStatus.getName(EnumsCardStatus.unused.getCode()));
                    flagView.setBackgroundColor(Color.parseColor(EnumsCardStatusColor.getName(EnumsCardStatus.unused.getCode())));
                }else{
                    // Remaining statuses use their own name and colour; an unparseable colour
                    // string makes Color.parseColor throw IllegalArgumentException.
                    flagView.setText(EnumsCardStatus.getName(item.status));
                    flagView.setBackgroundColor(Color.parseColor(EnumsCardStatusColor.getName(item.status)));
                }
            }
            // Only typeId 2 shows the resource block, with subTypeId resolved by
            // McResourceBaseTypeEnums.getName. Every other typeId hides the block, so a recycled
            // row does not keep the previous name.
            if (item.typeId == 2) {
                resourceLayout.setVisibility(View.VISIBLE);
                nameView.setText(item.name);
                typeView.setText(McResourceBaseTypeEnums.getName(item.subTypeId));
            } else {
                resourceLayout.setVisibility(View.GONE);
            }
            // e.g. counts 3 shows X3.
            numberView.setText("X" + item.counts);
            // Each bind replaces the listener left by the row's previous item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VipMyCardDetailsActivity.start(itemView.getContext(),item.typeId, item.subTypeId, item.name, item.ticketTypeId, item.status);
                }
            });
        }
    }
}
