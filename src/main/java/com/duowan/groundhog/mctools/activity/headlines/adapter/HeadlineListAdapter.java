/*
 * Binds a mixed list of headlines and ads as three row types: banner ads, list-style ads and
 * ordinary headlines. getItemViewType takes the type from an ad entity's showType and uses 2 for
 * every other entity, and getView switches on it to build or reuse the matching holder. Headline
 * rows combine the adapter's category and showTypeName settings with each entity's marks, redirect
 * URL, view statistics and the navigator's read titles to decide which badges, counter and colors
 * to show. Ad rows report a stat each time they are bound and another when clicked, before opening
 * the ad's link.
 */
package com.duowan.groundhog.mctools.activity.headlines.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.headlines.HeadlineNavigator;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.HeadlineAdEntity;
import com.selbezo.model.entity.HeadlineEntity;
import com.selbezo.model.entity.HeadlineMarksItem;
import com.selbezo.util.DateUtil;

import java.util.List;

public class HeadlineListAdapter extends BaseAdapter {

    /**
     * One holder class serves both layouts; list-style ad rows fill only icon, title, commend and
     * typeIv, leaving the other fields null in their holders.
     */
    class ViewHolder {
        ImageView icon;
        ImageView type;

        TextView  title;

        ImageView typeIv;
        ImageView typeZd;
        /**
         * 简介
         */
        TextView  commend;
        /**
         * 浏览量
         */
        TextView  read;
        /**
         * 日期
         */
        TextView  dataTime;
        View      spreadAction;
        TextView  typeCn;
    }

    private Activity activity;
    /**
     * Compared with "sp": in that category every headline row shows the type icon, elsewhere only
     * rows carrying an "sp" mark do.
     */
    private String   category;
    /**
     * Fixed per adapter, so either every headline row shows its typeName label or none changes its
     * layout visibility.
     */
    private boolean  showTypeName = false;

    public HeadlineListAdapter(Activity activity, String category) {
        this.activity = activity;
        this.category = category;
    }

    public HeadlineListAdapter(Activity activity, String category, boolean showTypeName) {
        this.activity = activity;
        this.category = category;
        this.showTypeName = showTypeName;
    }

    /**
     * Maps known attribute codes to bundled drawables, returns -1 for any other non-empty code
     * except "sp", and 0 for null, empty or "sp"; showMarks treats both -1 and 0 as no icon.
     */
    private int getMarkIconRes(HeadlineMarksItem headlineMarksItem) {
        // Codes compare case-sensitively, so "TG" would not match and would yield -1.
        if ("tg".equals(headlineMarksItem.getAttributeCode())) {
            return R.drawable.artical_type_tuiguang;
        } else if ("MS".equals(headlineMarksItem.getAttributeCode())) {
            return R.drawable.shequ;
        } else if ("zt".equals(headlineMarksItem.getAttributeCode())) {
            return R.drawable.artical_type_zhuanti;
        } else if ("tt".equals(headlineMarksItem.getAttributeCode())) {
            return R.drawable.artical_type_toutiao;
        } else if ("manhua".equals(headlineMarksItem.getAttributeCode())) {
            return R.drawable.manhua;
        } else if (headlineMarksItem.getAttributeCode() != null && headlineMarksItem.getAttributeCode().length() > 0 && !"sp".equals(headlineMarksItem.getAttributeCode())) {
            return -1;
        }
        return 0;
    }

    /**
     * Uses the first mark that is neither "sp" nor "zd", since those two drive the separate type
     * and typeZd icons. A non-empty icon path wins over the bundled drawable: for marks [sp, zd,
     * tt] with no icon path, tt is picked and its drawable shown. Without a usable mark the view
     * is hidden, which also clears a recycled row's badge.
     */
    private void showMarks(List<HeadlineMarksItem> headlineMarks, ImageView imageView) {

        HeadlineMarksItem headlineMarksItem = null;
        for (HeadlineMarksItem mark : headlineMarks) {
            if (!"sp".equals(mark.getAttributeCode()) && !"zd".equals(mark.getAttributeCode())) {
                headlineMarksItem = mark;
                break;
            }
        }
        if (headlineMarksItem != null) {
            String iconPath = headlineMarksItem.getIconPath();
            if (iconPath != null && !iconPath.equalsIgnoreCase("")) {
                ImageLoader.displayImage(activity, iconPath, imageView, true);
                imageView.setVisibility(View.VISIBLE);
                return;
            } else {
                int res = getMarkIconRes(headlineMarksItem);
                if (res > 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(res);
                    return;
                }
            }
        }
        imageView.setVisibility(View.GONE);
    }

