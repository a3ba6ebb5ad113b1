/*
 * Exercises MyWalletBuyController on a row built by hand. A locked resource gets an unlock button,
 * the button opens a buy dialog, and with no balance the dialog's button leads to the charge
 * screen carrying the price and the resource id. register is called before binding and release at
 * the end, so together they bracket the controller's use. waitMain covers the server answers that
 * arrive after each click.
 */
package com.duowan.groundhog.mctools.activity.wallet;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.model.entity.ResourceDetailEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Buying a locked resource with the wallet, as the resource lists bind it (MyWalletBuyController's
 * unlock button): the dialog shows the price and the empty balance, and the server's "balance
 * short" answer takes the user to charging with that price; nothing is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class MyWalletBuyTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void anEmptyWalletSendsTheBuyerToCharging() throws Exception {
        // A bare activity hosts a hand-made row whose TextView is passed to the controller as the
        // download view.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(list);
        TextView download = new TextView(list);
        row.addView(download);
        list.setContentView(row);
        ResourceDetailEntity map = new ResourceDetailEntity();
        map.setId(2001L);
        map.setTitle("Castle");
        map.setBaseTypeId(2);
        // The test expects encrypt type 2 with a price of 50 to count as locked, so bindBuyButton
        // must return true.
        map.setEncryptType(2);
        map.payMoney = 50;

        MyWalletBuyController controller = new MyWalletBuyController(list);
        controller.register();
        assertTrue("a locked resource gets the unlock button", controller.bindBuyButton(map, download, null, new View(list), false, null));
        ((View) download.getTag(R.id.tag_buy_button)).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Castle", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        final TextView buy = dialog.findViewById(R.id.btn_buy);
        // The button's label settles only after the balance arrives from the server, so the test
        // waits on the label before it reads the balance text.
        waitMain(() -> "充值解锁".equals(buy.getText().toString()));
        assertEquals("（余额：0盒币）", ((TextView) dialog.findViewById(R.id.text_hebi_balance)).getText().toString());
        assertEquals("充值解锁", buy.getText().toString());

        buy.performClick();
        final Intent[] next = new Intent[1];
        waitMain(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);
        assertNotNull("the charge screen opens", next[0]);
        assertEquals(MyWalletChargeActivity.class.getName(), next[0].getComponent().getClassName());
        // The charge screen must receive the resource's price (50) and id (2001). Both defaults
        // are 0, so a missing extra fails.
        assertEquals(50, next[0].getIntExtra("EXTRA_INT_BI_TO_PAY", 0));
        assertEquals(2001L, next[0].getLongExtra("EXTRA_INT_OBJECT_ID_TO_BUY", 0));
        // Releases the controller that register attached.
        controller.release();
    }
}
