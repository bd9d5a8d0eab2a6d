/*
 * Tests CommonLib's promotions against a backend started for each test. getIaa and getIaaWithId
 * ask it and answer through a CommonLibIAACallback, showIaa and showSettingIaa open the static
 * CommonLib.alertDialog, and user actions are posted to the action-log path. Recorder turns each
 * answer into one string and keeps each link the dialog hands over, returning true without calling
 * the base method. Answers leave state in the library's SharedPreferences file, which later
 * fetches read back, and setUp and tearDown both call dismissIaa so that a dialog left by one test
 * cannot affect the next.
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
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import backend.BackendStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Fetching, showing and following promotions (IAA) and the setting IAA. */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * Each hit on this path carries action, iaaName and variantName in its body.
     */
    private static final String ACTION_LOG = "/prod/iaastatistics/actionlog";
    private BackendStandIn backend;
    private Activity activity;
    private SharedPreferences prefs;
    private final Recorder callback = new Recorder();

    /**
     * A missing URL or title prints as "null", so an answer can read "iaa null null".
     */
    static class Recorder extends CommonLib.CommonLibIAACallback {
        final List<String> got = new ArrayList<>();
        final List<String> links = new ArrayList<>();

        @Override
        public void onGetIAA(String url, String title) {
            got.add("iaa " + url + " " + title);
        }

        @Override
        public void onGetSettingIAA(String url, String title) {
            got.add("setting " + url + " " + title);
        }

        @Override
        public boolean shouldOverrideUrlLoading(Activity context, WebView view, String url) {
            links.add(url);
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = activity.getSharedPreferences(activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        // The dialog is static, so one left showing by an earlier test in this process would
        // otherwise still count as shown.
        CommonLib.dismissIaa();
    }

    @After
    public void tearDown() {
        CommonLib.dismissIaa();
        backend.stop();
    }

    private String key(int id) {
        return activity.getString(id);
    }

    /** Lets an activity of the given package take the intent. */
    private void handledBy(Intent intent, String packageName) {
        // Registers the entry with the shadow package manager, so resolving exactly this intent
        // finds the given package.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.processName = packageName;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private void install(String packageName) {
        // A launcher entry is how the package appears installed to the code that builds
        // installedApps.
        handledBy(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), packageName);
    }

    private List<String> actions() throws Exception {
        // Builds one "action iaaName" string per hit, in the order that hits returns them.
        List<String> actions = new ArrayList<>();
        for (BackendStandIn.Hit hit : backend.hits(ACTION_LOG)) {
            actions.add(hit.body.getString("action") + " " + hit.body.getString("iaaName"));
        }
        return actions;
    }

    private void fetch(int answers) throws Exception {
        // Clears old answers, sends the extra {"level":3}, and waits until exactly the given
        // number of callbacks has arrived.
        callback.got.clear();
        CommonLib.getIaa(activity, false, new JSONObject().put("level", 3), callback);
        TestBackend.waitFor(() -> callback.got.size() == answers);
    }

    @Test
    public void getIaaAnswersTheWebPromotionAndStoresHistorySettingIaaAndAppsToCheck() throws Exception {
        fetch(2);

        assertEquals("iaa https://games.example/puzzle Try our puzzle game", callback.got.get(0));
        assertEquals("setting https://games.example/more More games", callback.got.get(1));
        JSONObject sent = backend.hits("/prod/client/getiaa").get(0).body;
        // The first fetch sends runCount 1 and, with nothing installed yet, an empty installedApps
        // list.
        assertEquals(1, sent.getInt("runCount"));
        assertEquals("{\"level\":3}", sent.getString("extra"));
        assertEquals(0, sent.getJSONArray("installedApps").length());
        // The history holds "1", the id of the web promotion that was answered, and the app ids
        // are kept so the next fetch can check for installs.
        assertEquals("1", prefs.getString(key(R.string.iaa_history_json_name), null));
        assertEquals("[\"com.example.puzzle\",\"com.example.chess\"]", prefs.getString(key(R.string.iaa_app_ids), null));
        assertEquals(1, prefs.getInt(key(R.string.pref_key_Last_IAA_Run_Count), 0));
        assertTrue(CommonLib.hasSettingIaa(activity));
        assertEquals("More games", CommonLib.getSettingIaaTitle(activity));
        assertEquals("https://games.example/more", CommonLib.getSettingIaaUrl(activity));

        // With true the dialog shows at once, and its header carries the setting title.
        CommonLib.showSettingIaa(activity, callback, true);
        assertTrue(CommonLib.isShowingIaa());
        TextView header = (TextView) CommonLib.alertDialog.findViewById(R.id.iaaDialogHeaderTextView);
        assertEquals("More games", header.getText().toString());
    }

    @Test
    public void installedAppsSkipTheirPromotionAndAnAnswerWithoutSettingIaaClearsIt() throws Exception {
        fetch(2);
        // The puzzle app now resolves as installed, and the backend no longer returns a setting
        // promotion.
        install("com.example.puzzle");
        backend.app(activity.getPackageName()).remove("settingIaa");
        prefs.edit().remove(key(R.string.iaa_history_json_name)).commit();

        fetch(2);

        JSONObject sent = backend.hits("/prod/client/getiaa").get(1).body;
        // Stored app ids that resolve as installed are reported, here only the puzzle package.
        assertEquals("[\"com.example.puzzle\"]", sent.getJSONArray("installedApps").toString());
        assertEquals(2, sent.getInt("runCount"));
        // The id 7 of the stored setting promotion is sent back with the request.
        assertEquals(7, sent.getInt("settingIaaId"));
        // The installed puzzle promotion is skipped, so the image promotion answers with a null
        // URL and title, and its id 2 becomes the history.
        assertEquals("iaa null null", callback.got.get(0));
        assertEquals("setting null null", callback.got.get(1));
        assertEquals("2", prefs.getString(key(R.string.iaa_history_json_name), null));
        // An answer without settingIaa clears the setting promotion stored before.
        assertFalse(CommonLib.hasSettingIaa(activity));
        assertNull(CommonLib.getSettingIaaUrl(activity));
    }

    @Test
    public void imageSettingIaaIsStoredAndShown() throws Exception {
        JSONObject app = backend.app(activity.getPackageName());
        // Makes a copy of the second promotion, the image one, so that changing its id, title and
        // name leaves the listed one untouched.
        JSONObject image = new JSONObject(app.getJSONArray("promotions").getJSONObject(1).toString());
        app.put("settingIaa", image.put("id", 8).put("title", "Chess").put("iaaName", "chess-setting"));
        fetch(2);
        // An image setting promotion stores its title but has no URL.
        assertEquals("setting null Chess", callback.got.get(1));

        // With false the dialog waits for the image to load, hence the wait until it shows;
        // showing it posts a showIAA action.
        CommonLib.showSettingIaa(activity, callback, false);
        TestBackend.waitFor(200, CommonLib::isShowingIaa);
        assertEquals("Install", ((TextView) CommonLib.alertDialog.findViewById(R.id.ok_button)).getText().toString());
        TestBackend.waitFor(() -> actions().contains("showIAA chess-setting"));
    }

    @Test
    public void webPromotionShowsAtOnceOrWhenThePageFinishes() throws Exception {
        CommonLib.getIaaWithId(activity, 1, callback);
        TestBackend.waitFor(() -> callback.got.size() == 1);
        assertEquals("iaa https://games.example/puzzle Try our puzzle game", callback.got.get(0));

        // With true the dialog shows at once, and the web view is already loading the promotion
        // URL.
        CommonLib.showIaa(activity, callback, true);
        Dialog dialog = CommonLib.alertDialog;
        FocusableWebView webView = (FocusableWebView) dialog.findViewById(R.id.iaaWebView);
        assertTrue(CommonLib.isShowingIaa());
        assertEquals("https://games.example/puzzle", shadowOf(webView).getLastLoadedUrl());
        // Closing dismisses the dialog and loads a blank page into the web view.
        dialog.findViewById(R.id.closeIaaDialogTextView).performClick();
        assertFalse(CommonLib.isShowingIaa());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // With false the dialog is built but stays hidden until the page reports that it has
        // finished.
        CommonLib.showIaa(activity, callback, false);
        webView = (FocusableWebView) CommonLib.alertDialog.findViewById(R.id.iaaWebView);
        assertFalse(CommonLib.isShowingIaa());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://games.example/puzzle");
        assertTrue(CommonLib.isShowingIaa());
        // The link goes to Recorder, and its true answer keeps the web view from loading the link.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        assertEquals("market://details?id=x", callback.links.get(0));
        CommonLib.dismissIaa();
        assertFalse(CommonLib.isShowingIaa());
        // The log events are posted to the main looper, so they appear only after it runs;
        // dismissIaa logs the URL that was shown.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Answers");
        assertTrue(events.get(events.size() - 2).msg.startsWith("CommonLib showIaa {"));
        assertEquals("CommonLib dismissIaa {url=https://games.example/puzzle}", events.get(events.size() - 1).msg);
    }

    @Test
    public void imagePromotionShowsOnceLoadedAndItsButtonsOpenOrCancel() throws Exception {
        CommonLib.getIaaWithId(activity, 2, callback);
        TestBackend.waitFor(() -> callback.got.size() == 1);
        assertEquals("iaa null null", callback.got.get(0));

        CommonLib.showIaa(activity, callback, false);
        TestBackend.waitFor(200, CommonLib::isShowingIaa);
        TextView ok = (TextView) CommonLib.alertDialog.findViewById(R.id.ok_button);
        assertEquals("Install", ok.getText().toString());
        // The Install button dismisses the dialog and hands the chess store link to the callback.
        ok.performClick();
        assertFalse(CommonLib.isShowingIaa());
        assertEquals("market://details?id=com.example.chess", callback.links.get(0));

        CommonLib.showIaa(activity, callback, false);
        TestBackend.waitFor(200, CommonLib::isShowingIaa);
        // Tapping the image also opens the link, so a second link is recorded.
        CommonLib.alertDialog.findViewById(R.id.image).performClick();
        assertFalse(CommonLib.isShowingIaa());
        assertEquals(2, callback.links.size());

        CommonLib.showIaa(activity, callback, false);
        TestBackend.waitFor(200, CommonLib::isShowingIaa);
        // Cancel dismisses the dialog without a link, so the count stays at 2.
        CommonLib.alertDialog.findViewById(R.id.cancel_button_fl).performClick();
        assertFalse(CommonLib.isShowingIaa());
        assertEquals(2, callback.links.size());

        // The eight hits are three loads and three shows for the three openings, plus two button
        // presses for the two taps that opened the link.
        TestBackend.waitFor(() -> backend.hits(ACTION_LOG).size() == 8);
        List<String> actions = actions();
        assertEquals(3, actions.stream().filter("loadIAA chess-image"::equals).count());
        assertEquals(3, actions.stream().filter("showIAA chess-image"::equals).count());
        assertEquals(2, actions.stream().filter("pressButton chess-image"::equals).count());
        assertEquals("green", backend.hits(ACTION_LOG).get(0).body.getString("variantName"));
    }

    @Test
    public void promotionLinksBecomeTheIntentsTheCodeBuilds() throws Exception {
        CommonLib.CommonLibIAACallback links = new CommonLib.CommonLibIAACallback();

        // A fb: link is started as given.
        assertTrue(links.shouldOverrideUrlLoading(activity, null, "fb://page/42"));
        assertEquals("fb://page/42", shadowOf(activity).getNextStartedActivity().getDataString());
        // A store web page link is rewritten to a market: link for the same package id.
        assertTrue(links.shouldOverrideUrlLoading(activity, null, "https://play.google.com/store/apps/details?id=com.x"));
        assertEquals("market://details?id=com.x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(links.shouldOverrideUrlLoading(activity, null, "market://details?id=com.x"));
        assertEquals("market://details?id=com.x", shadowOf(activity).getNextStartedActivity().getDataString());
        // A mailto: link becomes an ACTION_SEND of type message/rfc822 with the address in
        // EXTRA_EMAIL.
        assertTrue(links.shouldOverrideUrlLoading(activity, null, "mailto:help@games.example"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"help@games.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Other web links return false, so the web view loads them itself and nothing is started.
        assertFalse(links.shouldOverrideUrlLoading(activity, null, "https://games.example/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no store app, a market link falls back to the store web page.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent page = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/apps/details?id=com.x"));
        handledBy(page, "com.browser");
        assertTrue(links.shouldOverrideUrlLoading(activity, null, "market://details?id=com.x"));
        assertEquals(page.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
