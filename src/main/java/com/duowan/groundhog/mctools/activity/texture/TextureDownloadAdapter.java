/*
 * Adapts texture resource entries to list rows, each drawn by a TextureDetailPanel kept in the row
 * view's tag. The constructors store the activity, wallet callback, search keyword, publish-time
 * flag, id-to-name map, handler and TexturePackManager. getView hands all of these to the panel's
 * bind for the entry at that position. The second constructor also sets the inherited selectable
 * flag, which picks the row layout and feeds the divider logic.
 */
package com.duowan.groundhog.mctools.activity.texture;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.adapter.ResourceAdapter;
import com.duowan.groundhog.mctools.activity.texture.handler.TextureDetailPanel;
import com.duowan.groundhog.mctools.activity.wallet.WalletCallback;
import com.selbezo.model.entity.ResourceDetailEntity;
import com.selbezo.persistence.McResourcesDao;

import java.util.Map;

public class TextureDownloadAdapter extends ResourceAdapter {
    
    private TexturePackManager listener;
    private String keyword;
    private boolean showPublishTime;
    private Map<Long,String> idNameMap;
    private Handler handler;

    public TextureDownloadAdapter(final Activity activity,
                                  WalletCallback walletCallback,
                                  String keyword,
                                  boolean showPublishTime,
                                  boolean selectable2,
                                  boolean selectable,
                                  Map<Long, String> idNameMap,
                                  McResourcesDao cusResource,
                                  Handler handler,
                                  TexturePackManager listener) {
        super();
        // activity and walletState are inherited fields filled here rather than through the super
        // constructor.
        this.activity = activity;
        this.keyword = keyword;
        this.showPublishTime = showPublishTime;
        this.idNameMap = idNameMap;
        walletState = walletCallback;
        this.handler = handler;
        this.listener = listener;
    }

    public TextureDownloadAdapter(final Activity activity,
            WalletCallback walletCallback,
            String keyword,
            boolean showPublishTime,
            boolean selectable2,
            boolean selectable,
            Map<Long, String> idNameMap,
            McResourcesDao cusResource,
            Handler handler,
            TexturePackManager listener,
            boolean display) {
        this(activity, walletCallback, keyword, showPublishTime, selectable2, selectable, idNameMap, cusResource, handler, listener);
        // Overrides the inherited selectable flag after delegation; the first constructor leaves
        // it at whatever ResourceAdapter set.
        this.selectable = display;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        TextureDetailPanel panel = null;
        // A new row view gets its panel built once and stored as the tag, and recycled views reuse
        // that panel, so each call only rebinds content.
        if(itemView == null) {
            itemView = LayoutInflater.from(activity).inflate(this.selectable ? R.layout.texture_download_item_exp : R.layout.texture_download_item, null);
            panel = new TextureDetailPanel();
            panel.initViews(itemView);
            panel.descriptionView = (TextView) itemView.findViewById(R.id.label);
            panel.statusIcon = (ImageView) itemView.findViewById(R.id.check_icon);
            itemView.setTag(panel);
        } else {
            panel = (TextureDetailPanel) itemView.getTag();
        }
        ResourceDetailEntity entity = getItemAt(position);
        // Bind failures are printed and the row view is still returned, so one bad entry does not
        // stop the list from drawing.
        try {
            panel.bind(activity, walletState, false, entity, this.idNameMap, this.listener, handler, this.keyword, showPublishTime);
            // The panel receives both the position and the total count, so divider visibility can
            // depend on where the row sits in the list.
            panel.setDividerVisibility(selectable, position, getCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

}
