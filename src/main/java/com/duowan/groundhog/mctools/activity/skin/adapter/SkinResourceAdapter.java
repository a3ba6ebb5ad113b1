/*
 * Feeds a list view with skin resources mixed with ad entries, using three row layouts.
 * getItemViewType sends each ResourceAdDetailEntity to type 0 or 1 by its showType and everything
 * else to type 2, and getView builds or reuses a holder for that type. Resource rows hand all
 * binding to SkinResourceItem.bind, passing the skin manager, handler, download map, sort key and
 * purchase flag kept here, so every row reads the same map instance.
 */
package com.duowan.groundhog.mctools.activity.skin.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter;
import com.duowan.groundhog.mctools.activity.base.AdBannerHolder;
import com.duowan.groundhog.mctools.activity.base.AdItemHolder;
import com.duowan.groundhog.mctools.activity.skin.manager.SkinManager;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.app.util.AdViewFactory;
import com.selbezo.util.DensityUtil;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.model.entity.ResourceAdDetailEntity;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.model.enums.McResourceBaseTypeEnums;

import java.util.Map;

public class SkinResourceAdapter extends ResourceAdapter {
  private final SkinManager skinManager;
  private final Handler handler;
  /**
   * The caller's map reference is stored, not copied, so entries that rows add or remove are seen
   * by the caller and by every other row.
   */
  private final Map<Long, String> downloadMap;
  private String sortKey;
  /**
   * Forwarded to each row, where SkinResourceItem.init stores it as showPublishTime.
   */
  private boolean isPurchase;

  /**
   * isPurchase stays false here, and selectable keeps whatever value ResourceAdapter gives it.
   */
  public SkinResourceAdapter(Activity activity, WalletCallback walletState, SkinManager skinManager,
      Handler handler, Map<Long, String> downloadingMap, String sortKey) {
    this.activity = activity;
    this.walletState = walletState;
    this.skinManager = skinManager;
    this.handler = handler;
    this.downloadMap = downloadingMap;
    this.sortKey = sortKey;
  }

  public SkinResourceAdapter(Activity activity, WalletCallback walletState, SkinManager skinManager,
      Handler handler, Map<Long, String> downloadingMap, String sortKey, boolean selectMode,
      boolean isPurchase) {
    // Delegates first so the shared fields are set before the two flags that only this overload
    // supplies.
    this(activity, walletState, skinManager, handler, downloadingMap, sortKey);
    this.selectable = selectMode;
    this.isPurchase = isPurchase;
  }

  @Override
  public int getViewTypeCount() {
    // getItemViewType must only return 0 to 2, so an ad's showType has to stay in that range for
    // the list to recycle rows.
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    // Ad entries choose their own row type through showType, while plain resources always map to
    // 2, which the default branch handles.
    if (getItemAt(position) instanceof ResourceAdDetailEntity) {
      return ((ResourceAdDetailEntity) getItemAt(position)).showType;
    } else {
      return 2;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parentview) {
    final ResourceAdDetailEntity adEntity;
    switch (getItemViewType(position)) {
      case 0:
        AdBannerHolder holder = null;
        adEntity = (ResourceAdDetailEntity) getItemAt(position);
        // A null convertView means there is no recycled row; the holder is stored as the tag so
        // the else branch can recover it later.
        if (convertView == null) {
          holder = new AdBannerHolder();
          convertView = new RelativeLayout(activity);
          holder.adView =
              AdViewFactory.createAdView(activity, (ViewGroup) convertView, 85, 10, 10, 10, 10);
          convertView.setTag(holder);
        } else {
          holder = (AdBannerHolder) convertView.getTag();
        }

        // The image and the click listener are reset on every call because a recycled banner may
        // have shown another entity; the listener captures this position's adEntity.
        holder.adView.loadAd(activity, adEntity.imgUrl, 15.0f);
        holder.adView.setAdIvOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            GameUtils.reportUserStat(activity, 2, adEntity.adCode, 300, 1, null);
            UiUtil.openUrl(activity, adEntity.linkUrl);

          }
        });
        return convertView;
      case 1:
        AdItemHolder viewHolder = null;
        adEntity = (ResourceAdDetailEntity) getItemAt(position);
        if (convertView == null) {
          convertView = LayoutInflater.from(activity).inflate(R.layout.map_download_item_ad, null);
          viewHolder = new AdItemHolder();
          viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
          viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
          viewHolder.briefView = (TextView) convertView.findViewById(R.id.brief);
          viewHolder.actionView = convertView.findViewById(R.id.sprend_action);
          convertView.setTag(viewHolder);
        } else {
          viewHolder = (AdItemHolder) convertView.getTag();
        }
        RelativeLayout.LayoutParams iconParams =
            (RelativeLayout.LayoutParams) viewHolder.iconView.getLayoutParams();
        // The icon is set to the dpToPx value of 70 on every bind, not only when the row is
        // inflated.
        iconParams.width = DensityUtil.dpToPx(activity, 70);
        iconParams.height = DensityUtil.dpToPx(activity, 70);
        viewHolder.titleView.setText(adEntity.getTitle());
        viewHolder.briefView.setText(adEntity.brief);
        ImageLoader.loadImage(activity, adEntity.imgUrl, viewHolder.iconView, true);
        viewHolder.actionView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            GameUtils.reportUserStat(activity, 2, adEntity.adCode, 300, 1, null);
            UiUtil.openUrl(activity, adEntity.linkUrl);
          }
        });
        return convertView;
      default:
        final SkinResourceItem item;
        if (convertView == null) {
          // selectable picks the layout only at inflation, so recycled rows keep the layout they
          // were first built with.
          convertView =
              LayoutInflater.from(activity).inflate(selectable ? R.layout.skin_download_item_exp
                  : R.layout.skin_download_item, null);
          item = new SkinResourceItem();
          // checkIcon is filled before initViews runs; SkinResourceItem.bindData later toggles its
          // visibility.
          item.checkIcon = (ImageView) convertView.findViewById(R.id.check_icon);
          item.initViews(convertView);
          convertView.setTag(item);
        } else {
          item = (SkinResourceItem) convertView.getTag();
        }

        final ResourceDetailEntity entity = getItemAt(position);
        // A null entity leaves the row as inflated or as last bound.
        if (entity != null) {
          // set image size
          RelativeLayout.LayoutParams params =
              (RelativeLayout.LayoutParams) item.iconView.getLayoutParams();
          // Expansion packages get a wide 110 by 65 dp cover, and every other type gets a 70 by 70
          // dp square.
          if (entity.getBaseTypeId() != McResourceBaseTypeEnums.ExpandPackage.getCode()) {
            params.width = DensityUtil.dpToPx(activity, 70);
            params.height = DensityUtil.dpToPx(activity, 70);
          } else {
            params.width = DensityUtil.dpToPx(activity, 110);
            params.height = DensityUtil.dpToPx(activity, 65);
          }
          try {
            // bind always passes selectMode false, so selectable only changes the layout and the
            // divider call here, not the item's select-button mode.
            item.bind(activity, walletState, false, entity, skinManager, handler, downloadMap,
                sortKey, isPurchase);

            item.setDividerVisibility(selectable, position, getCount());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        return convertView;
    }
  }
}
