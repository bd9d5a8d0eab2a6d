/*
 * Tests CommonLib.init and registration against a backend started for each test. On first launch
 * init stores the install time and logs a new user. It fetches a config that decides the update
 * dialog and the three rate-app counters. It posts a registration when a UTM string is stored or
 * when the install time is two days back. UtmIntentService and pokeWebLinkAtFirstTime reach the
 * same backend. setUp sets ANDROID_ID and resets the static isThisTimeRegister guard by reflection
 * so that every test can register once, and results are read from the library's SharedPreferences
 * and the backend's recorded hits.
 */
package com.synelix.commonlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import backend.BackendStandIn;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** First launch, registration, remote config, the UTM service and the first-open link. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationConfigTest {
    private static final String REGISTER = "/prod/client/register";
    private BackendStandIn backend;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        prefs = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        // CommonLib registers at most once per process; each test stands for a new process.
        Field guard = CommonLib.class.getDeclaredField("isThisTimeRegister");
        guard.setAccessible(true);
        guard.set(null, false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private String key(int id) {
        return activity.getString(id);
    }

    private JSONObject config() throws Exception {
        return backend.app(activity.getPackageName()).getJSONObject("config");
    }

    /**
     * The first rate-app counter is stored once the config answer is handled, so any dialog exists
     * by then; null means none was shown.
     */
    private SweetAlertDialog dialogAfterConfig() throws Exception {
        TestBackend.waitFor(() -> prefs.contains(key(R.string.pref_key_FirstRateAppCounter)));
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchStoresInstallTimeLogsNewUserShowsOptionalUpdateAndStoresCounters() throws Exception {
        CommonLib.init(activity, true, true);

        // The install time is written during init itself, since it is checked here without
        // waiting.
        assertTrue(prefs.getLong(key(R.string.pref_key_Installed_Time), -1) > 0);
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.startsWith("CommonLib New User {country="));
        SweetAlertDialog dialog = dialogAfterConfig();
        assertTrue(dialog instanceof SweetAlertDialogExtension);
        assertTrue(dialog.isShowing());
        assertEquals(key(R.string.commonlib_optional_update_text), dialog.getContentText());
        // An optional update keeps its cancel button, hides the title and sets the content text to
        // 17 sp.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.title_text).getVisibility());
        // 17 sp is converted with the display metrics, because getTextSize reports pixels.
        float sp17 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, activity.getResources().getDisplayMetrics());
        assertEquals(sp17, ((TextView) dialog.findViewById(R.id.content_text)).getTextSize(), 0.01);
        // With rate-app on, the counters 2, 3 and 4 from the config are stored as given.
        assertEquals(2, prefs.getInt(key(R.string.pref_key_FirstRateAppCounter), 0));
        assertEquals(3, prefs.getInt(key(R.string.pref_key_RetryRateAppCounterClickNo), 0));
        assertEquals(4, prefs.getInt(key(R.string.pref_key_RetryRateAppCounterClickYes), 0));
        // A first launch without a UTM string does not register.
        assertTrue(backend.hits(REGISTER).isEmpty());

        // Confirming opens the store page of the app's own package.
        dialog.findViewById(R.id.confirm_button).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.synelix.commonlib", market.getDataString());
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndRateAppOffStoresMinusOne() throws Exception {
        // Setting forcedUpdateVersion to 1 makes the forced update apply, and its store link then
        // points to forcedUpdateAppId.
        config().put("forcedUpdateVersion", 1).put("forcedUpdateAppId", "com.example.newer");
        CommonLib.init(activity, true, false);

        SweetAlertDialog dialog = dialogAfterConfig();
        assertEquals(key(R.string.commonlib_forced_update_text), dialog.getContentText());
        assertEquals(SweetAlertDialog.WARNING_TYPE, dialog.getAlertType());
        // The forced dialog is a warning that cannot be cancelled and has no cancel button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel_button).getVisibility());
        // With the third init argument false, all three counters are stored as -1.
        assertEquals(-1, prefs.getInt(key(R.string.pref_key_FirstRateAppCounter), 0));
        assertEquals(-1, prefs.getInt(key(R.string.pref_key_RetryRateAppCounterClickNo), 0));
        assertEquals(-1, prefs.getInt(key(R.string.pref_key_RetryRateAppCounterClickYes), 0));

        dialog.findViewById(R.id.confirm_button).performClick();
        assertEquals("market://details?id=com.example.newer",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void noUpdateDialogWhenTheAppIsNewerThanBothVersions() throws Exception {
        // Dropping the optional version to 0 leaves the app newer than both versions, so no dialog
        // shows.
        config().put("optionalUpdateVersion", 0);
        CommonLib.init(activity, true, true);

        assertNull(dialogAfterConfig());
    }

    @Test
    public void storedUtmStringRegistersAndSuccessIsStored() throws Exception {
        prefs.edit().putString(key(R.string.pref_key_UTM_String), "utm_source=ad").commit();
        CommonLib.init(activity, false, true);

        // Registration success is stored as a boolean flag, which the wait polls.
        TestBackend.waitFor(() -> prefs.getBoolean(key(R.string.pref_key_IsSuccessRegister), false));
        JSONObject body = backend.hits(REGISTER).get(0).body;
        assertEquals("utm_source=ad", body.getString("utmString"));
        // A registration started by init reports utmFrom "app", while the service reports
        // "service".
        assertEquals("app", body.getString("utmFrom"));
        // The request carries the stored retry count, 0 here, and the stored value rises to 1
        // afterwards.
        assertEquals(0, body.getInt("retryTime"));
        assertEquals(prefs.getLong(key(R.string.pref_key_Installed_Time), -1), body.getLong("installedTime"));
        assertEquals(1, prefs.getInt(key(R.string.pref_key_retryTime), 0));
    }

    @Test
    public void appOlderThanADayRegistersWithoutUtmOncePerProcess() throws Exception {
        // Two days back puts the install past the point where registration goes ahead without a
        // UTM string.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000;
        prefs.edit().putLong(key(R.string.pref_key_Installed_Time), twoDaysAgo)
                .putInt(key(R.string.pref_key_retryTime), 4).commit();
        // Without a device id the backend answers success false, so registering stays pending.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);

        // Two inits and a direct ProcessRegister still produce one register request, because the
        // guard allows one per process, while the config is fetched on each init.
        CommonLib.init(activity, false, true);
        CommonLib.init(activity, false, true);
        CommonLib.ProcessRegister(activity, "app");

        TestBackend.waitFor(() -> backend.hits("/prod/client/getconfig").size() == 2);
        List<BackendStandIn.Hit> registers = backend.hits(REGISTER);
        assertEquals(1, registers.size());
        assertFalse(registers.get(0).body.has("utmString"));
        assertEquals(twoDaysAgo, registers.get(0).body.getLong("installedTime"));
        // The stored retry count of 4 is sent and then raised to 5.
        assertEquals(4, registers.get(0).body.getInt("retryTime"));
        assertEquals(5, prefs.getInt(key(R.string.pref_key_retryTime), 0));
        assertFalse(prefs.getBoolean(key(R.string.pref_key_IsSuccessRegister), false));
    }

    @Test
    public void utmServiceStoresTheStringAndRegisters() throws Exception {
        Intent intent = new Intent(activity, UtmIntentService.class).putExtra("utmString", "utm_source=mail");
        // The service runs with the UTM extra, which it both stores and registers with.
        Robolectric.buildService(UtmIntentService.class, intent).create().startCommand(0, 1);

        TestBackend.waitFor(() -> backend.hits(REGISTER).size() == 1);
        assertEquals("utm_source=mail", prefs.getString(key(R.string.pref_key_UTM_String), null));
        assertEquals("service", backend.hits(REGISTER).get(0).body.getString("utmFrom"));
        assertEquals("utm_source=mail", backend.hits(REGISTER).get(0).body.getString("utmString"));
    }

    @Test
    public void utmServiceIgnoresAnIntentWithoutUtmString() throws Exception {
        UtmIntentService service = Robolectric.buildService(UtmIntentService.class, new Intent()).create().get();
        // onStartCommand is called directly with an intent that lacks utmString.
        service.onStartCommand(new Intent(), 0, 1);
        TestBackend.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // After the service has stopped itself, a short pause gives any late request time to reach
        // the backend before the checks.
        Thread.sleep(300);

        assertFalse(prefs.contains(key(R.string.pref_key_UTM_String)));
        assertTrue(backend.hits(REGISTER).isEmpty());
    }

    @Test
    public void firstOpenLinkIsRequestedOnTheFirstCallOnly() throws Exception {
        CommonLib.pokeWebLinkAtFirstTime(activity, "https://api.backend.example/open/first");
        // Only the first call's link is requested, and the second call is dropped.
        CommonLib.pokeWebLinkAtFirstTime(activity, "https://api.backend.example/open/second");
        CommonLib.init(activity, false, false);

        // The wait covers both the config fetch from init and the first link.
        TestBackend.waitFor(() -> backend.hits("/prod/client/getconfig").size() == 1
                && backend.hits("/open/first").size() == 1);
        assertTrue(backend.hits("/open/second").isEmpty());
    }
}
