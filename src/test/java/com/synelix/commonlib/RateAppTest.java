/*
 * Tests the rate-app prompt that CommonLib raises from its start and stop hooks. A start adds to
 * the stored count when no leave time is recorded or when more than three minutes have passed. The
 * prompt shows once the count stored before the start reaches the counter for the current status.
 * setUp clears LastLeaveTimeSingleton's leave time by reflection and runs init, waiting until the
 * config answer has stored the counters. startAfterAbsence fakes an absence by writing a leave
 * time just past the three-minute mark.
 */
package com.synelix.commonlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import backend.BackendStandIn;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rate-app prompt and the store page. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
    private BackendStandIn backend;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        leftAt(null);
        // The counters come from the config answer: first 2, after "not now" 3, after OK 4.
        CommonLib.init(activity, false, true);
        TestBackend.waitFor(() -> prefs.contains(key(R.string.pref_key_RetryRateAppCounterClickYes)));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String key(int id) {
        return activity.getString(id);
    }

    private void leftAt(Date time) throws Exception {
        // Writes the private field directly; null means that no leave is recorded.
        Field field = LastLeaveTimeSingleton.class.getDeclaredField("lastLeaveTime");
        field.setAccessible(true);
        field.set(LastLeaveTimeSingleton.getInstance(), time);
    }

    /** A start after more than three minutes away. */
    private SweetAlertDialog startAfterAbsence(int storedCount) throws Exception {
        prefs.edit().putInt(key(R.string.pref_key_RetryRateAppNumber), storedCount).commit();
        // One second past THREE_MINUTES, so the start counts as a return after an absence.
        leftAt(new Date(System.currentTimeMillis() - CommonLib.THREE_MINUTES - 1000));
        CommonLib.updateRateAppCountdownOnStart(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing, which the tests read as no prompt.
        return dialog != null && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    private int count() {
        // -100 marks a count that was never written.
        return prefs.getInt(key(R.string.pref_key_RetryRateAppNumber), -100);
    }

    @Test
    public void startsCountAfterThreeMinutesAwayAndOkOpensTheStore() throws Exception {
        // With no leave time recorded, the first start counts, giving 1.
        CommonLib.updateRateAppCountdownOnStart(activity);
        assertEquals(1, count());
        CommonLib.updateRateAppCountdownOnStop(activity);
        // Stopping and starting again at once stays under three minutes, so the count stays at 1.
        CommonLib.updateRateAppCountdownOnStart(activity);
        assertEquals(1, count());
        assertNull(ShadowDialog.getLatestDialog());

        // With the first counter at 2, a stored count of 1 gives no prompt, while a stored count
        // of 2 does.
        assertNull(startAfterAbsence(1));
        SweetAlertDialog prompt = startAfterAbsence(2);
        assertTrue(prompt instanceof SweetAlertDialogExtension);
        assertEquals(key(R.string.commonlib_rate_app_text), prompt.getContentText());

        // OK sets status 3, resets the count to 0 and records version 1, then opens the store page
        // for the app's own package.
        prompt.findViewById(R.id.confirm_button).performClick();
        assertEquals(3, prefs.getInt(key(R.string.pref_key_RateAppStatus), 0));
        assertEquals(0, count());
        assertEquals(1, prefs.getInt(key(R.string.pref_key_RateAppYesVersion), 0));
        assertEquals("market://details?id=com.synelix.commonlib",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachStatusUsesItsOwnCounter() throws Exception {
        // Not now sets status 2 and resets the count; its counter 3 then needs a stored count of
        // 3.
        startAfterAbsence(2).findViewById(R.id.cancel_button).performClick();
        assertEquals(2, prefs.getInt(key(R.string.pref_key_RateAppStatus), 0));
        assertEquals(0, count());
        assertNull(startAfterAbsence(2));
        assertNotNull(startAfterAbsence(3));

        // After OK, only a newer versionCode than the one recorded is asked again.
        prefs.edit().putInt(key(R.string.pref_key_RateAppStatus), 3)
                .putInt(key(R.string.pref_key_RateAppYesVersion), 1).commit();
        // The prompt from the last step is still showing and would otherwise be taken for a new
        // one.
        ShadowDialog.getLatestDialog().dismiss();
        // With version 1 recorded, as OK records it, even a count of 9 brings no prompt.
        assertNull(startAfterAbsence(9));
        prefs.edit().putInt(key(R.string.pref_key_RateAppYesVersion), 0).commit();
        // With version 0 recorded, the app counts as newer, and status 3 then uses its counter 4.
        assertNull(startAfterAbsence(3));
        assertNotNull(startAfterAbsence(4));
    }

    @Test
    public void aCounterOfMinusOneNeverPrompts() throws Exception {
        prefs.edit().putInt(key(R.string.pref_key_FirstRateAppCounter), -1).commit();

        // The count still grows, from 100 to 101, but a counter of -1 never lets the prompt show.
        assertNull(startAfterAbsence(100));
        assertEquals(101, count());
    }

    @Test
    public void openMarketUsesTheStoreAppElseTheWebPage() {
        CommonLib.openMarket(activity);
        assertEquals("market://details?id=com.synelix.commonlib", shadowOf(activity).getNextStartedActivity().getDataString());
        // An empty package id is treated like none, so it gives the app's own store link.
        CommonLib.openMarket(activity, "");
        assertEquals("market://details?id=com.synelix.commonlib", shadowOf(activity).getNextStartedActivity().getDataString());

        // With activity checking on and no store app, openMarket falls back to the https store
        // page that the browser entry resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.x"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        CommonLib.openMarket(activity, "com.x");
        assertEquals(page.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
