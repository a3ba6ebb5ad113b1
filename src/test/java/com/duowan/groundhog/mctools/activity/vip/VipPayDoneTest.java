/*
 * Builds VipPayDoneActivity from an intent whose boolean picks the renewal bar or the new-member
 * bar and whose string gives the period. A renewal shows the period as passed. A new member gets
 * it behind a label, plus an expiry line, and confirm finishes the screen. An intent without
 * extras makes the screen finish during create.
 */
package com.duowan.groundhog.mctools.activity.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The membership paid: a renewal shows its months, a new member the period with its label; without a period the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class VipPayDoneTest {

    /**
     * keep selects the renewal layout, and duration is the period text shown.
     */
    private static VipPayDoneActivity start(boolean keep, String duration) {
        Intent intent = new Intent().putExtra("EXTRA_BOOL_KEEP_VIP", keep).putExtra("EXTRA_STRING_VIP_DURATION", duration);
        return Robolectric.buildActivity(VipPayDoneActivity.class, intent).setup().get();
    }

    @Test
    public void aRenewalAndANewMembershipShowTheirBars() {
        VipPayDoneActivity renewed = start(true, "3个月");
        View keep = renewed.findViewById(R.id.bar_keep_vip);
        assertEquals(View.VISIBLE, keep.getVisibility());
        assertEquals(View.GONE, renewed.findViewById(R.id.bar_new_vip).getVisibility());
        // The renewal bar shows the period exactly as passed.
        assertEquals("3个月", ((TextView) keep.findViewById(R.id.text_months)).getText().toString());

        VipPayDoneActivity joined = start(false, "1个月");
        View days = joined.findViewById(R.id.bar_days);
        assertEquals(View.VISIBLE, joined.findViewById(R.id.bar_new_vip).getVisibility());
        assertEquals(View.GONE, joined.findViewById(R.id.bar_keep_vip).getVisibility());
        assertEquals("会员有效期：1个月", ((TextView) days.findViewById(R.id.text_months)).getText().toString());
        // Only the expiry line's label is checked, not the text after it.
        assertTrue(((TextView) days.findViewById(R.id.text_expire)).getText().toString().startsWith("会员到期时间："));
        joined.findViewById(R.id.btn_confirm).performClick();
        assertTrue(joined.isFinishing());
    }

    @Test
    public void withoutAPeriodTheScreenCloses() {
        // Only create() runs, so the finish must already happen there when the period extra is
        // missing.
        VipPayDoneActivity activity = Robolectric.buildActivity(VipPayDoneActivity.class, new Intent()).create().get();
        assertTrue(activity.isFinishing());
    }
}
