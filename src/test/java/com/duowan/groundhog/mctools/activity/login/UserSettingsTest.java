/*
 * Opens UserSettings against the rule's fake server, or a MockWebServer that always fails, and
 * checks what the screen, MyApplication and the server's store hold after a signature edit or a
 * gift-card change. A CardUseObserver registered with UiUtil records the ticket id of every card
 * reported as used. The test checks that a card is reported only after the server accepts the
 * change: a duplicate nickname or a busy answer leaves it unused.
 */
package com.duowan.groundhog.mctools.activity.login;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.mine.CardUseObserver;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.selbezo.app.util.UiUtil;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.XorCipher;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The signed-in user's settings: the profile shown, a new signature kept at the server, a gift card used, signing out. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    @Rule
    public AccountServer account = new AccountServer();

    @Test
    public void aNewSignatureIsKeptAtTheServer() throws Exception {
        // The store entry is edited in place before the screen opens, so the profile the screen
        // fetches carries the signature. Reading the same object later shows what the server
        // saved.
        JsonObject user = account.server.store.first("users", o -> o.get("userId").getAsLong() == AccountServer.USER);
        user.addProperty("signature", "likes caves");
        final UserSettings settings = Robolectric.buildActivity(UserSettings.class).setup().get();
        // "Steve" is the nickname of the rule's default user.
        assertEquals("Steve", ((TextView) settings.findViewById(R.id.user_setting_nickname)).getText().toString());
        // the screen shows the profile the server keeps before the user edits it
        final TextView signature = settings.findViewById(R.id.user_setting_signature);
        waitMain(() -> signature.getText().toString().equals("likes caves"));

        settings.findViewById(R.id.user_signature_layout).performClick();
        // The tap on the signature row opens the input dialog, whose confirm button sends the new
        // text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_str)).setText("builds castles");
        dialog.findViewById(R.id.twice_confirm).performClick();
        waitMain(() -> signature.getText().toString().equals("builds castles"));
        assertEquals("builds castles", signature.getText().toString());
        assertEquals("builds castles", user.get("signature").getAsString());
        assertEquals("builds castles", MyApplication.getInstance().getSignature());
    }

    @Test
    public void aGiftCardIsUsedOnlyByAChangeTheServerTakes() throws Exception {
        // User 43 already has the nickname "Alexander", so renaming to it collides.
        account.add("users", "{\"userId\":43,\"nickName\":\"Alexander\"}");
        final List<Long> used = new ArrayList<Long>();
        // Records the ticket ids of used cards. It is removed in the finally block so it does not
        // outlive this test.
        CardUseObserver observer = new CardUseObserver() {
            @Override
            public void onCardUsed(long ticketEntityId, int cardStatus) {
                used.add(ticketEntityId);
            }
        };
        UiUtil.addListener(observer);
        try {
            // a nickname card: a name another user has is refused (409), the card stays unused for the next try
            Intent intent = new Intent().putExtra("nickname_prop", true).putExtra("giftId", 7L);
            final UserSettings settings = Robolectric.buildActivity(UserSettings.class, intent).setup().get();
            final TextView nickname = settings.findViewById(R.id.user_setting_nickname);
            settings.updateNickname("Alexander");
            // The condition never holds, so this call is only a wait that gives the refused rename
            // time to come back.
            waitMain(() -> false);
            assertEquals("[]", used.toString());
            settings.updateNickname("Herobrine");
            waitMain(() -> nickname.getText().toString().equals("Herobrine"));
            // Card 7 is reported only once the server accepts the free name.
            assertEquals("[7]", used.toString());

            // an avatar card, the server busy (500): the card is not used
            used.clear();
            // Every request to this server gets an encrypted body with code 500, whatever its
            // path.
            MockWebServer busy = new MockWebServer();
            busy.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setBody(XorCipher.encrypt("{\"code\":500,\"msg\":\"busy\"}", CachedValueHolder.getCachedValue()));
                }
            });
            busy.start();
            // From here on the app's requests go to the busy server, not the rule's server.
            HttpEngine.serverHost = "http://" + busy.getHostName() + ":" + busy.getPort();
            intent = new Intent().putExtra("profile_prop", true).putExtra("giftId", 8L);
            UserSettings avatar = Robolectric.buildActivity(UserSettings.class, intent).setup().get();
            // A 4x4 PNG is written where the screen looks for the picked face, and result code 3
            // with RESULT_OK makes the screen upload it.
            File face = new File(Environment.getExternalStorageDirectory(), "mctools/user/profile");
            face.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(face)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            avatar.onActivityResult(3, Activity.RESULT_OK, null);
            waitMain(() -> false);
            // Reads recorded requests until the face upload appears, waiting for it if needed.
            // This shows the upload was sent, so the empty list below means it was refused rather
            // than never tried.
            while (!busy.takeRequest().getPath().contains("/user/updateFaceWithProp")) {
            }
            assertEquals("[]", used.toString());
            busy.shutdown();
        } finally {
            UiUtil.removeListener(observer);
        }
    }
}
