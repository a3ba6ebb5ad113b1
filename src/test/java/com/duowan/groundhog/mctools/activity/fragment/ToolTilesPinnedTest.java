/*
 * Pins the literal resource numbers that the tool tiles are keyed by: each pair is split and its
 * first half is resolved to the expected name, while its second half is compared with the
 * generated R.drawable constant and then loaded. A change in resource numbering therefore fails
 * here, instead of leaving tiles with the wrong name or icon. The three arrays run in parallel, so
 * index i describes one tile.
 */
package com.duowan.groundhog.mctools.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ToolResourceFragment's tiles are "stringId;drawableId" numbers; openTool switches on the
 * drawable number. Each number must resolve to the tool's name and icon.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolTilesPinnedTest {

    @Test
    public void eachTileNumberResolvesToItsToolsNameAndIcon() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] tiles = {"2131166517;2130838071", "2131166529;2130838092", "2131166513;2130838058",
                "2131166525;2130838074", "2131166530;2130838076", "2131166523;2130838084",
                "2131166527;2130838089", "2131166515;2130838063"};
        int[] icons = {R.drawable.home_box_game, R.drawable.home_texture, R.drawable.home_addon,
                R.drawable.home_js, R.drawable.home_map, R.drawable.home_mapseed,
                R.drawable.home_review, R.drawable.home_app_alibaba};
        String[] names = {"游戏盒子", "材质", "组件", "JS插件", "地图", "地图种子", "投稿审核", "热门应用"};
        // Integer.valueOf parses each half of the pair; the icon number must equal the R constant
        // and must also load as a drawable.
        for (int i = 0; i < tiles.length; i++) {
            String[] ids = tiles[i].split(";");
            assertEquals(names[i], res.getString(Integer.valueOf(ids[0])));
            assertEquals(icons[i], (int) Integer.valueOf(ids[1]));
            assertNotNull(res.getDrawable(Integer.valueOf(ids[1])));
        }
    }
}
