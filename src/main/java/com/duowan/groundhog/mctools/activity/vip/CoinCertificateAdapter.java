/*
 * Binds deduction-coupon cards into a horizontal list. Each holder loads the item icon, shows
 * either a status flag or a forbidden badge, shows the hebi amount and the count, and opens
 * VipMyCardDetailsActivity on tap. The layout id comes from the constructor through
 * BaseCardListAdapter's layoutId, and the desc and number views are null-checked, so a layout may
 * leave them out.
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

import java.util.List;

public class CoinCertificateAdapter extends BaseCardListAdapter<ApiVipCardListItem> {
    public CoinCertificateAdapter(Activity activity, List<ApiVipCardListItem> values, int resource) {
        super(activity, values, resource);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                layoutId, parent, false);
        return new CoinCertificateViewHolder(itemView);
    }

    /**
     * Looks up the row's views once per inflated layout, then bind refills them for each item.
     */
    class CoinCertificateViewHolder extends BaseItemViewHolder<ApiVipCardListItem> {
        protected ImageView iconView;
        protected TextView flagView, descView, numberView, nameView;
        protected View itemView;
        protected ImageView forbidView;

        public CoinCertificateViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            flagView = (TextView) itemView.findViewById(R.id.flag);
            descView = (TextView) itemView.findViewById(R.id.desc);
            numberView = (TextView) itemView.findViewById(R.id.number);

            nameView = (TextView) itemView.findViewById(R.id.res_name);
            forbidView = (ImageView) itemView.findViewById(R.id.flag_forbid);
            this.itemView = itemView;
        }

        @Override
        public void bind(final Activity activity, final ApiVipCardListItem item) {
            // A null item returns before any view is touched, so a recycled row keeps whatever it
            // last showed.
            if (item==null){
                return;
            }
            ImageLoader.loadImage(activity, item.iconUrl, iconView, true);
            // Forbidden cards swap the text flag for the forbid image. Every other status sets
            // both visibilities again, which a recycled row needs.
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
                    // Any other status uses its own name and colour; the colour string must be one
                    // Color.parseColor accepts, or it throws IllegalArgumentException.
                    flagView.setText(EnumsCardStatus.getName(item.status));
                    flagView.setBackgroundColor(Color.parseColor(EnumsCardStatusColor.getName(item.status)));
                }
            }
            // The hebi amount is prefixed with X, e.g. hebi 50 shows X50.
            nameView.setText("X" + item.hebi);

            if (descView != null) {
                // Name and count joined by X, e.g. name A with counts 2 shows AX2.
                descView.setText(item.name + "X" + item.counts);
            }
            if (numberView != null) {
                numberView.setText("X" + item.counts);
            }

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
