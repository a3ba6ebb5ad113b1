package com.duowan.groundhog.mctools.activity.vip;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * The card and privilege lists of the VIP screens: one row per value, inflated from the layout the
 * list was given; each subclass makes its own holder, which binds the row's value.
 */
public abstract class BaseCardListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Activity activity;
    protected List<T> values;
    protected int layoutId;

    public BaseCardListAdapter(Activity activity, List<T> values, int resource) {
        this.activity = activity;
        this.values = values;
        this.layoutId = resource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseItemViewHolder<Object>) holder).bind(activity, values.get(position));
    }

    @Override
    public int getItemCount() {
        return values == null ? 0 : values.size();
    }
}
