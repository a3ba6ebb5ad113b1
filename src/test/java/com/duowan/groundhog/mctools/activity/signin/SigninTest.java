package com.duowan.groundhog.mctools.activity.signin;

import static com.duowan.groundhog.mctools.activity.pay.AccountServer.waitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.activity.pay.AccountServer;
import com.google.gson.JsonObject;
import com.selbezo.server.ServerTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The daily sign-in: opening the screen signs the day in at the server, once a day. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    @Rule
    public AccountServer account = new AccountServer();

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private JsonObject todaysSign() {
        return account.server.store.first("signs", o -> o.get("userId").getAsLong() == AccountServer.USER
                && today().equals(o.get("day").getAsString()));
    }

    @Test
    public void openingTheScreenSignsTheDayIn() throws Exception {
        Robolectric.buildActivity(SigninActivity.class).setup();
        waitMain(() -> ShadowToast.getLatestToast() != null);
        assertNotNull("today is signed at the server", todaysSign());
        TextView msg = ShadowToast.getLatestToast().getView().findViewById(R.id.msg);
        assertEquals("签到成功", msg.getText().toString());
        assertEquals(1, account.server.store.where("signs", o -> true).size());
    }

    @Test
    public void aDayAlreadySignedIsNotSignedAgain() throws Exception {
        account.add("signs", "{\"userId\":42,\"day\":\"" + today() + "\",\"re\":0}");
        Robolectric.buildActivity(SigninActivity.class).setup();
        waitMain(() -> false);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1, account.server.store.where("signs", o -> true).size());
    }

    private static int color(GridView grid, int day) {
        return ((TextView) grid.getChildAt(day).findViewById(R.id.tvtext)).getCurrentTextColor();
    }

    /** Waits for the calendar: it takes the month's history in a new adapter, which the grid lays out in the next frame. */
    private static void waitShown(BooleanSupplier shown) throws InterruptedException {
        waitMain(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return shown.getAsBoolean();
        });
    }

    @Test
    public void theResignCalendarMakesUpAnEarlierDayOfThisMonth() throws Exception {
        TimeZone was = TimeZone.getDefault();
        // a zone in which today is not the 1st, so this month has an earlier day on any day the test runs
        TimeZone zone = TimeZone.getTimeZone("GMT+14:00");
        if (Calendar.getInstance(zone).get(Calendar.DAY_OF_MONTH) == 1) zone = TimeZone.getTimeZone("GMT-12:00");
        TimeZone.setDefault(zone);
        try {
            account.add("signs", "{\"userId\":42,\"day\":\"" + today() + "\",\"re\":0}");
            ActivityController<SigninActivity> screen = Robolectric.buildActivity(SigninActivity.class).setup();
            SigninActivity a = screen.get();
            a.findViewById(R.id.tab_resign).performClick();
            waitMain(() -> a.findViewById(R.id.gridview) != null);
            // the history answered before the pages were laid out is applied to none; coming back to the screen loads it again
            screen.pause().resume();
            // and both loads answered (the first may still be on its way): one answered after the resign would show its day unsigned again
            ServerTestBase.settle();
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, 1);
            int first = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : c.get(Calendar.DAY_OF_WEEK) - 1;
            int today = first + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
            GridView grid = a.findViewById(R.id.gridview);
            // the 1st may be made up (late-sign colour) once the history is in; the last day of the month before may not
            waitShown(() -> grid.getChildCount() > today && color(grid, first) == 0xFFFBBC3D);
            assertEquals(0xFFFBBC3D, color(grid, first));
            assertEquals(View.GONE, grid.getChildAt(first - 1).findViewById(R.id.sign_mark).getVisibility());

            grid.getChildAt(first).performClick();
            a.findViewById(R.id.btn_sign).performClick();
            String day1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
            waitMain(() -> account.server.store.first("signs", o -> day1.equals(o.get("day").getAsString())) != null
                    && a.findViewById(R.id.retroactive_num_txt).getVisibility() == View.VISIBLE);
            assertEquals(1, account.server.store.first("signs", o -> day1.equals(o.get("day").getAsString())).get("re").getAsInt());
            // now shown as signed
            waitShown(() -> grid.getChildCount() > first && color(grid, first) == 0xFFC19B79);
            assertEquals(0xFFC19B79, color(grid, first));
        } finally {
            TimeZone.setDefault(was);
        }
    }
}
