/*
 * Shows VIP privilege names as clickable chips whose style depends on the hosting activity. Inside
 * VipStateHasPayActivity, chips get drawable backgrounds and a check icon; anywhere else they get
 * flat colours. An entry whose name equals a fixed placeholder label is drawn as inactive and gets
 * no click. Any other entry opens its permDescUrl through VipPayNeedActivity.startWebPage.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.vip.ApiVipItemInfo;

import java.util.List;

public class PrivilegeAdapter<T> extends BaseCardListAdapter<T> {
    public PrivilegeAdapter(Activity activity,List<T> values, int resource) {
        super(activity,values, resource);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                layoutId, parent, false);
        return new PrivilegeViewHolder(itemView);
    }

    class PrivilegeViewHolder extends BaseItemViewHolder<ApiVipItemInfo> {
        private TextView titleView;

        public PrivilegeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }

        @Override
        public void bind(final Activity activity, final ApiVipItemInfo item) {
            // A null item returns early, so the recycled view keeps its previous text and style.
            if (item == null) {
                return;
            }
            titleView.setText(item.name);
            // The host's type picks the style, so the same list looks different on the paid-state
            // screen.
            if (activity instanceof VipStateHasPayActivity){
                // The placeholder resets colour, background, icon and listener, so a recycled row
                // that showed a real privilege loses its click and check icon.
                if ("敬请期待".equals(item.name)) {
                    titleView.setTextColor(Color.parseColor("#7070c1"));
                    titleView.setBackgroundResource(R.drawable.shape_my_privilege_extra_bg);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    titleView.setOnClickListener(null);
                } else {
                    titleView.setTextColor(Color.parseColor("#f0c328"));
                    titleView.setBackgroundResource(R.drawable.shape_my_privilege_bg);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vip_privilege_ok, 0, 0, 0);
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VipPayNeedActivity.startWebPage(activity, item.permDescUrl);
                        }
                    });
                }
            }else{
                // This branch never sets compound drawables, so the icon is whatever the layout
                // itself provides.
                if ("敬请期待".equals(item.name)) {
                    titleView.setTextColor(Color.parseColor("#7070c1"));
                    titleView.setBackgroundColor(Color.parseColor("#00000000"));
                    titleView.setOnClickListener(null);
                } else {
                    titleView.setTextColor(Color.parseColor("#662e2e"));
                    titleView.setBackgroundColor(Color.parseColor("#f0c328"));
                    // The click captures the final activity and item of this bind; a later bind
                    // replaces the listener.
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VipPayNeedActivity.startWebPage(activity, item.permDescUrl);
                        }
                    });
                }
            }
        }
    }
}
