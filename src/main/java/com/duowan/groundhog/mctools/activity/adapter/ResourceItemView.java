/*
 * ResourceItemView holds the child views of one resource list row and the shared helpers that fill
 * them from a ResourceDetailEntity, leaving bindData to each subclass. initViews has to run first,
 * and the protected state (activity, entity, sortKey and the flags) has to be in place before any
 * helper runs, because every helper reads it directly. A row switches between two download
 * displays: the type line with the download button (showDownloadButton, resetDownloadState) and
 * the progress line (updateProgress), whose percentage comes from ResourceCache maps or
 * TexturePackManager, keyed by the entity id. handleClick either returns the entity to the calling
 * activity or opens the detail screen for expand packages.
 */
package com.duowan.groundhog.mctools.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.resource.ResourceDetailActivity;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.widget.TextViewDrawable;
import com.selbezo.core.channel.ResourceCache;
import com.selbezo.core.texture.TexturePackManager;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;
import com.selbezo.util.DateUtil;
import com.selbezo.util.FileSizeUtil;
import com.selbezo.util.StringUtil;

public abstract class ResourceItemView {
    public View divider;
    public ImageView iconView;
    public ImageView cornerIcon;
    public Button downloadButton;
    public TextView titleView;
    public LinearLayout typeLine;
    public TextView typeView;
    public TextView sizeView;
    public RelativeLayout progressLine;
    public TextView percentView;
    public ProgressBar downloadingBar;
    public TextView commendView;// 推荐语
    public TextViewDrawable descView; // 详细解释
    public RelativeLayout spreadAction;
    public TextView dataTimeView;
    public TextView versionView;
    public TextView discountView;//折扣

    protected Activity activity;
    protected WalletCallback wallet;
    /**
     * Chooses which statistic setStatText writes into sizeView; null means the total download
     * count with no label.
     */
    protected String sortKey;
    /**
     * When true, setDateOrSize shows the publish time; otherwise it shows the object size.
     */
    protected boolean showPublishTime;
    protected ResourceDetailEntity entity;
    protected int position;
    /**
     * When true, handleClick hands the entity back to the calling activity instead of acting on
     * it.
     */
    protected boolean selectMode;
    protected boolean downloadEnabled;
    protected boolean selected;

    /**
     * Takes height before width, converts both from dp to px, and loads the cover at that size. An
     * empty cover URL leaves the icon's image and scale type as they were.
     */
    protected void setCoverImage(int height, int width) {
        if (!entity.getCoverImage().isEmpty()) {
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageLoader.loadImageWithSize(activity, entity.getCoverImage(), iconView, DensityUtil.dip2px(activity, height), DensityUtil.dip2px(activity, width), true);
        }
    }

    /**
     * Must run before any other helper, since they all use these fields. An id that is not in the
     * layout leaves its field null.
     */
    public void initViews(View convertView) {
        iconView = (ImageView) convertView.findViewById(R.id.icon);
        cornerIcon = (ImageView) convertView.findViewById(R.id.corner_icon);
        downloadButton = (Button) convertView.findViewById(R.id.download);
        titleView = (TextView) convertView.findViewById(R.id.title);
        typeLine = (LinearLayout) convertView.findViewById(R.id.line_type);
        typeView = (TextView) convertView.findViewById(R.id.type);
        sizeView = (TextView) convertView.findViewById(R.id.size);
        progressLine = (RelativeLayout) convertView.findViewById(R.id.line_progress);
        percentView = (TextView) convertView.findViewById(R.id.precent);
        downloadingBar = (ProgressBar) convertView.findViewById(R.id.downing_bar);
        commendView = (TextView) convertView.findViewById(R.id.commend);
        descView = (TextViewDrawable) convertView.findViewById(R.id.desc);
        spreadAction = (RelativeLayout) convertView.findViewById(R.id.sprend_action);
        dataTimeView = (TextView) convertView.findViewById(R.id.data_time);
        versionView = (TextView) convertView.findViewById(R.id.version);
        discountView = (TextView) convertView.findViewById(R.id.discount);
        divider = convertView.findViewById(R.id.list_item_bottom_line);
    }

    /**
     * INVISIBLE keeps the progress line's space in the layout, so the row height stays the same
     * when it swaps back. Callers may pass a null corner.
     */
    protected void resetDownloadState(ImageView corner) {
        //重设下载和进度条显示状态
        typeLine.setVisibility(View.VISIBLE);
        progressLine.setVisibility(View.INVISIBLE);
        if (corner != null) {
            corner.setVisibility(View.GONE);
        }
    }

    protected abstract void bindData();

