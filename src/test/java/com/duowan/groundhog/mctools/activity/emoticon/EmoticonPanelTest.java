/*
 * Builds the emoticon panel by putting an EmoticonFragmentAdapter into a ViewPager with id
 * R.id.emoticon_pager, finds the EmoticonLayout it creates, and taps grid cells through their
 * click listeners. Selections are recorded in chosen as "[group_item]" tokens, the same form
 * EmoticonManager later turns back into image spans, and delete taps are counted. Further tests
 * cover the VIP lock cover against the application's login and membership state, the paging of the
 * packs, token parsing, the joining screen opened from a locked pack, and a panel rebuilt by
 * activity recreation.
 */
package com.duowan.groundhog.mctools.activity.emoticon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.vip.ApiUserVipInfo;
import com.selbezo.netapi.VipApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The emoticon panel of the editors: a tapped emoticon goes to the editor, the VIP packs locked. */
@RunWith(RobolectricTestRunner.class)
public class EmoticonPanelTest {

    /**
     * Tokens recorded by onEmoticonSelected, each formatted as [group name_item name].
     */
    private final List<String> chosen = new ArrayList<String>();
    /**
     * Number of onDeleteClicked calls seen through openPanel's listener.
     */
    private int deletes;

    /**
     * Idles the main looper once after setting the adapter so the page fragment is attached and
     * its views exist before emoticon_layout is looked up.
     */
    private EmoticonLayout openPanel() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager editorPager = new ViewPager(activity);
        editorPager.setId(R.id.emoticon_pager);
        activity.setContentView(editorPager);
        editorPager.setAdapter(new EmoticonFragmentAdapter(activity.getSupportFragmentManager(),
                new EmoticonLayout.EmoticonSelectListener() {
                    public void onEmoticonSelected(EmoticonGroup group, EmoticonItem item) {
                        chosen.add(String.format("[%s_%s]", group.name, item.name));
                    }

                    public boolean onDeleteClicked(boolean isPress) {
                        deletes++;
                        return false;
                    }
                }));
        ShadowLooper.idleMainLooper();
        return (EmoticonLayout) activity.findViewById(R.id.emoticon_layout);
    }

    /** Taps cell `cell` of page `page` of the panel (as its grid does). */
    private static void tap(EmoticonLayout layout, int page, int cell) {
        ViewPager pager = (ViewPager) layout.findViewById(R.id.pager);
        // Switches pages without animation, then idles so the chosen page's grid is built.
        pager.setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
        EmoticonGroup group = layout.getCurrentEmoticon();
        // The first item of the group's showing page identifies which pager child holds that page,
        // because the ViewPager also keeps neighbouring pages as children and their child order
        // need not follow page order.
        EmoticonItem first = group.pages.get(group.showingPageIndex).get(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.grid);
            if (grid.getAdapter().getItem(0) == first) {
                // Calls the grid's item listener directly, as a real tap would, with cell as both
                // position and id.
                grid.getOnItemClickListener().onItemClick(grid, null, cell, cell);
                return;
            }
        }
        throw new AssertionError("page " + page + " not shown");
    }

    /** An editor that sets up its panel as it is created, as the editors do. */
    public static class Editor extends FragmentActivity {
        /**
         * Static because Robolectric constructs Editor itself, so the listener cannot be passed
         * in; a test must set it before building the activity.
         */
        static EmoticonLayout.EmoticonSelectListener listener;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ViewPager pager = new ViewPager(this);
            pager.setId(R.id.emoticon_pager);
            setContentView(pager);
            // The adapter and its listener are made anew in every onCreate, so after a recreate
            // the fragments the FragmentManager restores must still reach this listener.
            pager.setAdapter(new EmoticonFragmentAdapter(getSupportFragmentManager(), listener));
        }
    }

    @Test
    public void aTappedEmoticonStillGoesToTheEditorAfterTheScreenIsRecreated() {
        Editor.listener = new EmoticonLayout.EmoticonSelectListener() {
            public void onEmoticonSelected(EmoticonGroup group, EmoticonItem item) {
                chosen.add(String.format("[%s_%s]", group.name, item.name));
            }

            public boolean onDeleteClicked(boolean isPress) {
                return false;
            }
        };
        org.robolectric.android.controller.ActivityController<Editor> editor = Robolectric.buildActivity(Editor.class).setup();
        // Destroys and rebuilds Editor; idling afterwards lets the restored fragments finish
        // creating their views before the tap.
        editor.recreate();
        ShadowLooper.idleMainLooper();
        tap((EmoticonLayout) editor.get().findViewById(R.id.emoticon_layout), 0, 0);
        assertEquals(Collections.singletonList("[MC表情_01]"), chosen);
    }

    @Test
    public void aTappedEmoticonGoesToTheEditorAndShowsAsItsPicture() {
        EmoticonLayout layout = openPanel();
        tap(layout, 0, 0);
        assertEquals(Collections.singletonList("[MC表情_01]"), chosen);

        // "hi " is three characters long, so the single image span must start at offset 3, where
        // the token begins.
        SpannableString text = EmoticonManager.getInstance().buildEmoticonText(layout.getContext(), "hi " + chosen.get(0), false);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));

        tap(layout, 1, 17); // the last cell of the second MC page: delete
        // The delete cell reports through onDeleteClicked and adds no token, so chosen keeps its
        // one entry.
        assertEquals(1, deletes);
        assertEquals(1, chosen.size());
    }

    @Test
    public void theVipPacksAreLockedUntilTheUserHasAMembership() {
        EmoticonLayout layout = openPanel();
        View cover = layout.findViewById(R.id.emoticon_lock_cover);
        // Page 0 belongs to an unlocked pack, so the cover starts hidden.
        assertEquals(View.GONE, cover.getVisibility());

        tap(layout, 2, 0); // the VIP pack's page
        assertEquals("VIP表情", layout.getCurrentEmoticon().name);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertTrue(((TextView) layout.findViewById(R.id.emoticon_lock_tip)).getText().toString().contains("盒子会员"));
        assertTrue(chosen.isEmpty());

        // Sets up a logged-in user with one membership record of 30 remaining days; after
        // notifyVipStateChanged the visible panel must hide the cover without another tap.
        MyApplication app = MyApplication.getInstance();
        UserInfo user = new UserInfo();
        user.userId = 7;
        app.setUserInfo(user);
        app.setLoggedIn(true);
        ApiUserVipInfo vip = new ApiUserVipInfo();
        vip.remainDays = 30;
        app.vipUserInfoList = Collections.singletonList(vip);
        VipApi.notifyVipStateChanged();
        assertEquals(View.GONE, cover.getVisibility());

        tap(layout, 3, 1); // the VIP-1 pack
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(Collections.singletonList("[VIP表情-1_02]"), chosen);
    }

    @Test
    public void eachPageHasItsGridOfCellsAndTheDeleteCellLast() {
        // Pages have 18 cells with the delete cell last. If the first MC page holds items 01 to 17
        // plus delete, the second starts at 18, which puts "20" at index 2, padding with null
        // names from index 3 to 16, and delete at 17.
        List<EmoticonGroup> packs = EmoticonManager.getPacks();
        EmoticonGroup mc = packs.get(0);
        assertEquals(2, mc.pageCount);
        List<EmoticonItem> second = mc.pages.get(1);
        assertEquals(18, second.size());
        assertEquals("20", second.get(2).name);
        assertNull(second.get(3).name); // padding
        assertEquals(R.drawable.emoticon_delete, second.get(17).imageRes);
        EmoticonGroup vip = packs.get(1);
        // The VIP pack's pages are 4 x 2 grids of 8 cells, all of them emoticons.
        assertEquals(8, vip.pages.get(0).size()); // no delete cell in the 4 x 2 pack
        assertEquals(R.drawable.emoticon_vip_04, vip.pages.get(0).get(3).imageRes);
    }

    @Test
    public void onlyKnownTokensBecomePicturesAndOnlyVipOnesCount() {
        // Called first so the packs and their tokens are loaded before the manager parses any
        // text.
        EmoticonManager.getPacks();
        EmoticonManager m = EmoticonManager.getInstance();
        // Of six tokens, the two VIP ones are counted; they and "[MC表情_02]" become the three image
        // spans, and the last three tokens stay as plain text.
        String text = "[VIP表情_01][VIP表情-1_03][MC表情_02][MC表情_99][无_01][MC表情_0_1]";
        assertEquals(2, m.countVipEmoticons(text));
        SpannableString s = m.buildScaledEmoticonText(MyApplication.getInstance(), text, false);
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(3, spans.length);
        // With a null context, buildEmoticonText returns an empty result.
        assertEquals(0, m.buildEmoticonText(null, text, false).length());
    }
    @Test
    public void aLockedPackTappedByAUserWithoutMembershipOpensTheJoiningScreen() {
        EmoticonLayout layout = openPanel();
        tap(layout, 2, 0);
        View cover = layout.findViewById(R.id.emoticon_lock_cover);
        int[] at = new int[2];
        cover.getLocationOnScreen(at);
        // A down and an up 10 ms apart at the centre of the cover, in screen coordinates,
        // dispatched through the layout as a real tap would be.
        float x = at[0] + cover.getWidth() / 2f, y = at[1] + cover.getHeight() / 2f;
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        android.content.Intent join = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.duowan.groundhog.mctools.activity.vip.VipPayNeedActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(3, join.getIntExtra("EXTRA_INT_VIP_FROM", 0));
        assertEquals(View.VISIBLE, cover.getVisibility()); // nothing is paid: the pack stays locked
        assertTrue(chosen.isEmpty());
    }
}
