/*
 * Shows a two-column grid of VIP card items passed in through the launching Intent. start packs
 * the title and the list as extras. onCreate reads them back and fills cards before initAdapter
 * builds the adapter over it, then adds spacing, the grid manager and a fixed width. initLayout,
 * initAdapter and updateRecyclerWidth are protected, so a subclass can change the layout, adapter
 * and width.
 */
package com.duowan.groundhog.mctools.activity.vip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.vip.ApiVipCardListItem;
import com.selbezo.util.DensityUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CollectionMyCardActivity extends Activity {

    public static void start(Context c, String title, List<ApiVipCardListItem> list) {
        Intent it = new Intent(c, CollectionMyCardActivity.class);
        it.putExtra("title", title);
        // The cast needs a List implementation that is Serializable, such as ArrayList, or it
        // throws ClassCastException.
        it.putExtra("list", (Serializable) list);
        // NEW_TASK lets start be called with a non-Activity Context.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(it);
    }

    protected RecyclerView cardRecyclerView;
    protected List<ApiVipCardListItem> cards = new ArrayList<ApiVipCardListItem>();
    protected BaseCardListAdapter adapter;

    protected void initLayout() {
        setContentView(R.layout.activity_vip_my_prop_card_collection);
    }

    protected void initAdapter() {
        adapter = new PropListAdapter(this, cards, R.layout.inflate_vip_my_prop_collection_list_item);
    }

    protected void updateRecyclerWidth() {
        int space = DensityUtil.dip2px(this, 15);
        int itemW = DensityUtil.dip2px(this, 143);
        ViewGroup.LayoutParams lp = cardRecyclerView.getLayoutParams();
        // Two item widths plus one gap: 143 + 143 + 15 = 301 dp, converted to pixels.
        lp.width = space * (2 - 1) + itemW * 2;
        cardRecyclerView.setLayoutParams(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();

        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.title)).setText(title);

        List<ApiVipCardListItem> list = (List<ApiVipCardListItem>) getIntent().getSerializableExtra("list");
        // A missing or empty list leaves cards empty and the grid blank.
        if (list != null && list.size() > 0) cards.addAll(list);
        initAdapter();
        final CollectionMyCardActivity activity = this;
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // Must be assigned before updateRecyclerWidth, which reads its layout params.
        cardRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        int space = DensityUtil.dip2px(this, 15);
        cardRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // hide the divider for last row
                int itemCount = parent.getAdapter().getItemCount();
                int row = position / 2;
                // Example with 5 items: rowCount is 3 and the last row is index 2, so position 4
                // gets no bottom offset, and positions 0 and 1 get no top offset.
                int rowCount = (itemCount + 2 - 1) / 2;
                int top = row == 0 ? 0 : space / 2;
                int bottom = row == --rowCount ? 0 : space / 2;
                // Even positions pad space/2 on the right and odd ones on the left, so the two
                // columns sit a full space apart with no outer margin.
                if (position % 2 == 0) { // even column
                    outRect.set(0, top, space / 2, bottom);
                } else {// odd column
                    outRect.set(space / 2, top, 0, bottom);
                }
            }
        });
        cardRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        cardRecyclerView.setAdapter(adapter);
        updateRecyclerWidth();
    }

}
