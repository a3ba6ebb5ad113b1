/*
 * PanelFragment builds by hand the views that ConnectLoadingFragment finds by id. The test adds it
 * to a FragmentActivity with commitNow so its view exists at once. It then checks that the default
 * connect panel hides the spinner and shows the no_wifi_map text. The connect button calls the
 * listener set on the fragment, showConnect replaces the text, and hideConnect hides the panel.
 */
package com.duowan.groundhog.mctools.activity.base;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loading and connect panels of the list fragments: one shows at a time, with the default text. */
@RunWith(RobolectricTestRunner.class)
public class ConnectLoadingFragmentTest {

    /** A list screen whose layout holds the loading and connect panels. */
    public static class PanelFragment extends ConnectLoadingFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Ids loading, img, connect, connect_desc and btn_connect must all be present; both
            // panels start GONE so each visible state comes from the calls under test.
            FrameLayout root = new FrameLayout(inflater.getContext());
            LinearLayout loading = new LinearLayout(inflater.getContext());
            loading.setId(R.id.loading);
            loading.setVisibility(View.GONE);
            ImageView img = new ImageView(inflater.getContext());
            img.setId(R.id.img);
            loading.addView(img);
            LinearLayout connect = new LinearLayout(inflater.getContext());
            connect.setId(R.id.connect);
            connect.setVisibility(View.GONE);
            TextView desc = new TextView(inflater.getContext());
            desc.setId(R.id.connect_desc);
            connect.addView(desc);
            // A plain View serves as the button, since only its clicks matter.
            View button = new View(inflater.getContext());
            button.setId(R.id.btn_connect);
            connect.addView(button);
            root.addView(loading);
            root.addView(connect);
            return root;
        }
    }

    @Test
    public void connectPanelReplacesTheSpinnerAndItsButtonCallsBack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PanelFragment fragment = new PanelFragment();
        // commitNow runs the transaction before returning, so getView() already holds the view
        // from onCreateView.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "panel").commitNow();
        fragment.showLoading();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.loading).getVisibility());
        // Showing the connect panel also sets the spinner to GONE, so only one panel is visible.
        fragment.showDefaultConnect();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.connect).getVisibility());
        assertEquals(activity.getString(R.string.no_wifi_map),
                ((TextView) fragment.getView().findViewById(R.id.connect_desc)).getText().toString());
        final int[] clicks = {0};
        // The listener is set after the panel is shown and still receives the button's click.
        fragment.setConnectClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        fragment.getView().findViewById(R.id.btn_connect).performClick();
        assertEquals(1, clicks[0]);
        // showConnect shows the text it is given in place of the default one.
        fragment.showConnect("服务器繁忙");
        assertEquals("服务器繁忙", ((TextView) fragment.getView().findViewById(R.id.connect_desc)).getText().toString());
        fragment.hideConnect();
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.connect).getVisibility());
    }
}
