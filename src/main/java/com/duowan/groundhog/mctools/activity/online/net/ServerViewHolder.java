/*
 * Fills one row of the server list from a McOnlineServerEntity. bind writes the name, player
 * count, rating and version into the public view fields, and loads the icon through ImageLoader
 * with a default placeholder. It then rebuilds the tag strip from NetHallActivity's shared
 * game-type names.
 */
package com.duowan.groundhog.mctools.activity.online.net;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.model.entity.McOnlineServerEntity;

/**
 * One row of the server list: the server's icon, name, players, rating, game types and version.
 */
public class ServerViewHolder {
    public ImageView iconView;
    public TextView playerCountView;
    public TextView nameView;
    public RatingBar ratingBar;
    public LinearLayout tagsLayout;
    public TextView gameVerView;

    public void bind(Context context, McOnlineServerEntity server) {
        nameView.setText(server.name);
        playerCountView.setText(String.valueOf(server.players));
        ratingBar.setRating(server.rate);
        gameVerView.setText(server.version);
        ImageLoader.with(context).load(server.icon).placeholder(R.drawable.item_icon_default).into(iconView);
        // Clears the strip first, so tags from an earlier bind of this holder don't pile up beside
        // the new ones.
        tagsLayout.removeAllViews();
        // With no tags or no name table, the strip stays empty. Each tag is looked up by its
        // decimal text, so tag 3 reads key "3". A tag with no name gets no view.
        if (server.tags != null && NetHallActivity.gameTypeNames != null) {
            for (Integer tag : server.tags) {
                String name = NetHallActivity.gameTypeNames.get(String.valueOf(tag));
                if (name != null) {
                    TextView tagView = new TextView(context);
                    tagView.setText(name);
                    tagsLayout.addView(tagView);
                }
            }
        }
    }
}
