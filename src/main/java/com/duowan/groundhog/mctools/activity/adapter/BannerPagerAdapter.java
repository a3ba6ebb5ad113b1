/*
 * Shows recommendation banners in a ViewPager as a looping carousel. setItems copies a non-empty
 * list and refreshPages builds one ImageView per item, plus a copy of the last item at the front
 * and a copy of the first item at the end. When one of those copies is selected, onPageSelected
 * jumps without animation to the matching real page, so swiping past either end wraps around.
 * Pager position p stands for item p-1, both in getItemAt for clicks and in the index passed to
 * the callback. The constructor registers the adapter as the pager's page-change listener.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.duowan.groundhog.mctools.activity.web.WebDirectionsActivity;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.McResourceRecommendItems;
import com.selbezo.model.entity.McResourceRecommendPictureEntity;
import com.selbezo.util.Callback;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    protected Activity activity;
    private ViewPager pager;
    private Callback callback;
    protected String pageName;

    private List<McResourceRecommendItems> items = new ArrayList<McResourceRecommendItems>();
    /**
     * Views in pager order: index 0 is the copy of the last item, indexes 1..n are the real items,
     * and index n+1 is the copy of the first item.
     */
    private LinkedList<View> pageViews = new LinkedList<View>();
    /**
     * Installs this adapter as the pager's single page-change listener, replacing any listener set
     * earlier on that pager.
     */
    public BannerPagerAdapter(Activity activity,String pageName, ViewPager pager, Callback callback) {
        this.activity = activity;
        this.pager = pager;
        this.callback = callback;
        this.pageName = pageName;
        pager.setOnPageChangeListener(this);
    }

    /**
     * For items A, B, C the pages become C, A, B, C, A, so getCount is 5. An empty list leaves the
     * old pages in place but still notifies the pager.
     */
    private void refreshPages() {
        // Pages are rebuilt for any non-empty list, so a single item also gets its looping copies.
        if (items.size() > 0) {
            pageViews.clear();
            addPageView(items.get(items.size() - 1));
            for (McResourceRecommendItems item : items) {
                addPageView(item);
            }
            addPageView(items.get(0));
        }
        notifyDataSetChanged();
    }

    /**
     * Undoes the one-page offset added by the leading copy; with 3 items, positions 1 to 3 give
     * items 0 to 2, while positions 0 and 4 fall outside the list and return null.
     */
    public McResourceRecommendItems getItemAt(int pos) {
        try {
            return items.get(pos - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The image URL is the first extension field's value, so each item needs at least one such
     * field; the related id becomes the view id.
     */
    public void addPageView(McResourceRecommendItems item) {
        String url = item.getExtFieldValueShowViews().get(0).getFieldValue();
        int pos = item.getContentRecModuleItems().getRelatedId();
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setId(pos);
        ImageLoader.displayImage(activity, url, imageView);
        pageViews.add(imageView);
    }

    /**
     * A non-blank related URL is opened directly; otherwise an article page address is built from
     * the related id and opened in WebDirectionsActivity. The click is reported to statistics in
     * every case, even for a null item.
     */
    protected void onBannerClick(McResourceRecommendItems item, int index) {
        if(item!=null && item.getContentRecModuleItems()!=null && !StringUtil.isBlank( item.getContentRecModuleItems().getRelatedUrl())){
            UiUtil.openUrl((Context) activity, item.getContentRecModuleItems().getRelatedUrl());
        }else if (item != null && item.getContentRecModuleItems() != null) {
            String objectId = ""+item.getContentRecModuleItems().getRelatedId();
            Intent intent = new Intent(activity, WebDirectionsActivity.class);
            if (!StringUtil.isBlank(objectId)) {
                intent.putExtra("url", "http://content.example/box/article/app/" + objectId + ".html");
                intent.putExtra("objectId", objectId);
                activity.startActivity(intent);
            }
        }

        StatisticsUtil.reportEvent(activity, "banner_click/" + pageName + "->page:" + index,"");
    }

    /**
     * A null or empty list is ignored, so the previous banners stay shown.
     */
    public void setItems(List<McResourceRecommendItems> items) {
        if (items != null && items.size() > 0) {
            this.items.clear();
            this.items.addAll(items);
            refreshPages();
        }
    }

    /**
     * Only detaches the view; it stays in pageViews so instantiateItem can attach the same view
     * again.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((ImageView) object);
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Reuses the view prebuilt by refreshPages instead of inflating one. The click handler
        // looks up the item through the pager position, and that position is also the index
        // reported in the click statistics.
        View imageView = pageViews.get(position);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                McResourceRecommendItems item = getItemAt(position);
                onBannerClick(item, position);
            }
        });
        ((ViewPager) container).addView(imageView, 0);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // With 3 items the pages are 0 to 4. Landing on copy 0 jumps to page 3 (the real last
        // item), and landing on copy 4 jumps to page 1 (the real first item). The adjusted
        // position is then used for the callback.
        if (pageViews.size() > 1) {
            if (position < 1) {
                position = items.size();
                pager.setCurrentItem(position , false);
            } else if (position > items.size()) {
                position = 1;
                pager.setCurrentItem(position, false);
            }
        }
        // The callback receives the zero-based item index, for example page 2 reports item 1.
        if (callback != null && position >= 1) {
            callback.invoke(position - 1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
