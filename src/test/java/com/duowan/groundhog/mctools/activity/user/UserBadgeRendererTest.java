/*
 * Renders a VIP user's nickname into a TextView through UserBadgeRenderer and inspects the result:
 * the text starts with the name, the colour is the VIP one, and two TagImageSpans sit in the text,
 * the first reporting its tag to the listener passed in. The same view is then rendered again
 * through setNameText without VIP, which must replace both the text and the colour.
 */
package com.duowan.groundhog.mctools.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.MyApplication;
import com.google.gson.Gson;
import com.selbezo.app.widget.TagImageSpan;
import com.selbezo.model.entity.loginentity.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A user's name as the home page and the lists show it: VIP colour and icon, gender icon. */
@RunWith(RobolectricTestRunner.class)
public class UserBadgeRendererTest {

    @Test
    public void vipNameGetsItsColourAndIconsWhoseTapNamesTheVipIcon() {
        MyApplication app = MyApplication.getInstance();
        TextView name = new TextView(app);
        UserInfo user = new Gson().fromJson("{\"nickName\":\"Steve\",\"sex\":1}", UserInfo.class);
        // Collects the tags reported by span clicks so the test can see which icon was hit; it is
        // final so the anonymous listener can capture it.
        final List<Object> tapped = new ArrayList<Object>();

        UserBadgeRenderer.setNicknameWithBadges(app, name, user, true, true, false, false,
                new TagImageSpan.TagClickListener() {
                    @Override
                    public void onTagClick(View view, Object tag) {
                        tapped.add(tag);
                    }
                }, false);

        // The icon spans sit on characters of the same text, so the whole string is longer than
        // the name and only its start is compared.
        assertTrue(name.getText().toString().startsWith("Steve"));
        assertEquals(0xFFF63D18, name.getCurrentTextColor());
        Spanned text = (Spanned) name.getText();
        TagImageSpan[] icons = text.getSpans(0, text.length(), TagImageSpan.class);
        assertEquals(2, icons.length); // the VIP icon, then the gender icon
        // dispatchClick is called on the span itself rather than simulating a touch, so only the
        // span's forwarding of its tag to the listener is exercised.
        icons[0].dispatchClick(name);
        assertEquals("vip_icon_big", tapped.get(0));

        // Reusing the same TextView shows that a non-VIP render does not keep the colour or the
        // icons left by the VIP call above.
        UserBadgeRenderer.setNameText(app, name, "Alex", false, null);
        assertEquals("Alex", name.getText().toString());
        assertEquals(0xFF724719, name.getCurrentTextColor());
    }
}
