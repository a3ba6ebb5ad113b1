/*
 * Builds MyCardActivity for the signed-in user from name and userId extras. It checks the name,
 * that a QR code bitmap was drawn, and that the copy button puts the shown address on the
 * clipboard.
 */
package com.duowan.groundhog.mctools.activity.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's card (from the settings): their name, the QR code of their home page, and copying its address. */
@RunWith(RobolectricTestRunner.class)
public class MyCardActivityTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void theOwnCardShowsTheQrCodeAndCopiesTheAddress() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyCardActivity.class)
                .putExtra("name", "Steve").putExtra("userId", AccountServer.USER);
        MyCardActivity a = Robolectric.buildActivity(MyCardActivity.class, i).setup().get();
        assertEquals("Steve", ((TextView) a.findViewById(R.id.user_name)).getText().toString());
        // The drawable is cast to BitmapDrawable, so a drawable of another kind, or one with no
        // bitmap, fails the test.
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.qr_code_img)).getDrawable()).getBitmap());
        // There is no wait before or after the click, so the card must be filled during setup and
        // the copy must happen at once.
        a.findViewById(R.id.copy_homepage_adress).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item must equal the address text exactly as the card shows it.
        assertEquals(((TextView) a.findViewById(R.id.user_adress)).getText().toString(),
                clip.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