    /**
     * The title turns the highlight colour when the given text contains it. For example, text
     * "Castle Map Pack" with title "Castle" gives an indexOf of 0. An empty title always matches,
     * since indexOf("") is 0. The brief description is written to commendView in every case.
     */
    protected void setTitle(String text) {
        if (text != null && text.indexOf(entity.getTitle()) > -1) {
            titleView.setTextColor(activity.getResources().getColor(R.color.commend_text));
        } else {
            titleView.setTextColor(activity.getResources().getColor(R.color.black));
        }
        titleView.setText(entity.getTitle());
        commendView.setText(entity.getBriefDesc());
    }

    public void setDividerVisibility(boolean firstPage, int position, int count) {
        // Only the last row of the first page hides its divider. With count 10, only position 9
        // does.
        if (firstPage && position == count - 1) {
            divider.setVisibility(View.INVISIBLE);
        } else {
            this.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * string is a string resource id and queued_color is a background drawable id. Expand packages
     * ignore both and always show the light "view" style.
     */
    protected void setDownloadButton(int string, int queued_color) {
        //显示下载按钮
        downloadButton.setVisibility(View.VISIBLE);
        if (entity.getBaseTypeId() == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
            downloadButton.setBackgroundResource(R.drawable.yellow_btn_radius_style_light);
            downloadButton.setText(activity.getString(R.string.btn_view));
            downloadButton.setTextColor(activity.getResources().getColor(R.color.light_brown));
        } else {
            downloadButton.setBackgroundResource(queued_color);
            downloadButton.setText(activity.getResources().getString(string));
            downloadButton.setTextColor(activity.getResources().getColor(R.color.white));
        }
    }

    protected void setMarkLabel(ImageView imageView) {
        // A missing label, a null view or a blank icon URL all hide the mark, guarding the view
        // against null.
        if (entity.markLabel == null || imageView == null || StringUtil.isBlank(entity.markLabel.attributeIcon)) {
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(activity, entity.markLabel.attributeIcon, imageView, true);
        }
    }

    /**
     * Returns true when the click was consumed. In select mode the entity goes back under the
     * "selectedData" extra with RESULT_OK and the activity finishes. An expand package opens its
     * detail screen. Anything else returns false and leaves the click to the caller.
     */
    protected boolean handleClick() {
        if (this.selectMode) {
            Intent data = new Intent();
            data.putExtra("selectedData", entity);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
            return true;
        }

        if (entity.getBaseTypeId() == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
            ResourceDetailActivity.startDetailActivity(activity, entity.getBaseTypeId(), entity.getId());
            return true;
        }
        return false;
    }

    /**
     * The visibility switch happens before the progress lookup. A null progress therefore shows
     * the progress line with its previous text and bar value. Types not listed get the switch and
     * nothing else.
     */
    protected void updateProgress() {
        typeLine.setVisibility(View.GONE);
        progressLine.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.INVISIBLE);
        if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Map.getCode()) {
            Integer progress = ResourceCache.mapTasks.get(entity.getId());
            if (progress == null) {
                return;
            }
            // For maps, 0 shows the waiting label instead of "0%", while 35 shows "35%" with the
            // bar at 35.
            if (progress.intValue() != 0) {
                percentView.setText(progress + "%");
                downloadingBar.setProgress(progress.intValue());
            } else {
                percentView.setText(activity.getResources().getString(R.string.label_wating_download));
                downloadingBar.setProgress((progress.intValue()));
            }
        } else if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Skin.getCode()) {
            // Skins, scripts and addons share ResourceCache.downloadProgress, keyed by entity id.
            Integer progress = ResourceCache.downloadProgress.get(entity.getId());
            if (progress == null) {
                return;
            }
            percentView.setText((progress + "%"));
            downloadingBar.setProgress((progress.intValue()));
        } else if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Script.getCode()) {
            Integer progress = ResourceCache.downloadProgress.get(entity.getId());
            if (progress == null) {
                return;
            }
            percentView.setText((progress + "%"));
            downloadingBar.setProgress((progress.intValue()));
        } else if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Texture.getCode()) {
            // Texture progress comes from the pack manager's state, not from ResourceCache.
            Integer progress = TexturePackManager.getInstance().getPackState(entity.getId());
            if (progress == null) {
                return;
            }
            percentView.setText((progress + "%"));
            downloadingBar.setProgress((progress.intValue()));
        } else if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Addon.getCode()) {
            Integer progress = ResourceCache.downloadProgress.get(entity.getId());

            if (progress == null) {
                return;
            }

            // Addons follow the same rule as maps: 0 means waiting.
            if (progress != 0) {
                percentView.setText(progress + "%");
                downloadingBar.setProgress((progress.intValue()));
            } else {
                percentView.setText(activity.getResources().getString(R.string.label_wating_download));
                downloadingBar.setProgress((progress.intValue()));
            }
        }
    }

    protected void showDownloadButton() {
        downloadButton.setVisibility(View.VISIBLE);
        typeLine.setVisibility(View.VISIBLE);
        progressLine.setVisibility(View.INVISIBLE);
    }

    protected void hideDownloadButton() {
        downloadButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Any exception is printed and swallowed. Because setVisibility comes after the text, a
     * failure leaves both the text and the visibility unchanged, for example when getObjectSize()
     * is null.
     */
    protected void setDateOrSize() {
        try {
            if (showPublishTime)
                dataTimeView.setText((CharSequence) DateUtil.formatFriendlyTime(entity.getPublishTime()));
            else
                dataTimeView.setText((CharSequence) FileSizeUtil.formatFileSizeText(activity, entity.getObjectSize().toString()));
            dataTimeView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setDiscount() {
        // A discount of 100 hides the label. Any other value is divided by 10 and shown with one
        // decimal and a fixed suffix, so 85 shows as 8.5 plus the suffix.
        if (entity.getBaseTypeId() == McResourceBaseTypeEnums.ExpandPackage.getCode() && entity.discount != 100) {
            discountView.setText(String.format("%.1f\u6298", new Object[]{Float.valueOf((float) entity.discount / 10F)}));
            discountView.setVisibility(View.VISIBLE);
        } else {
            discountView.setVisibility(View.GONE);
        }
    }

    /**
     * A null key gives the total count with no label. Any non-null key starts as the week label
     * plus the weekly count, and the listed keys then replace that text. A blank or unknown key
     * keeps the weekly text. A null stat object throws inside the try, and the view keeps its old
     * text.
     */
    private void setStatText(TextView textView, Activity activity, String sortKeyStr, ResourceDetailEntity resource) {
        try {
            String content = activity.getResources().getString(R.string.label_week);
            int countNumber = resource.getStatDl().getWeekCount().intValue();
            if (sortKeyStr == null) {
                content = "";
                countNumber = resource.getStatDl().getTotalCount().intValue();
            }
            content += GameUtils.formatCount(Integer.valueOf(countNumber));
            if (!StringUtil.isBlank(sortKeyStr)) {
                // Keys 3_2, 3_3 and 3_4 pair the weekly, monthly and total counts with their label
                // (3_4 uses none).
                if ("3_2".equals(sortKeyStr)) {
                    String value = activity.getResources().getString(R.string.label_week);
                    Integer weekCount = resource.getStatDl().getWeekCount();
                    content = GameUtils.formatCountWithLabel(weekCount, value);
                } else if ("3_3".equals(sortKeyStr)) {
                    String value = activity.getResources().getString(R.string.sign_month);
                    Integer weekCount = resource.getStatDl().getMonthCount();
                    content = GameUtils.formatCountWithLabel(weekCount, value);
                } else if ("3_4".equals(sortKeyStr)) {
                    String value = "";
                    Integer allCount = resource.getStatDl().getTotalCount();
                    content = GameUtils.formatCountWithLabel(allCount, value);
                } else if ("100_1".equals(sortKeyStr)) {
                    content = activity.getResources().getString(R.string.rate_name, Float.valueOf(resource.getRatingScore()));
                } else if ("5_4".equals(sortKeyStr)) {
                    content = GameUtils.formatStoreCount(resource.getStatStore().getTotalCount());
                } else if ("100_2".equals(sortKeyStr)) {
                    content = GameUtils.formatRatingCount(resource.getRatingCount());
                }
            }
            textView.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expand packages show their own label and refCount followed by a fixed suffix, then return
     * before the stats are read.
     */
    protected void setTypeAndSize() {
        if (entity.getBaseTypeId() == McResourceBaseTypeEnums.ExpandPackage.getCode()) {
            typeView.setText(activity.getString(R.string.label_expand_package));
            sizeView.setText(entity.refCount + "个资源");
            return;
        }
        //设置资源类型
        if (entity.getBaseTypeId() == McResourceBaseTypeEnums.Script.getCode()) {
            // A script takes its first wanfas attributeName when that list is non-empty, and
            // otherwise the mcType name. A null mcType leaves typeView unchanged.
            if (entity.wanfas != null && entity.wanfas.size() > 0) {
                typeView.setText(entity.wanfas.get(0).attributeName);
            } else {
                if (entity.getMcType() != null) {
                    typeView.setText(entity.getMcType().getTypeName());
                }
            }
            // Without download stats, sizeView keeps whatever text it already had.
            if (entity.getStatDl() == null) {
                return;
            }
        } else {
            if (entity.getMcType() != null)
                typeView.setText(entity.getMcType().getTypeName());
            if (entity.getStatDl() == null) {
                return;
            }
        }
        //下载次数
        setStatText(sizeView, activity, sortKey, entity);
    }

}
