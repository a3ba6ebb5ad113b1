/*
 * Runs NetHallActivity against the server test base, seeded with one online game. It checks that
 * game's row in the pull-to-refresh list, then clicks it to see the dialog offering the online
 * app. The dialog appears here because nothing in this test registers the online app with the
 * package manager.
 */
package com.duowan.groundhog.mctools.activity.online.net;

import static com.selbezo.netapi.http.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.selbezo.app.widget.pulltorefresh.PullToRefreshListView;
import com.selbezo.server.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The LAN game hall: the games friends have opened, from the server; joining one without the online app offers it. */
@RunWith(RobolectricTestRunner.class)
public class NetHallActivityTest extends ServerTestBase {

    @Override
    protected String seed() {
        // One game, with 2 of 8 players, and one server tag; the row is expected to show "2/8"
        // from curPlayers and maxPlayers.
        return "{\"onlineGames\":[{\"name\":\"Sky wars\",\"creatorName\":\"Steve\",\"curPlayers\":2,\"maxPlayers\":8,"
                + "\"gameVerNoV\":\"1.2.10\",\"mapSize\":\"3M\",\"gameMode\":\"1\"}],"
                + "\"serverTags\":[{\"id\":1,\"name\":\"Survival\"}]}";
    }

    @Test
    public void theFriendsGamesAreListedAndJoiningOneOffersTheOnlineApp() throws Exception {
        NetHallActivity hall = Robolectric.buildActivity(NetHallActivity.class).setup().get();
        // The inner ListView is taken from the pull-to-refresh wrapper, since headers and footers
        // are counted in its adapter.
        final ListView list = ((PullToRefreshListView) hall.findViewById(R.id.list)).getrefreshableView();
        final ListAdapter games = list.getAdapter();
        // The adapter count includes header and footer views, so it must exceed their sum; that
        // means at least one game row has arrived from the server.
        waitFor(() -> games.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // With headers first in the adapter, the first game row sits at the header count.
        int first = list.getHeaderViewsCount();
        View row = games.getView(first, null, list);
        assertEquals("Sky wars", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Steve", ((TextView) row.findViewById(R.id.author)).getText().toString());
        assertEquals("2/8", ((TextView) row.findViewById(R.id.tv_room)).getText().toString());

        // The row's position and id are both passed as the same index, as ListView does for an
        // item click.
        list.performItemClick(row, first, first);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(hall.getString(R.string.label_download_mconline),
                ((TextView) offer.findViewById(R.id.tip_txt)).getText().toString());
    }
}