    /**
     * True when any mark has code "sp"; headline rows use it to show the type icon outside the
     * "sp" category.
     */
    private boolean hasSpecialMark(List<HeadlineMarksItem> headlineMarks) {
        for (HeadlineMarksItem mark : headlineMarks) {
            if ("sp".equals(mark.getAttributeCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the icon path of the first "zd" mark, or null; a "zd" mark with a blank path leaves
     * typeZd hidden.
     */
    private String getZdIconPath(List<HeadlineMarksItem> headlineMarks) {
        for (HeadlineMarksItem mark : headlineMarks) {
            if ("zd".equals(mark.getAttributeCode())) {
                return mark.getIconPath();
            }
        }
        return null;
    }

    /**
     * Null until setItems is called, in which case the list shows no rows.
     */
    private List<HeadlineEntity> items;

    public HeadlineEntity getEntity(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * Only replaces the reference; the owner must call notifyDataSetChanged for the list to
     * redraw.
     */
    public void setItems(List<HeadlineEntity> items) {
        this.items = items;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, so an ad's showType has to be 0 or 1.
        // ListView reuses a view only for rows of the same type, which keeps the differently
        // filled holders apart.
        return 3;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntity(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Ad entities choose their row through showType, 0 for the banner and 1 for the list-style
        // row; every other entity gets 2.
        if (getEntity(position) instanceof HeadlineAdEntity) {
            return ((HeadlineAdEntity) getEntity(position)).showType;
        }
        return 2;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        int nType = getItemViewType(position);
        switch (nType) {
            case 0:
                // Type 0 only comes from a HeadlineAdEntity, so this cast matches getItemViewType.
                final HeadlineAdEntity ad = (HeadlineAdEntity) getEntity(position);
                AdBannerHolder adBannerHolder;
                if (convertView == null) {
                    adBannerHolder = new AdBannerHolder();
                    convertView = new RelativeLayout(activity);
                    // The banner view is created once per container and kept in the tag; each bind
                    // reloads the ad image into it.
                    adBannerHolder.adView = AdViewFactory.createAdView(activity, (ViewGroup)convertView, 85, 10, 10, 10, 10);
                    convertView.setTag(adBannerHolder);
                } else
                    adBannerHolder = (AdBannerHolder) convertView.getTag();
                // Reported with 1 and the ad's id on every bind, including rebinding after
                // scrolling; a click reports 2 with the ad code.
                GameUtils.reportUserStat(activity, 1, ad.getId(), 300, 1, null);
                adBannerHolder.adView.loadAd(activity, ad.imgUrl, 15.0F);
                // Replaced on every bind so a recycled banner opens the link of the ad it now
                // shows.
                adBannerHolder.adView.setAdIvOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GameUtils.reportUserStat(activity, 2, ad.adCode, 300, 1, null);
                        UiUtil.openUrl((Context) activity, ad.linkUrl);
                    }
                });
                break;
            case 1:
                ViewHolder holder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.headline_list_item, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.title = (TextView) convertView.findViewById(R.id.title);
                    holder.commend = (TextView) convertView.findViewById(R.id.commend);
                    holder.typeIv = (ImageView) convertView.findViewById(R.id.type_iv);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final HeadlineAdEntity itemAd = (HeadlineAdEntity) getEntity(position);
                // The image is requested at 85 by 65 dp, converted to pixels for the current
                // density.
                ImageLoader.displayImage(activity, itemAd.imgUrl, holder.icon, DensityUtil.dip2px(activity, 85.0F), DensityUtil.dip2px(activity, 65.0F), true);
                holder.title.setText(itemAd.getTitle());
                holder.commend.setText(itemAd.brief);
                holder.typeIv.setImageResource(R.drawable.ic_type_ad);
                GameUtils.reportUserStat(activity, 1, itemAd.getId(), 300, 1, null);
                // The whole row is clickable here, unlike headline rows, which listen only on
                // spreadAction.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GameUtils.reportUserStat(activity, 2, itemAd.adCode, 300, 1, null);
                        UiUtil.openUrl((Context) activity, itemAd.linkUrl);
                    }
                });
                break;
            default:
                ViewHolder headlineHolder = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.headline_list_item, null);
                    headlineHolder = new ViewHolder();
                    headlineHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    headlineHolder.type = (ImageView) convertView.findViewById(R.id.type);
                    headlineHolder.title = (TextView) convertView.findViewById(R.id.title);
                    headlineHolder.typeIv = (ImageView) convertView.findViewById(R.id.type_iv);
                    headlineHolder.typeZd = (ImageView) convertView.findViewById(R.id.type_zd);
                    headlineHolder.commend = (TextView) convertView.findViewById(R.id.commend);
                    headlineHolder.read = (TextView) convertView.findViewById(R.id.read);
                    headlineHolder.dataTime = (TextView) convertView.findViewById(R.id.data_time);
                    headlineHolder.spreadAction = convertView.findViewById(R.id.sprend_action);
                    headlineHolder.typeCn = (TextView) convertView.findViewById(R.id.type_cn);
                    convertView.setTag(headlineHolder);
                } else {
                    headlineHolder = (ViewHolder) convertView.getTag();
                }
                try {
                    final HeadlineEntity entity = getEntity(position);
                    if (entity != null) {
                        ImageLoader.displayImage(activity, entity.getCoverImage(), headlineHolder.icon, DensityUtil.dip2px(activity, 85.0F),
                                DensityUtil.dip2px(activity, 65.0F), true);
                        // Resetting the three badges first clears what a recycled row showed; the
                        // checks below turn on only those that apply.
                        headlineHolder.type.setVisibility(View.GONE);
                        headlineHolder.typeIv.setVisibility(View.GONE);
                        headlineHolder.typeZd.setVisibility(View.GONE);
                        if ("sp".equals(category)) {
                            headlineHolder.type.setVisibility(View.VISIBLE);
                        }
                        headlineHolder.title.setText(entity.getTitle());
                        headlineHolder.commend.setText(entity.getIntroduction());
                        headlineHolder.dataTime.setText(DateUtil.formatDayLabel(entity.getPublishTime()));
                        if (showTypeName) {
                            headlineHolder.typeCn.setText(entity.typeName);
                            headlineHolder.typeCn.setVisibility(View.VISIBLE);
                        }
                        List<HeadlineMarksItem> headlineMarks = entity.getMarks();
                        // Null or empty marks leave every badge hidden.
                        if (headlineMarks != null && headlineMarks.size() > 0) {
                            if (!"sp".equals(category) && hasSpecialMark(headlineMarks)) {
                                headlineHolder.type.setVisibility(View.VISIBLE);
                            }

                            String iconPath = getZdIconPath(headlineMarks);
                            if (iconPath != null && !iconPath.equalsIgnoreCase("")) {
                                ImageLoader.displayImage(activity, iconPath, headlineHolder.typeZd, true);
                                headlineHolder.typeZd.setVisibility(View.VISIBLE);
                            }

                            showMarks(headlineMarks, headlineHolder.typeIv);
                        }
                        // A non-blank redirect URL that does not start with the checked prefix
                        // hides the read counter with INVISIBLE, keeping its space in the layout.
                        // Null, blank or prefixed URLs show the count, or "0" when no statistics
                        // are attached.
                        if (entity.getRedirectUrl() != null && !"".equals(entity.getRedirectUrl().trim())
                                && !entity.getRedirectUrl().startsWith("selbezo://9/")) {
                            headlineHolder.read.setVisibility(View.INVISIBLE);
                        } else {
                            headlineHolder.read.setVisibility(View.VISIBLE);
                            if (entity.getStatPv() != null)
                                headlineHolder.read.setText(GameUtils.formatNumber(entity.getStatPv().getTotalCount(),
                                        activity.getResources().getString(R.string.read_count)));
                            else
                                headlineHolder.read.setText(String.format(
                                        activity.getResources().getString(R.string.read_count), "0"));
                        }
                        // Same semicolon-delimited whole-title match as the project list: read
                        // titles get the muted colors, others the normal ones. Both branches set
                        // the colors, so recycled rows never keep the wrong ones.
                        if ((";" + HeadlineNavigator.getInstance().getReadTitles() + ";").indexOf(";" + entity.getTitle() + ";") > -1) {
                            headlineHolder.title.setTextColor(activity.getResources().getColor(
                                    R.color.headline_list_item_title_color_marked_read));
                            headlineHolder.commend.setTextColor(activity.getResources().getColor(
                                    R.color.headline_list_item_introduction_color_marked_read));
                        } else {
                            headlineHolder.title.setTextColor(activity.getResources().getColor(
                                    R.color.headline_list_item_title_color));
                            headlineHolder.commend.setTextColor(activity.getResources().getColor(
                                    R.color.headline_list_item_introduction_color));
                        }
                        // Replaced on every bind so a click opens the entity this row now shows.
                        headlineHolder.spreadAction.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                HeadlineNavigator.getInstance().open(activity, entity);
                            }
                        });

                    }
                } catch (Exception e) {
                    // Binding errors are printed, and the partly filled row is still returned.
                    e.printStackTrace();
                }
                break;
        }

        return convertView;
    }
}
