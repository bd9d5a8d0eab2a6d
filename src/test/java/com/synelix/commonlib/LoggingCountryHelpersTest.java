/*
 * Checks CommonLib's static helpers: logEvent as seen through the "Answers" log tag, getCountry
 * through the shadowed TelephonyManager and the process defaults for time zone and locale, and the
 * density-based conversions and the URL check. The country test changes process-wide defaults and
 * restores them in its finally block.
 */
package com.synelix.commonlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Event logging, the user's country and the small helpers. */
@RunWith(RobolectricTestRunner.class)
public class LoggingCountryHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eventsReachAnswersWithStringAndNumberParametersOnly() {
        // Of the five values, only the String and the two Numbers reach the log, so the Boolean
        // and the plain Object are dropped.
        Map<String, Object> params = new HashMap<>();
        params.put("s", "v");
        params.put("n", 3);
        params.put("d", 1.5);
        params.put("b", true);
        params.put("o", new Object());

        // Facebook's logger is null here: its failure must not stop the others.
        CommonLib.logEvent("plain");
        CommonLib.logEvent("with", params);
        // A null map is logged as empty braces, the same as the call without parameters.
        CommonLib.logEvent("none", null);

        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Answers");
        assertEquals("plain {}", events.get(0).msg);
        assertEquals("with {d=1.5, n=3, s=v}", events.get(1).msg);
        assertEquals("none {}", events.get(2).msg);
    }

    @Test
    public void countryComesFromNetworkThenSimThenTimeZoneThenLocale() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        try {
            telephony.setNetworkCountryIso("TW");
            telephony.setSimCountryIso("JP");
            // With the default phone type, the network country is taken and lowercased, so "TW"
            // gives "tw".
            assertEquals("tw", CommonLib.getCountry(context));
            telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
            // On a CDMA phone the network country is passed over and the SIM country "JP" is used
            // instead.
            assertEquals("jp", CommonLib.getCountry(context));
            telephony.setSimCountryIso("");
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // With no SIM country, the time zone decides, and Europe/Berlin gives "de".
            assertEquals("de", CommonLib.getCountry(context));
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"));
            Locale.setDefault(Locale.FRANCE);
            // UTC names no country, so the default locale, France, gives "fr".
            assertEquals("fr", CommonLib.getCountry(context));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void helpersFollowTheScreenDensityAndCheckUrls() {
        // xxhdpi is density 3, so 10 dp is 30 px and 300 px is 100 dp.
        assertEquals(3f, CommonLib.getDensity(context), 0);
        assertEquals(30f, CommonLib.convertDpToPixel(10, context), 0);
        assertEquals(100f, CommonLib.convertPixelsToDp(300, context), 0);
        assertTrue(CommonLib.isValidUrl("https://games.example/page?id=1"));
        // A string without a scheme is not a valid URL, and null gives false rather than an
        // exception.
        assertFalse(CommonLib.isValidUrl("games.example/page"));
        assertFalse(CommonLib.isValidUrl(null));
    }
}
