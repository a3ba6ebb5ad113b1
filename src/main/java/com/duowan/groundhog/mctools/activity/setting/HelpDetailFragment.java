/*
 * Shows one help category: it reads a serialized HelpConfigItem from the fragment arguments, fills
 * a header icon and title from it, and lists its sub-items as tappable titles in a two-column
 * grid. onCreateView inflates the layout. onActivityCreated then looks up views in it, loads the
 * item, and only afterwards attaches the adapter, so the adapter reads the configItem field that
 * onActivityCreated has already set. Tapping a sub-item records a statistics event and opens its
 * link URL.
 */
package com.duowan.groundhog.mctools.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.HelpConfigItem;
import com.selbezo.model.entity.HelpConfigSubItem;
import com.selbezo.util.StatisticsUtil;

public class HelpDetailFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Set once in onActivityCreated from the "helpConfig" argument; it stays null when arguments
     * are missing, which makes the list empty.
     */
    private HelpConfigItem configItem;

    class SubItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public SubItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }

    class SubItemAdapter extends RecyclerView.Adapter<SubItemViewHolder> {
        @Override
        public int getItemCount() {
            // Both levels are checked so that a missing item or sub-item list shows zero rows
            // instead of failing.
            if (configItem != null && configItem.subItems != null) {
                return configItem.subItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(SubItemViewHolder holder, int position) {
            bindItemView(holder, position);
        }

        public void bindItemView(SubItemViewHolder holder, int position) {
            // position is below getItemCount, so this read stays within subItems.
            final HelpConfigSubItem subItem = configItem.subItems.get(position);
            if (subItem != null && subItem.title != null) {
                holder.titleView.setText(subItem.title);
            }
            // The listener captures this position's subItem and replaces any listener a recycled
            // holder had; with a null item or link, a tap does nothing.
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (subItem != null && subItem.linkUrl != null) {
                        StatisticsUtil.onEvent(getActivity(), "qa_item", "url", subItem.linkUrl);
                        UiUtil.openUrl((Context) getActivity(), subItem.linkUrl);
                    }
                }
            });
        }

        @Override
        public SubItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * The second argument is the view type passed from onCreateViewHolder, not a position, and
         * it is not used.
         */
        public SubItemViewHolder createItemViewHolder(ViewGroup viewGroup, int position) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View itemView = inflater.inflate(R.layout.simple_item, viewGroup, false);
            return new SubItemViewHolder(itemView);
        }
    }

    private void setupRecyclerView() {
        // Two columns, so sub-items fill rows left to right, two per row.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, 0xFFFAEDDA));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, 0xFFFAEDDA));
        recyclerView.setAdapter(new SubItemAdapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        Bundle bundle = getArguments();
        if (bundle != null) {
            configItem = (HelpConfigItem) bundle.getSerializable("helpConfig");
        }
        if (configItem != null) {
            // An empty or missing image URL or title leaves the layout's defaults in place.
            if (!TextUtils.isEmpty(configItem.imgUrl)) {
                ImageView imageView = (ImageView) getView().findViewById(R.id.type_icon);
                ImageLoader.displayImage(getActivity(), configItem.imgUrl, imageView, true);
            }
            if (!TextUtils.isEmpty(configItem.title)) {
                TextView titleView = (TextView) getView().findViewById(R.id.type_name);
                titleView.setText(configItem.title);
            }
        }

        // Runs last so that the adapter's first item count sees configItem already loaded.
        setupRecyclerView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_center_fragment, container, false);
    }
}
