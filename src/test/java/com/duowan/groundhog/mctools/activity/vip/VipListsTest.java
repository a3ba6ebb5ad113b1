/*
 * Opens the membership centre through UiUtil.openVipCenter from a plain activity and builds
 * VipStateNoPayActivity from the intent it starts. It then reads two fragments' views: the
 * privileges list, filled from the vipInfos given to the AccountServer rule, and the cards list,
 * which comes back empty. part() finds a fragment by its container id, and title() binds a fresh
 * holder to read a row's title.
 */
package com.duowan.groundhog.mctools.activity.vip;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.util.UiUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The membership centre's lists: the privileges the server offers (those to be shown), and the user's cards (billing gives none). */
@RunWith(RobolectricTestRunner.class)
public class VipListsTest {
    @Rule
    public AccountServer account = new AccountServer();

    /**
     * Returns the view of the fragment placed in that container; a missing fragment throws a
     * NullPointerException.
     */
    private static View part(FragmentActivity a, int container) {
        return a.getSupportFragmentManager().findFragmentById(container).getView();
    }

    @SuppressWarnings("unchecked")
    private static String title(RecyclerView list, int position) {
        // The raw adapter is used as a typed one so createViewHolder and bindViewHolder can be
        // called. The holder is never attached to the list.
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = list.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(list, ad.getItemViewType(position));
        ad.bindViewHolder(h, position);
        return ((TextView) h.itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void theShownPrivilegesThenNoCards() throws Exception {
        // Two privileges, one with isShow 1 and one with isShow 0.
        account.add("vipInfos", "{\"apiVipItemInfoList\":[{\"name\":\"专属皮肤\",\"isShow\":1},{\"name\":\"隐藏\",\"isShow\":0}]}");
        Activity mine = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.openVipCenter(mine, 2);
        VipStateNoPayActivity a = Robolectric.buildActivity(VipStateNoPayActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        RecyclerView privileges = part(a, R.id.privilege_fragment_container).findViewById(R.id.recycler_view);
        TextView noCards = part(a, R.id.my_prop_fragment_container).findViewById(R.id.empty_tips);
        // Both lists fill after loading, so the wait needs a privilege row and the empty text
        // together.
        waitMain(() -> privileges.getAdapter().getItemCount() > 0 && noCards.getText().length() > 0);
        assertEquals(2, privileges.getAdapter().getItemCount());
        assertEquals("专属皮肤", title(privileges, 0));
        // Both entries are listed, and the one at position 1 is titled 敬请期待 rather than the hidden
        // item's name.
        assertEquals("敬请期待", title(privileges, 1));
        // The user has no cards, so the cards fragment shows its empty text instead of rows.
        assertEquals("一个道具都没有哦~~~", noCards.getText().toString());
    }
}
