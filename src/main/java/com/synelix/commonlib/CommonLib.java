/*
 * Runs a static helper toolkit that an Android activity drives through its lifecycle, with all
 * state kept in a private SharedPreferences file and in static fields. init stamps the install
 * time, may send a one-time registration, and requests server config; the reply can raise forced
 * or optional update dialogs and stores the rate-prompt thresholds. getIaa and getIaaWithId fetch
 * promotions, keep them in static fields or in preferences, and report through a
 * CommonLibIAACallback, after which showIaa or showSettingIaa opens a WebView dialog or an image
 * dialog held in the single static alertDialog. The onStart and onStop hooks count qualifying
 * returns to the app and show the rate dialog once a stored threshold is reached. Analytics events
 * fan out to Flurry, Answers and the Facebook logger through logEvent, while network work runs in
 * InternetHelper tasks whose replies arrive in callbacks.
 */
package com.synelix.commonlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common library entry point: remote config, IAA dialogs, rate app flow and event logging.
 */
public class CommonLib {
    /**
     * Log tag used by most log calls in this class; a few callbacks log under their own tag
     * strings instead.
     */
    public static final String TAG = "CommonLib";
    public static final String Version = "0.27.3";
    /**
     * Sent as commonLibVersion in both request bodies, from getAppInfoCollectionQueryUrl and
     * getConfigCollectionQueryUrl, so the server can tell which library build is asking.
     */
    public static final int VersionToPYU = 7;

    // = Used for all parties =
    public static String iaaUrl = null;
    /**
     * iaaUrl and iaaTitle are set together by handleIaa only when a web promotion with a non-blank
     * URL arrives, and showIaa reads them; they stay null until then, so showIaa shows nothing
     * before a successful fetch.
     */
    public static String iaaTitle = null;
    /**
     * Only handleIaa assigns this, and only to true, so once a web promotion has been received it
     * stays true for the rest of the process.
     */
    public static boolean isNotGetWithId = false;       // Set once an IAA was fetched; enables show/dismiss event logging.

    // = Activity =
    static final int THREE_MINUTES = 3 * 60 * 1000;
    /**
     * hasCallOnStart turns true on the first updateRateAppCountdownOnStart call and is never
     * cleared; only after that do show events carry an isActivityRunning attribute.
     */
    private static boolean hasCallOnStart = false;
    /**
     * Toggled true by updateRateAppCountdownOnStart and false by updateRateAppCountdownOnStop, so
     * it reflects whether the host activity is between onStart and onStop when a dialog appears.
     */
    private static boolean activityIsRunning = false;

    // = Rate App Process =
    private static int RATE_APP_STATUS_START = 1;
    /**
     * Status values stored under pref_key_RateAppStatus; each picks which stored threshold
     * updateRateAppCountdown compares against, and START is assumed when nothing is stored yet.
     */
    private static int RATE_APP_STATUS_CLICK_NO = 2;
    private static int RATE_APP_STATUS_CLICK_YES = 3;
    private static int DEFAULT_RATE_DIALOG_FIRST_SHOW_COUNT = 6;
    private static int DEFAULT_RATE_DIALOG_RETRY_COUNT = 6;

    // = IAA =
    private static long fetchIaaTime;
    /**
     * fetchIaaTime is stamped when getIaa sends its request and loadIaaTime when a deferred web
     * dialog starts loading; the gap to the current time goes into the gotIaa and showIaa events
     * as a duration in milliseconds.
     */
    private static long loadIaaTime;
    /**
     * Created in init; every use in logEvent sits inside a try, so calls made before init, while
     * this is still null, are swallowed instead of crashing.
     */
    private static AppEventsLogger mFacebookLogger;
    /**
     * Set by handleIaa: true only when all seven image-dialog fields of the last promotion are
     * non-blank, in which case showIaa uses the fields below instead of iaaUrl.
     */
    private static boolean isImageIaa = false;
    /**
     * These image-promotion fields are overwritten by handleIaa on every promotion reply;
     * optString turns missing keys into empty strings, so after the first reply they are non-null
     * even for web promotions.
     */
    private static String imageUrl;
    private static String acceptBtnText;
    private static String acceptBtnTextColor;
    private static String acceptBtnBgColor;
    private static String cancelBtnTextColor;
    private static String cancelBtnBgColor;
    private static String marketUrl;
    private static String iaaName;
    private static String appFrom;
    private static String appTo;
    private static String variantName;

    // = Dialog =
    static Dialog alertDialog;

    /**
     * Must run with an activity before the promotion and rate calls rely on stored data: it
     * creates the Facebook logger, stamps the install time on first launch, tries registration,
     * and requests server config. processUpdate enables the update dialogs; processRateApp decides
     * whether the server's rate thresholds are stored or all set to -1.
     */
    public static void init(Activity context, boolean processUpdate, boolean processRateApp) {
        // Initial Facebook Logger.
        try {
            // If creating the logger throws, mFacebookLogger stays null and logEvent silently
            // skips Facebook for the rest of the process.
            mFacebookLogger = AppEventsLogger.newLogger(context);
        } catch (Exception error) {
            // Do nothing
        }

        // Application First Time Initial
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        // -1 is the marker for nothing stored yet, which identifies the first launch after
        // install.
        long installedTime = sharedPref.getLong(context.getString(R.string.pref_key_Installed_Time), -1);
        long currentDateTime = System.currentTimeMillis();

        // First launch: record the install time.
        if (installedTime == -1) {
            // Record the first time installation.
            SharedPreferences.Editor editor = sharedPref.edit();
            // The stored value uses the same key that ProcessRegister and
            // getAppInfoCollectionQueryUrl read as installedTime.
            editor.putLong(context.getResources().getString(R.string.pref_key_Installed_Time), currentDateTime);
            // commit writes synchronously, but the local installedTime still holds -1, so on this
            // first launch the one-day registration branch below cannot fire.
            editor.commit();

            // Upload New Install Event
            {
                Map<String, Object> eventParams = new HashMap<>();
                // The new-user event carries the country from getCountry, which tries network,
                // SIM, time zone and locale in turn.
                eventParams.put("country", CommonLib.getCountry(context));
                CommonLib.logEvent("CommonLib New User", eventParams);
            }
        }

        // Registration is attempted on each init until a server reply with success true sets this
        // flag in ProcessRegister.
        boolean isSuccessRegister = sharedPref.getBoolean(context.getString(R.string.pref_key_IsSuccessRegister), false);
        if (!isSuccessRegister) {
            String utmString = sharedPref.getString(context.getString(R.string.pref_key_UTM_String), null);
            // A stored UTM string triggers registration at once; without one the app waits until
            // the install is more than a day old, so the server sees either attributed installs
            // quickly or unattributed ones later.
            if (utmString != null) {
                // Process Register with UTM String.
                ProcessRegister(context, "app");
            } else {
                // 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and fits in an int; for
                // example an install stamped at 0 and a current time of 90,000,000 qualifies,
                // while 80,000,000 does not.
                if (installedTime!=-1 && (currentDateTime - installedTime) > 1 * 24 * 60 * 60 * 1000) {
                    // Register without UTM string once the app is older than a day.
                    ProcessRegister(context, "app");
                }
            }
        }

        // Get system settings for client.
        processConfig(context, processUpdate, processRateApp);
    }

    /**
     * Sends at most one registration request per process: isThisTimeRegister blocks later calls
     * even if the first request fails. The body is the config body plus installedTime, utmString
     * when stored, utmFrom and retryTime, and the stored retry counter is bumped before sending so
     * each request carries the number of earlier attempts.
     */
    public static void ProcessRegister(final Context context, String utmFrom) {
        if (!isThisTimeRegister) {
            isThisTimeRegister = true;
            InternetHelper.Register.AsyncResponse asyncResponse = new InternetHelper.Register.AsyncResponse() {
                @Override
                public void processCallBack(JSONObject updateJsonObject) {
                    // optBoolean yields false for a missing or non-boolean field, so only an
                    // explicit true marks registration as done; anything else leaves init to try
                    // again next process.
                    boolean isSuccess = updateJsonObject.optBoolean("success");
                    if (isSuccess) {
                        // The context captured here is used after the request completes, so it
                        // must still be usable when the reply arrives.
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

                        // Mark registration as successful.
                        sharedPref.edit().putBoolean(context.getString(R.string.pref_key_IsSuccessRegister), true).apply();
                    }
                }
            };

            // Starts from the shared app and device body, then adds the registration fields below.
            JSONObject jsonBody = getConfigCollectionQueryUrl(context);
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
            
            long installedTime = sharedPref.getLong(context.getString(R.string.pref_key_Installed_Time), -1);
            // Falls back to the current time when no install time is stored, so installedTime is
            // present in every request.
            if (installedTime == -1) {
                installedTime = System.currentTimeMillis();
            }
            
            // Example: the first attempt reads 0, sends retryTime 0 and stores 1; the second sends
            // 1 and stores 2, whatever the earlier outcomes were.
            int retryTime = sharedPref.getInt(context.getString(R.string.pref_key_retryTime), 0);
            String utmString = sharedPref.getString(context.getString(R.string.pref_key_UTM_String), null); 
            
            try {
                jsonBody.put("installedTime", installedTime);
                
                // utmString is only added when stored, so the server can tell unattributed
                // registrations by its absence.
                if (utmString != null) {
                    jsonBody.put("utmString", utmString);
                }
                    
                jsonBody.put("utmFrom", utmFrom);
                jsonBody.put("retryTime", retryTime);
                
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The counter is saved before the request starts, so a request that never completes
            // still counts as an attempt.
            sharedPref.edit().putInt(context.getString(R.string.pref_key_retryTime), retryTime+1).apply();
            // The reply is delivered to processCallBack above, which alone can set the success
            // flag.
            new InternetHelper.Register(asyncResponse).execute(context, jsonBody);
        }
    }

    /**
     * Process-wide latch for ProcessRegister; it is only ever set to true, so another registration
     * attempt needs a new process.
     */
    private static boolean isThisTimeRegister = false;

    /**
     * Sends a one-time request to urlString on the first call after install and then clears
     * pref_key_IsFirstOpen, so later calls do nothing; the flag is cleared right after the task
     * starts, whatever that request's outcome.
     */
    public static void pokeWebLinkAtFirstTime(Context context, String urlString) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        boolean isFristTime = sharedPref.getBoolean(
                context.getResources().getString(R.string.pref_key_IsFirstOpen), true);
        if(isFristTime) {
            new InternetHelper.UrlClickTask(urlString).execute(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(context.getResources().getString(R.string.pref_key_IsFirstOpen), false);
            editor.commit();
        }
    }

    /**
     * True when getIaa has stored a setting promotion id of 0 or more; getIaa writes -1 when a
     * reply has no setting section, which makes this false.
     */
    public static boolean hasSettingIaa(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        int settingIaaId = sharedPref.getInt(context.getString(R.string.pref_key_setting_iaa_id), -1);
        if (settingIaaId>=0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the setting promotion that getIaa saved, reading everything from preferences so it
     * also works in a later session. The image branch needs all seven required fields stored; the
     * web branch needs a non-empty URL and casts context to Activity. immediately only reaches the
     * web dialog, and when nothing usable is stored no dialog appears and the callback is not
     * called.
     */
    public static void showSettingIaa(final Context context, final CommonLibIAACallback mCallback, boolean immediately) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        // This flag is written by getIaa's setting section, independent of the static isImageIaa
        // used by showIaa.
        boolean isImageIaa = sharedPref.getBoolean(context.getString(R.string.pref_key_IsImageIaa), false);
        if (isImageIaa) {
            String imageUrl = sharedPref.getString(context.getString(R.string.pref_key_imageUrl), null);
            String acceptBtnText = sharedPref.getString(context.getString(R.string.pref_key_acceptBtnText), null);
            String acceptBtnBgColor = sharedPref.getString(context.getString(R.string.pref_key_acceptBtnBgColor), null);
            String acceptBtnTextColor = sharedPref.getString(context.getString(R.string.pref_key_acceptBtnTextColor), null);
            String cancelBtnBgColor = sharedPref.getString(context.getString(R.string.pref_key_cancelBtnBgColor), null);
            String cancelBtnTextColor = sharedPref.getString(context.getString(R.string.pref_key_cancelBtnTextColor), null);
            String marketUrl = sharedPref.getString(context.getString(R.string.pref_key_marketUrl), null);
            String iaaName = sharedPref.getString(context.getString(R.string.pref_key_iaaName), null);
            String appFrom = sharedPref.getString(context.getString(R.string.pref_key_appFrom), null);
            String appTo = sharedPref.getString(context.getString(R.string.pref_key_appTo), null);
            String variantName = sharedPref.getString(context.getString(R.string.pref_key_variantName), null);
            // = Dialog =
            if (imageUrl!=null && acceptBtnText!=null &&
                    acceptBtnTextColor!=null && acceptBtnBgColor!=null &&
                    cancelBtnTextColor!=null && cancelBtnBgColor!=null &&
                    marketUrl!=null) {
                // iaaName, appFrom, appTo and variantName may be null here; they only feed the
                // action log body.
                showCustomIaaDialog(context, imageUrl, acceptBtnText, acceptBtnTextColor, acceptBtnBgColor, cancelBtnTextColor, cancelBtnBgColor, marketUrl, iaaName, appFrom, appTo, variantName, mCallback);
            }
        } else {
            String iaaTitle = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_title), null);
            String iaaUrl = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_url), null);
            // Any non-empty stored URL opens the web dialog; an empty or missing one shows
            // nothing.
            if (iaaUrl != null && iaaUrl.isEmpty() == false) {
                // The cast means a non-Activity context fails here with ClassCastException.
                Activity activity = (Activity) context;

                // Pop up Dialog
                showIaaDialog(activity, iaaUrl, iaaTitle, mCallback, immediately);
            }
        }
    }

    /**
     * Returns the stored setting promotion title, or null when none was stored or getIaa cleared
     * it after a reply without a setting section.
     */
    public static String getSettingIaaTitle(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        String iaaTitle = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_title), null);
        return iaaTitle;
    }

    /**
     * The image branch of getIaa does not write this key, so after an image setting promotion it
     * returns whatever the last web setting promotion stored, or null.
     */
    public static String getSettingIaaUrl(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
        // The same key that getIaa writes and showSettingIaa reads.
        String iaaUrl = sharedPref.getString(context.getString(R.string.pref_key_setting_iaa_url), null);
        return iaaUrl;
    }

    /**
     * Shows the promotion most recently delivered to handleIaa in this process, from static fields
     * rather than preferences. Call it after getIaa or getIaaWithId has reported through onGetIAA;
     * before any reply isImageIaa is false and iaaUrl is null, so nothing is shown.
     */
    public static void showIaa(Context context, CommonLibIAACallback mCallback, boolean immediately) {
        if (isImageIaa) {
            // isImageIaa is only true after handleIaa checked these fields non-blank, so imageUrl
            // is set whenever this branch runs.
            if (imageUrl.trim().isEmpty() == false) {
                showCustomIaaDialog(context, imageUrl, acceptBtnText, acceptBtnTextColor, acceptBtnBgColor, cancelBtnTextColor, cancelBtnBgColor, marketUrl, iaaName, appFrom, appTo, variantName, mCallback);
            }
        } else {
            // trim means a URL of only spaces counts as empty and shows nothing.
            if (iaaUrl != null && iaaUrl.trim().isEmpty() == false) {
                // The web dialog needs an Activity, so a non-Activity context fails at this cast.
                Activity activity = (Activity) context;
                // Pop up Dialog
                showIaaDialog(activity, iaaUrl, iaaTitle, mCallback, immediately);
            }
        }
    }

    /**
     * Parses one promotion object, decides between image and web form, stores its id and, for the
     * promotion type, the run count and time that space later promotions, then reports to the
     * callback. Image promotions report onGetIAA(null, null) and leave the data in static fields
     * for showIaa; web promotions report the URL and title, or nulls when the URL is blank.
     * mCallback must not be null because it is called directly.
     */
    private static void handleIaa(Activity context, JSONObject jsonObject, CommonLibIAACallback mCallback)
    {
        // A missing id becomes -1 in preferences.
        int id = jsonObject.optInt(context.getString(R.string.iaa_id), -1);
        String title = jsonObject.optString(context.getString(R.string.iaa_title));
        // Trimming turns a URL of spaces into an empty string, which takes the error branch below.
        String url = jsonObject.optString(context.getString(R.string.iaa_url)).trim();
        String iaaType = jsonObject.optString(context.getString(R.string.iaa_type));

        // imageUrl, acceptBtnText, acceptBtnTextColor, acceptBtnBgColor, cancelBtnTextColor, cancelBtnBgColor, marketUrl
        imageUrl = jsonObject.optString(context.getString(R.string.iaa_image_url));
        acceptBtnText = jsonObject.optString(context.getString(R.string.iaa_acceptBtnText));
        acceptBtnTextColor = jsonObject.optString(context.getString(R.string.iaa_acceptBtnTextColor));
        acceptBtnBgColor = jsonObject.optString(context.getString(R.string.iaa_acceptBtnBgColor));
        cancelBtnTextColor = jsonObject.optString(context.getString(R.string.iaa_cancelBtnTextColor));
        cancelBtnBgColor = jsonObject.optString(context.getString(R.string.iaa_cancelBtnBgColor));
        marketUrl = jsonObject.optString(context.getString(R.string.iaa_marketUrl));
        iaaName = jsonObject.optString(context.getString(R.string.iaa_name));
        appFrom = jsonObject.optString(context.getString(R.string.iaa_appFrom));
        appTo = jsonObject.optString(context.getString(R.string.iaa_appTo));
        variantName = jsonObject.optString(context.getString(R.string.iaa_variantName));
        // All seven fields must be non-blank; for example a reply lacking cancelBtnBgColor gets an
        // empty string there, fails the test and is treated as a web promotion instead.
        if (imageUrl.trim().isEmpty() == false &&
                acceptBtnText.trim().isEmpty() == false &&
                acceptBtnTextColor.trim().isEmpty() == false &&
                acceptBtnBgColor.trim().isEmpty() == false &&
                cancelBtnTextColor.trim().isEmpty() == false &&
                cancelBtnBgColor.trim().isEmpty() == false &&
                marketUrl.trim().isEmpty() == false) {
            isImageIaa = true;
        } else {
            isImageIaa = false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        long currentDateTime = System.currentTimeMillis();

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(context.getString(R.string.pref_key_IAA_id), id);
        // Only promotions whose type equals the iaa_type_promotion string record spacing data;
        // getAppInfoCollectionQueryUrl sends these back as lastIAARunCount and lastIAATime on the
        // next request.
        if (context.getString(R.string.iaa_type_promotion).equals(iaaType)) {
            // Copies the current run count, which getIaa has already incremented for this run;
            // getIaaWithId does not increment it.
            editor.putInt(context.getString(R.string.pref_key_Last_IAA_Run_Count), sharedPref.getInt(context.getString(R.string.pref_key_Run_Count), 0));
            editor.putLong(context.getString(R.string.pref_key_Last_IAA_Time), currentDateTime);
        }
        // apply writes in the background; the following reads in this process still see the new
        // values.
        editor.apply();

        // An image promotion carries its data in the static fields, so the callback only learns
        // that one arrived and should call showIaa.
        if (isImageIaa) {
            mCallback.onGetIAA(null, null);
        } else {
            // A blank web URL reports nulls and leaves the previous iaaUrl and iaaTitle unchanged,
            // so a later showIaa can still show an older promotion.
            if (url.isEmpty()) {
                Log.e(TAG, "IAA url is empty.");
                mCallback.onGetIAA(null, null);
            } else {
                iaaTitle = title;
                iaaUrl = url;
                // From here on, deferred web dialogs log show, dismiss and failure events.
                isNotGetWithId = true;

                // Upload Get Iaa Event
                {
                    Map<String, Object> eventParams = new HashMap<>();
                    eventParams.put("url", url);
                    // Measured from the last getIaa call, since getIaaWithId does not restamp
                    // fetchIaaTime; the value is a Long, so Flurry drops it while Answers and
                    // Facebook keep it.
                    eventParams.put("fetchIaaTime", (System.currentTimeMillis() - fetchIaaTime));
                    CommonLib.logEvent("CommonLib gotIaa", eventParams);
                }

                // The callback gets the trimmed URL, matching what showIaa will load.
                mCallback.onGetIAA(url, title);
            }
        }
    }

    /**
     * Closes the shared promotion dialog when it is showing and ignores any exception from
     * dismiss, so callers need no checks of their own.
     */
    public static void dismissIaa() {
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception ex) {
                // Do nothing
            }
        }
    }

    /**
     * Reports only on the promotion dialog in alertDialog; rate and update dialogs are separate
     * and not tracked here.
     */
    public static boolean isShowingIaa() {
        if (alertDialog != null && alertDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts an image-promotion action such as loadIAA, showIAA or pressButton to the server
     * through InternetHelper.ActionLog, separate from the analytics events sent by logEvent.
     */
    private static void logCustomIaaAction(final Context context, String action, String iaaName, String appFrom, String appTo, String variantName) {
        JSONObject jsonObject = getActionLogQueryUrl(context, action, iaaName, appFrom, appTo, variantName);

        // Upload the action log.
        new InternetHelper.ActionLog().execute(context, jsonObject);
    }

    /**
     * Multiplies by the display density; for example 50 dp at density 2.0 gives 100 px, and the
     * caller truncates to int where needed.
     */
    public static float convertDpToPixel(float dp, Context context){
        //These is for converting Dp to pixel value
        return dp * getDensity(context);
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160 is the scale factor for the density bucket; for example 320
        // dpi gives 2.0, so 100 px becomes 50 dp, and the 160f keeps the division in floating
        // point.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Returns the logical density, the factor used by convertDpToPixel.
     */
    public static float getDensity(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Builds the image promotion dialog, replacing any open promotion dialog, and shows it only
     * after Picasso has loaded the picture, so a failed load leaves nothing on screen. Tapping the
     * image or OK sends pressButton and hands marketUrl to the callback's URL handler; Cancel only
     * logs and dismisses. context must be an Activity because the click and load callbacks cast
     * it.
     */
    private static void showCustomIaaDialog(final Context context, String imageUrl, String acceptBtnText, String acceptBtnTextColor, String acceptBtnBgColor, String cancelBtnTextColor, String cancelBtnBgColor, final String marketUrl, final String iaaName, final String appFrom, final String appTo, final String variantName, final CommonLibIAACallback mCallback) {
        // Only one promotion dialog is kept in the static field, so the old one is closed before
        // alertDialog is reassigned.
        dismissIaa();

        alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.custom_iaa_dialog);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Not cancelable, so Back and outside taps do not close it; only the buttons or dismissIaa
        // do.
        alertDialog.setCancelable(false);
        // A transparent window background means only the layout's own views are drawn.
        alertDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

        ImageView image = (ImageView) alertDialog.findViewById(R.id.image);
        TextView okButton = (TextView) alertDialog.findViewById(R.id.ok_button);
        TextView cancelButton = (TextView) alertDialog.findViewById(R.id.cancel_button);

        LinearLayout ll = (LinearLayout) alertDialog.findViewById(R.id.ll);
        FrameLayout cancelFl = (FrameLayout) alertDialog.findViewById(R.id.cancel_button_fl);

        // = Upload IAA Action =
        logCustomIaaAction(context, "loadIAA", iaaName, appFrom, appTo, variantName);

        // The screen size decides the dialog width, since the content is laid out to a fixed pixel
        // width.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // 90 percent of the screen width; for example 1080 px gives 972 px, used for both the
        // button row and the image resize.
        int width = size.x * 90 / 100;

        // The button row is that width and 50 dp tall, converted to pixels and truncated.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int) convertDpToPixel(50, context));
        ll.setLayoutParams(params);

        // The dialog is shown once the image has loaded.
        Picasso.with(context).load(imageUrl)
                .transform(new RoundedCornersTransformation((int) convertDpToPixel(6, context), 0, RoundedCornersTransformation.CornerType.TOP))
                .resize(width, 0)
                .into(image, new Callback() {
                            // Picasso resizes the picture to the computed width with height 0,
                            // which keeps its aspect ratio, and rounds only the top corners by 6
                            // dp. On success the dialog is shown only if the activity is not
                            // finishing, and showIAA is posted only when it actually shows.
                            @Override
                            public void onSuccess() {
                                if (((Activity) context).isFinishing() == false) {
                                    alertDialog.show();
                                    // = Upload IAA Action =
                                    logCustomIaaAction(context, "showIAA", iaaName, appFrom, appTo, variantName);
                                }
                            }

                            // A failed load shows nothing and logs nothing further; loadIAA was
                            // already posted when the dialog was built.
                            @Override
                            public void onError() {

                            }
                        }
                );

        // Tapping the image behaves like OK: event, pressButton action, URL routing, then
        // dismissal.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("CommonLib New Style Iaa Image");

                try {
                    // = Upload IAA Action =
                    logCustomIaaAction(context, "pressButton", iaaName, appFrom, appTo, variantName);

                    if (mCallback != null) {
                        mCallback.shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                    } else {
                        // Without a callback a default handler gives the same URL routing.
                        CommonLibIAACallback cb = new CommonLibIAACallback();
                        cb.shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                    }
                } catch (android.content.ActivityNotFoundException anfe) {
                    // do nothing
                }
                // The dialog closes even when no activity could handle the URL, because that
                // exception is caught above.
                dismissIaa();
            }
        });

        okButton.setText(acceptBtnText);
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for other strings, which would stop the dialog from being
        // built.
        okButton.setTextColor(Color.parseColor(acceptBtnTextColor));


        // Make a GradientDrawable object and specify
        // the color as a background
        GradientDrawable shape =  (GradientDrawable) okButton.getBackground();

        // Set the color
        shape.setColor(Color.parseColor(acceptBtnBgColor));

        // Same steps as the image tap, logged under a different analytics event so the two can be
        // told apart.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("CommonLib New Style Iaa OK");

                try {
                    // = Upload IAA Action =
                    logCustomIaaAction(context, "pressButton", iaaName, appFrom, appTo, variantName);

                    if (mCallback != null) {
                        mCallback.shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                    } else {
                        CommonLibIAACallback cb = new CommonLibIAACallback();
                        cb.shouldOverrideUrlLoading((Activity) context, null, marketUrl);
                    }
                } catch (android.content.ActivityNotFoundException anfe) {
                    // do nothing
                }
                dismissIaa();
            }
        });

        // The cancel label keeps its layout text; only its color comes from the promotion.
        cancelButton.setTextColor(Color.parseColor(cancelBtnTextColor));

        // Make a GradientDrawable object and specify
        // the color as a background
        shape = (GradientDrawable) cancelFl.getBackground();

        // Set the color
        shape.setColor(Color.parseColor(cancelBtnBgColor));

        // Cancel posts no server action, so the server sees a load and show without a press.
        cancelFl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("CommonLib New Style Iaa Cancel");

                dismissIaa();
            }
        });

        // Show listener for upload event.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The map stays empty until updateRateAppCountdownOnStart has run once; after that
                // it records whether the activity was between onStart and onStop when the dialog
                // appeared.
                Map<String, Object> eventParams = new HashMap<>();
                if (hasCallOnStart == true) {
                    if (activityIsRunning)
                        eventParams.put("isActivityRunning", "true");
                    else
                        eventParams.put("isActivityRunning", "false");
                }
                CommonLib.logEvent("CommonLib New Style Iaa Show", eventParams);
            }
        });
    }

    /**
     * Builds the full-screen WebView promotion dialog. With immediately true it loads the URL and
     * shows the dialog at once, logging nothing; otherwise it loads first and shows the dialog
     * when the first page finishes, logging show, dismiss and failure events when isNotGetWithId
     * is set. Both paths send link taps to the callback or, without one, to a default
     * CommonLibIAACallback.
     */
    private static void showIaaDialog(final Activity context, final String url, final String iaaTitle, final CommonLibIAACallback mCallback, boolean immediately) {
        // Closes any earlier promotion dialog before alertDialog is replaced below.
        dismissIaa();

        alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.iaa_webview_dialog);
        // The window fills the screen in both directions.
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final FocusableWebView focusableWebView = (FocusableWebView) alertDialog.findViewById(R.id.iaaWebView);
        TextView closeTextView = (TextView) alertDialog.findViewById(R.id.closeIaaDialogTextView);
        TextView headerTextView = (TextView) alertDialog.findViewById(R.id.iaaDialogHeaderTextView);

        // A null title leaves the header empty.
        headerTextView.setText(iaaTitle);

        WebSettings webSettings = focusableWebView.getSettings();
        // JavaScript is on for the promotion page and the cache is bypassed, so each show fetches
        // the page again.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        focusableWebView.setWebChromeClient(new WebChromeClient());

        // Remote debugging of WebView content is enabled only for debuggable builds and only on
        // API 19 or higher, where the static method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Back cancels the dialog; loading the blank page first keeps the promotion page from
        // staying loaded in the view.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                focusableWebView.loadBlankPage();
            }
        });

        // Close loads the blank page and dismisses, which fires the dismiss listener when one was
        // set below.
        closeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusableWebView.loadBlankPage();
                alertDialog.dismiss();
            }
        });

        // In immediate mode any listeners set are empty, so no show or dismiss event is logged for
        // this dialog.
        if (immediately == true) {
            if (isNotGetWithId == true) {
                // Show listener, does nothing for an immediate dialog.
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                    }
                });

                // Dismiss listener, does nothing for an immediate dialog.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            }

            // When the activity is finishing nothing is loaded or shown in immediate mode.
            if (context.isFinishing() == false) {
                focusableWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        if (url.equals(FocusableWebView.BLANK_PAGE_URL)) {
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // With a callback its return value decides whether the WebView loads the
                        // URL; without one, a market link first closes the dialog and the default
                        // handler then opens it.
                        if (mCallback != null) {
                            return mCallback.shouldOverrideUrlLoading(context, view, url);
                        } else {
                            if (url.contains(CommonLibIAACallback.GOOGLE_PLAY_MARKET_URL) == true) {
                                alertDialog.dismiss();
                            }
                            CommonLibIAACallback cb = new CommonLibIAACallback();
                            return cb.shouldOverrideUrlLoading(context, view, url);
                        }
                    }
                });

                // The view gets its dialog before loading, and the client above is already
                // attached, so it sees the first page's events.
                focusableWebView.myDialog = alertDialog;
                focusableWebView.loadUrl(url);
                // Shown right away, before the page has finished loading.
                alertDialog.show();
            }
        } else {
            // Deferred mode only logs show and dismiss events for promotions received through
            // handleIaa.
            if (isNotGetWithId == true) {
                // Upload Show Iaa
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Map<String, Object> eventParams = new HashMap<>();
                        eventParams.put("url", url);
                        // Loading time runs from loadIaaTime, stamped just before loadUrl, to the
                        // moment the dialog appears; for example stamped at 1,000 and shown at
                        // 3,500 gives 2500 ms.
                        eventParams.put("loading time", (System.currentTimeMillis() - loadIaaTime));
                        if (hasCallOnStart == true) {
                            if (activityIsRunning)
                                eventParams.put("isActivityRunning", "true");
                            else
                                eventParams.put("isActivityRunning", "false");
                        }
                        CommonLib.logEvent("CommonLib showIaa", eventParams);
                    }
                });

                // Upload Dismiss Iaa
                // Dismiss listener for upload event.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Map<String, Object> eventParams = new HashMap<>();
                        eventParams.put("url", url);
                        // Logged on every dismissal path, whether Close, Back or dismissIaa.
                        CommonLib.logEvent("CommonLib dismissIaa", eventParams);
                    }
                });
            }

            // The dialog is attached to the view before loading, as in immediate mode.
            focusableWebView.myDialog = alertDialog;

            // Stamped immediately before loadUrl so the show event measures only page loading.
            loadIaaTime = System.currentTimeMillis();

            focusableWebView.loadUrl(url);
            // The dialog is shown after the first page has finished loading.
            focusableWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only the first finished page shows the dialog while the view's isFristTime
                    // flag is set; clearing it keeps later pages, including the blank page loaded
                    // on close, from showing the dialog again.
                    if (context.isFinishing() == false && focusableWebView.isFristTime) {
                        focusableWebView.isFristTime = false;
                        // Any exception from show is ignored, leaving the dialog hidden.
                        try {
                            alertDialog.show();
                        } catch (Exception ex) {
                            // Do nothing
                        }
                    } else {
                        // When the activity is finishing and a promotion was received, each
                        // finished page logs showIaaFailed instead of showing anything.
                        if (context.isFinishing() == true && isNotGetWithId == true) {
                            Map<String, Object> eventParams = new HashMap<>();
                            eventParams.put("url", url);
                            CommonLib.logEvent("CommonLib showIaaFailed", eventParams);
                        }
                    }

                    if (url.equals(FocusableWebView.BLANK_PAGE_URL)) {
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Same routing as in immediate mode: the callback decides when present,
                    // otherwise market links close the dialog before the default handler runs.
                    if (mCallback != null) {
                        return mCallback.shouldOverrideUrlLoading(context, view, url);
                    } else {
                        if (url.contains(CommonLibIAACallback.GOOGLE_PLAY_MARKET_URL) == true) {
                            alertDialog.dismiss();
                        }
                        CommonLibIAACallback cb = new CommonLibIAACallback();
                        return cb.shouldOverrideUrlLoading(context, view, url);
                    }
                }
            });
        }
    }

    // Checks whether the rate app counters are stored.
    private static boolean isDataSetup(Context context) {
        // Both counters must exist; processConfig writes them on every non-null config reply,
        // using -1 when rate prompts are off.
        boolean isDataSetup = false;

        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        if (sharedPref.contains(context.getString(R.string.pref_key_FirstRateAppCounter)) == false) {
            Log.e(TAG, "Rate app counter were not set up, you should call registerRateApp(Context context) first.");
        } else if (sharedPref.contains(context.getString(R.string.pref_key_RetryRateAppNumber)) == false) {
            Log.e(TAG, "Rate app counter were not set up, you should call registerRateApp(Context context) first.");
        } else {
            isDataSetup = true;
        }

        return isDataSetup;
    }

    // Shows the rate dialog when the counter for the current status is reached, then increases the counter.
    private static void updateRateAppCountdown(Activity activity) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        // Status defaults to START and the count of qualifying starts to 0 when nothing is stored.
        int rateAppStatus = sharedPref.getInt(activity.getString(R.string.pref_key_RateAppStatus), RATE_APP_STATUS_START);
        int retryRateAppNumber = sharedPref.getInt(activity.getString(R.string.pref_key_RetryRateAppNumber), 0);
        int rateAppCounter;
        int rateAppYesVersion = sharedPref.getInt(activity.getString(R.string.pref_key_RateAppYesVersion), 0);

        if (rateAppStatus == RATE_APP_STATUS_START) {
            rateAppCounter = sharedPref.getInt(activity.getString(R.string.pref_key_FirstRateAppCounter), -1);
            if (rateAppCounter != -1) {
                // The dialog shows once the number of earlier qualifying starts reaches the
                // counter. For example, with a counter of 6, it shows on the seventh such start,
                // after six were counted. A counter of -1 turns the prompt off.
                if (retryRateAppNumber >= rateAppCounter) {
                    showRateDialog(activity);
                }
            }
        } else if (rateAppStatus == RATE_APP_STATUS_CLICK_NO){
            // After Not now the count was reset to 0, so with a click-no threshold of 6 the dialog
            // returns on the seventh qualifying start after that choice; -1 turns it off.
            rateAppCounter = sharedPref.getInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo), -1);
            if (rateAppCounter != -1) {
                if (retryRateAppNumber >= rateAppCounter) {
                    showRateDialog(activity);
                }
            }
        } else if (rateAppStatus == RATE_APP_STATUS_CLICK_YES) {
            // After OK the dialog can return only when the threshold is reached and the installed
            // versionCode is above the one recorded at OK, so it waits for an app update; -1 turns
            // it off.
            rateAppCounter = sharedPref.getInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes), -1);
            if (rateAppCounter != -1) {
                int currentVersionNumber = 0;
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    // If the lookup fails currentVersionNumber stays 0, which cannot exceed a
                    // stored version of 0 or more, so the dialog stays hidden.
                    currentVersionNumber = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (retryRateAppNumber >= rateAppCounter && currentVersionNumber > rateAppYesVersion) {
                    showRateDialog(activity);
                }
            }
        }

        // The count rises on every qualifying start, shown or not; a click on the dialog later
        // writes 0 with apply, which replaces this committed value.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(activity.getString(R.string.pref_key_RetryRateAppNumber), retryRateAppNumber+1);
        editor.commit();
    }

    /**
     * Call from onStart, paired with updateRateAppCountdownOnStop in onStop. It marks the activity
     * running and, unless rating is finished, counts this start only when LastLeaveTimeSingleton's
     * isDateLater check against THREE_MINUTES (180,000 ms) passes; that singleton lives in memory,
     * so the leave time does not survive the process.
     */
    public static void updateRateAppCountdownOnStart(Activity activity) {
        hasCallOnStart = true;
        activityIsRunning = true;

        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        // Once the rate flow is marked finished, starts are neither counted nor prompted.
        boolean isRateAppFinished = sharedPref.getBoolean(activity.getString(R.string.pref_key_RateFinished), false);
        if (isRateAppFinished) {
            // Do nothing when Rate APP finished.
        } else {
            // Update Rate app count down by time interval.
            LastLeaveTimeSingleton instance = LastLeaveTimeSingleton.getInstance();
            if (instance.isDateLater(new Date(), THREE_MINUTES) == true) {
                Log.d("last time", "is later");
                updateRateAppCountdown(activity);
            }
        }
    }

    /**
     * Variant that keeps the leave time in preferences as formatted text, so the gap is measured
     * across process restarts; it does nothing until isDataSetup finds the counters.
     */
    private static void updateRateAppCountdownOnStartWithPreferences(Activity activity) {
        if (isDataSetup(activity)) {
            SharedPreferences sharedPref = activity.getSharedPreferences(
                    activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

            boolean isRateAppFinished = sharedPref.getBoolean(activity.getString(R.string.pref_key_RateFinished), false);
            if (isRateAppFinished == false) {
                // No stored leave time, as before the first matching onStop, means this start is
                // not counted.
                String lastLeaveTimeString = sharedPref.getString(activity.getString(R.string.pref_key_LastLeaveTime), null);

                if (lastLeaveTimeString != null) {
                    try {
                        Date currentTime = new Date();
                        // The string is parsed with the default-locale date-time format; if
                        // parsing fails the exception is printed and this start is not counted.
                        Date lastLeaveTime = DateFormat.getDateTimeInstance().parse(lastLeaveTimeString);
                        // Strictly more than three minutes counts; for example a leave 200,000 ms
                        // ago counts, exactly 180,000 ms does not.
                        if (currentTime.getTime() - lastLeaveTime.getTime() > THREE_MINUTES) {
                            Log.d(TAG, "Leaving Time: More than " + (THREE_MINUTES / 1000 / 60) + " minutes");

                            updateRateAppCountdown(activity);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Call from onStop: marks the activity not running and, unless rating is finished, records now
     * in LastLeaveTimeSingleton for the next onStart comparison.
     */
    public static void updateRateAppCountdownOnStop(Context context) {
        activityIsRunning = false;
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        boolean isRateAppFinished = sharedPref.getBoolean(context.getString(R.string.pref_key_RateFinished), false);
        if (isRateAppFinished) {
            // Do nothing when Rate APP finished.
        } else {

            // Record leave current time as instance for monitor time interval to decide update rate app count down.
            LastLeaveTimeSingleton instance = LastLeaveTimeSingleton.getInstance();
            instance.updateCurrentTimeAsLeaveTime();
        }
    }

    /**
     * Stores the leave time as default-locale date-time text for
     * updateRateAppCountdownOnStartWithPreferences, which parses it with the same format.
     */
    private static void updateRateAppCountdownOnStopWithPreferences(Context context) {
        if (isDataSetup(context)) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

            boolean isRateAppFinished = sharedPref.getBoolean(context.getString(R.string.pref_key_RateFinished), false);
            if (isRateAppFinished == false) {
                //
                // Produce current date time in string.
                //
                String currentDateTimeString = DateFormat.getDateTimeInstance().format(new Date());

                //
                // Mark current time as leaving time.
                //
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(context.getString(R.string.pref_key_LastLeaveTime), currentDateTimeString);
                // commit writes synchronously, so the time is on disk before the activity may be
                // killed in the background.
                editor.commit();
            }
        }
    }

    /**
     * Shows the rate prompt unless the activity is finishing. OK stores CLICK_YES, resets the
     * count and records the current versionCode, then opens the store; Not now stores CLICK_NO and
     * resets the count. Both write with apply, after updateRateAppCountdown has already committed
     * its increment.
     */
    private static void showRateDialog(final Activity activity) {
        if (activity.isFinishing() == false) {
            final SharedPreferences sharedPref = activity.getSharedPreferences(
                    activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

            // The confirm label is padded with three spaces on each side of the localized OK text.
            SweetAlertDialog pDialog = new SweetAlertDialogExtension(activity, SweetAlertDialog.NORMAL_TYPE)
                    .setContentText(activity.getString(R.string.commonlib_rate_app_text))
                    .setConfirmText("   " + activity.getString(R.string.commonlib_ok) + "   ")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // A failed package lookup records 0, so any later versionCode above 0
                            // passes the CLICK_YES version check.
                            int currentVersionNumber = 0;
                            try {
                                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                currentVersionNumber = pInfo.versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Status, reset count and version are written together, so the next
                            // start compares against the click-yes threshold from zero.
                            editor.putInt(activity.getString(R.string.pref_key_RateAppStatus), RATE_APP_STATUS_CLICK_YES);
                            editor.putInt(activity.getString(R.string.pref_key_RetryRateAppNumber), 0);
                            editor.putInt(activity.getString(R.string.pref_key_RateAppYesVersion), currentVersionNumber);
                            editor.apply();

                            // The store opens before the dialog is dismissed; openMarket's
                            // fallback start is not guarded, so a device with no browser or store
                            // would throw here.
                            openMarket(activity);

                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setCancelText(activity.getString(R.string.commonlib_not_now))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Not now restarts counting toward the click-no threshold.
                            editor.putInt(activity.getString(R.string.pref_key_RateAppStatus), RATE_APP_STATUS_CLICK_NO);
                            editor.putInt(activity.getString(R.string.pref_key_RetryRateAppNumber), 0);
                            editor.apply();

                            sweetAlertDialog.dismiss();
                        }
                    });

            pDialog.show();
        }
    }

    /**
     * Opens this app's own store page.
     */
    public static void openMarket(Context context) {
        openMarket(context, context.getPackageName());
    }

    public static void openMarket(Context context, final String appId) {
        String appPackageName;
        if (appId == null || appId.isEmpty())
            appPackageName = context.getPackageName();
        else
            appPackageName = appId;

        String marketAppUrl = String.format("market://details?id=%s", appPackageName);
        try {
            Intent goToMarketAppUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(marketAppUrl));
            context.startActivity(goToMarketAppUrl);
        } catch (ActivityNotFoundException e) {
            // The fallback uses the https store page with the same package name.
            String defaultMarketHttpsUrl = String.format("https://play.google.com/store/apps/details?id=%s", appPackageName);
            Intent goToMarketHttpUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultMarketHttpsUrl));
            context.startActivity(goToMarketHttpUrl);

        }
    }

    /**
     * Valid means java.net.URL can parse it, which needs a protocol the runtime knows such as
     * http, https or file; a bare host name without a scheme is rejected and logged. Null returns
     * false.
     */
    public static boolean isValidUrl(@NonNull String urlString) {
        boolean isUrlValid = false;
        if (urlString != null) {
            try {
                URL url = new URL(urlString);
                if (url != null) {
                    isUrlValid = true;
                } else {
                    isUrlValid = false;
                }
            } catch (MalformedURLException e) {
                isUrlValid = false;
                Log.d(TAG, "The URL is not valid: " + urlString);
            }
        }
        return isUrlValid;
    }

    /**
     * Requests the server config and, in the reply callback, first checks for updates and then
     * stores or disables the rate thresholds. A null reply only logs an error, so thresholds
     * stored earlier remain. Update and rate handling run independently; an update dialog does not
     * prevent the thresholds from being saved.
     */
    private static void processConfig(final Activity activity, final boolean processUpdate, final boolean processRateApp) {
        InternetHelper.GetConfig.AsyncResponse asyncResponse = new InternetHelper.GetConfig.AsyncResponse() {
            @Override
            public void processConfig(JSONObject updateJsonObject) {

                if (updateJsonObject == null) {
                    Log.e("processConfig", "Returned JSON is null, process error.");
                } else {
                    Log.v("processConfig", "response = " + updateJsonObject.toString());

                    // Starting at Integer.MAX_VALUE means a failed package lookup shows no update
                    // dialog, since no ordinary threshold reaches that value.
                    int currentVersionNumber = Integer.MAX_VALUE;

                    if (processUpdate == true) {
                        int forcedUpdateVersion = 0;
                        int optionalUpdateVersion = 0;
                        String tmpForcedUpdateAppId = null;
                        String tmpOptionalUpdateAppId = null;

                        if (updateJsonObject != null) {
                            // Missing thresholds read as 0, which disables the matching dialog for
                            // any positive versionCode.
                            forcedUpdateVersion = updateJsonObject.optInt(activity.getString(R.string.sys_info_forcedUpdateVersion), 0);
                            optionalUpdateVersion = updateJsonObject.optInt(activity.getString(R.string.sys_info_optionalUpdateVersion), 0);
                            // A missing app id stays null, and openMarket then opens this app's
                            // own page.
                            tmpForcedUpdateAppId = updateJsonObject.optString(activity.getString(R.string.sys_info_forcedUpdateAppId), null);
                            tmpOptionalUpdateAppId = updateJsonObject.optString(activity.getString(R.string.sys_info_optionalUpdateAppId), null);
                        }

                        final String forcedUpdateAppId = tmpForcedUpdateAppId;
                        final String optionalUpdateAppId = tmpOptionalUpdateAppId;

                        try {
                            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            currentVersionNumber = pInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Forced takes precedence over optional; for example versionCode 12 with
                        // forced 12 is forced, with forced 10 and optional 15 it is optional, and
                        // with both below 12 nothing shows.
                        if (currentVersionNumber <= forcedUpdateVersion) {
                            // Forced update: the dialog cannot be dismissed.
                            if (activity.isFinishing() == false) {
                                SweetAlertDialog.OnSweetClickListener onGotoUpdateClickListener =
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                // This listener only opens the store and does not
                                                // dismiss the dialog.
                                                openMarket(activity, forcedUpdateAppId);
                                            }
                                        };

                                SweetAlertDialog pDialog = new SweetAlertDialogExtension(activity, SweetAlertDialog.WARNING_TYPE)
                                        .setContentText(activity.getString(R.string.commonlib_forced_update_text))
                                        .setConfirmText(activity.getString(R.string.commonlib_ok))
                                        .setConfirmClickListener(onGotoUpdateClickListener);

                                // Not cancelable, so Back cannot close the forced update prompt.
                                pDialog.setCancelable(false);
                                pDialog.show();
                            } else {
                                // No dialog can be shown on a finishing activity, so the forced
                                // update is skipped for this launch.
                                Log.e(TAG, "Show upgrade dialog failed, because activity is finished.");
                            }
                        } else if (currentVersionNumber  <= optionalUpdateVersion) {
                            // Show Messages. If click update then go to update, otherwise dismiss.
                            if (activity.isFinishing() == false) {
                                SweetAlertDialog.OnSweetClickListener onGotoUpdateClickListener =
                                        new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                openMarket(activity, optionalUpdateAppId);
                                            }
                                        };

                                // Same confirm handling as the forced case, with an added Not now
                                // button.
                                SweetAlertDialog pDialog = new SweetAlertDialogExtension(activity, SweetAlertDialog.NORMAL_TYPE)
                                        .setContentText(activity.getString(R.string.commonlib_optional_update_text))
                                        .setConfirmText(activity.getString(R.string.commonlib_ok))
                                        .setConfirmClickListener(onGotoUpdateClickListener)
                                        .setCancelText(activity.getString(R.string.commonlib_not_now));

                                pDialog.setCancelable(false);
                                pDialog.show();
                            } else {
                                Log.e(TAG, "Show upgrade dialog failed, because activity is finished.");
                            }
                        }
                    }

                    if (processRateApp == true) {
                        // Missing thresholds become -1, which updateRateAppCountdown treats as no
                        // prompt for that status.
                        int firstRateAppCount = updateJsonObject.optInt(activity.getString(R.string.sys_info_firstRateAppCount), -1);
                        int clickNoRateAppCount = updateJsonObject.optInt(activity.getString(R.string.sys_info_clickNoRateAppCount), -1);
                        int clickYesRateAppCount = updateJsonObject.optInt(activity.getString(R.string.sys_info_clickYesRateAppCount), -1);

                        //
                        // Save Rate App Counter
                        //
                        SharedPreferences sharedPref = activity.getSharedPreferences(
                                activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        editor.putInt(activity.getString(R.string.pref_key_FirstRateAppCounter), firstRateAppCount);
                        editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo), clickNoRateAppCount);
                        editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes), clickYesRateAppCount);
                        // apply writes in the background; all three counters are stored together
                        // so isDataSetup sees them at once.
                        editor.apply();

                    } else {
                        //
                        // Disable Rate App Counter
                        //
                        SharedPreferences sharedPref = activity.getSharedPreferences(
                                activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        // Writing -1 to all three turns the prompt off while still letting
                        // isDataSetup report the data as present.
                        editor.putInt(activity.getString(R.string.pref_key_FirstRateAppCounter), -1);
                        editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickNo), -1);
                        editor.putInt(activity.getString(R.string.pref_key_RetryRateAppCounterClickYes), -1);
                        editor.apply();
                    }
                }
            }
        };

        // The same base body that ProcessRegister extends, sent here without install or UTM
        // fields.
        JSONObject jsonBody = getConfigCollectionQueryUrl(activity);

        new InternetHelper.GetConfig(asyncResponse).execute(activity, jsonBody);
    }

    /**
     * Counts a run, requests promotions and handles three reply sections: the main promotion
     * through handleIaa, the setting promotion saved to preferences for showSettingIaa, and an
     * updated list of app ids to check. fewIAA and extra travel in the request body. mCallback
     * must not be null, since the reply handler calls onGetIAA and onGetSettingIAA directly.
     */
    public static void getIaa(final Activity activity, final boolean fewIAA, final JSONObject extra, final CommonLibIAACallback mCallback) {
        SharedPreferences sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        {
            //
            // Increase run count.
            //
            int originRunCount = sharedPref.getInt(activity.getResources().getString(R.string.pref_key_Run_Count), 0);
            // The run count rises before the request, so the runCount sent below already includes
            // this call.
            sharedPref.edit().putInt(activity.getResources().getString(R.string.pref_key_Run_Count), originRunCount + 1).apply();

            //
            // Check is process Check Install App.
            //
            boolean isProcessInstallApps = sharedPref.getBoolean(activity.getResources().getString(R.string.pref_key_IsProcessInstallApps), false);
            // On the first call only, the bundled need_check_app_ids array is saved as a JSON
            // array string; later replies can replace it.
            if (isProcessInstallApps == false) {
                String[] needCheckAppIds = activity.getResources().getStringArray(R.array.need_check_app_ids);
                JSONArray needCheckAppIdsJSONArray = new JSONArray();
                for (int i = 0; i < needCheckAppIds.length; i++) {
                    needCheckAppIdsJSONArray.put(needCheckAppIds[i]);
                }

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(activity.getResources().getString(R.string.pref_key_IsProcessInstallApps), true);
                editor.putString(activity.getResources().getString(R.string.iaa_app_ids), needCheckAppIdsJSONArray.toString());
                editor.apply();
            }
        }

        InternetHelper.GetIaaInfoTask.AsyncResponse asyncAskUpdateResponse = new InternetHelper.GetIaaInfoTask.AsyncResponse() {
            @Override
            public void processIaaInfo(JSONObject jsonObject) {
                // A null reply reports onGetIAA(null, null) only; onGetSettingIAA is not called
                // and stored setting data stays as it was.
                if (jsonObject == null) {
                    mCallback.onGetIAA(null, null);
                    Log.e("processIaaInfo", "Returned JSON is null, process error.");
                } else {
                    Log.v("processIaaInfo", "response = " + jsonObject.toString());

                    // Process IAA section
                    JSONObject iaaJSONObject = jsonObject.optJSONObject(activity.getString(R.string.iaa_json_name));
                    // A reply without a promotion section skips handleIaa, so onGetIAA is not
                    // called for it.
                    if (iaaJSONObject != null) {
                        // Save iaa history string
                        String iaaHistoryString = iaaJSONObject.optString(activity.getString(R.string.iaa_history_json_name));
                        SharedPreferences sharedPref = activity.getSharedPreferences(
                                activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(activity.getString(R.string.iaa_history_json_name), iaaHistoryString);
                        editor.apply();

                        // Handle get iaa
                        handleIaa(activity, iaaJSONObject, mCallback);
                    }

                    // Process Setting Iaa section
                    JSONObject settingIaaJSONObject = jsonObject.optJSONObject(activity.getString(R.string.setting_iaa_json_name));
                    if (settingIaaJSONObject != null) {
                        // A missing id becomes -1, which hasSettingIaa treats as no setting
                        // promotion even though data is stored.
                        int id = settingIaaJSONObject.optInt(activity.getString(R.string.iaa_id), -1);
                        String title = settingIaaJSONObject.optString(activity.getString(R.string.iaa_title));

                        String imageUrl = settingIaaJSONObject.optString(activity.getString(R.string.iaa_image_url));
                        String acceptBtnText = settingIaaJSONObject.optString(activity.getString(R.string.iaa_acceptBtnText));
                        String acceptBtnTextColor = settingIaaJSONObject.optString(activity.getString(R.string.iaa_acceptBtnTextColor));
                        String acceptBtnBgColor = settingIaaJSONObject.optString(activity.getString(R.string.iaa_acceptBtnBgColor));
                        String cancelBtnTextColor = settingIaaJSONObject.optString(activity.getString(R.string.iaa_cancelBtnTextColor));
                        String cancelBtnBgColor = settingIaaJSONObject.optString(activity.getString(R.string.iaa_cancelBtnBgColor));
                        String marketUrl = settingIaaJSONObject.optString(activity.getString(R.string.iaa_marketUrl));
                        String iaaName = settingIaaJSONObject.optString(activity.getString(R.string.iaa_name));
                        String appFrom = settingIaaJSONObject.optString(activity.getString(R.string.iaa_appFrom));
                        String appTo = settingIaaJSONObject.optString(activity.getString(R.string.iaa_appTo));
                        String variantName = settingIaaJSONObject.optString(activity.getString(R.string.iaa_variantName));
                        // The same seven-field test as handleIaa decides between the image and web
                        // forms.
                        if (imageUrl.trim().isEmpty() == false &&
                                acceptBtnText.trim().isEmpty() == false &&
                                acceptBtnTextColor.trim().isEmpty() == false &&
                                acceptBtnBgColor.trim().isEmpty() == false &&
                                cancelBtnTextColor.trim().isEmpty() == false &&
                                cancelBtnBgColor.trim().isEmpty() == false &&
                                marketUrl.trim().isEmpty() == false) {
                            SharedPreferences sharedPref = activity.getSharedPreferences(
                                    activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPref.edit();
                            // All image fields and the title are stored together, and the callback
                            // receives a null URL with the title.
                            editor.putInt(activity.getString(R.string.pref_key_setting_iaa_id), id)
                                    .putBoolean(activity.getString(R.string.pref_key_IsImageIaa), true)
                                    .putString(activity.getString(R.string.pref_key_imageUrl), imageUrl)
                                    .putString(activity.getString(R.string.pref_key_acceptBtnText), acceptBtnText)
                                    .putString(activity.getString(R.string.pref_key_acceptBtnBgColor), acceptBtnBgColor)
                                    .putString(activity.getString(R.string.pref_key_acceptBtnTextColor), acceptBtnTextColor)
                                    .putString(activity.getString(R.string.pref_key_cancelBtnTextColor), cancelBtnTextColor)
                                    .putString(activity.getString(R.string.pref_key_cancelBtnBgColor), cancelBtnBgColor)
                                    .putString(activity.getString(R.string.pref_key_marketUrl), marketUrl)
                                    .putString(activity.getString(R.string.pref_key_setting_iaa_title), title)
                                    .putString(activity.getString(R.string.pref_key_iaaName), iaaName)
                                    .putString(activity.getString(R.string.pref_key_appFrom), appFrom)
                                    .putString(activity.getString(R.string.pref_key_appTo), appTo)
                                    .putString(activity.getString(R.string.pref_key_variantName), variantName)
                                    .apply();

                            mCallback.onGetSettingIAA(null, title);
                        } else {

                            // The web form stores the trimmed URL, which showSettingIaa checks for
                            // emptiness.
                            String url = settingIaaJSONObject.optString(activity.getString(R.string.iaa_url)).trim();
                            SharedPreferences sharedPref = activity.getSharedPreferences(
                                    activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt(activity.getString(R.string.pref_key_setting_iaa_id), id)
                                    .putBoolean(activity.getString(R.string.pref_key_IsImageIaa), false)
                                    .putString(activity.getString(R.string.pref_key_setting_iaa_url), url)
                                    .putString(activity.getString(R.string.pref_key_setting_iaa_title), title)
                                    .apply();

                            mCallback.onGetSettingIAA(url, title);
                        }

                    } else {
                        // No setting section sets the id to -1, making hasSettingIaa false, and
                        // putString with null removes the stored URL and title.
                        SharedPreferences sharedPref = activity.getSharedPreferences(
                                activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt(activity.getString(R.string.pref_key_setting_iaa_id), -1)
                                .putString(activity.getString(R.string.pref_key_setting_iaa_url), null)
                                .putString(activity.getString(R.string.pref_key_setting_iaa_title), null)
                                .apply();

                        mCallback.onGetSettingIAA(null, null);
                    }

                    // Process Check Install App section
                    SharedPreferences sharedPref = activity.getSharedPreferences(
                            activity.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

                    // The stored list is replaced only when the reply carries this key;
                    // getAppInfoCollectionQueryUrl parses it as a JSON array.
                    String needCheckInstallAppsString = jsonObject.optString(activity.getString(R.string.need_check_install_apps), null);
                    if (needCheckInstallAppsString != null) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(activity.getResources().getString(R.string.iaa_app_ids), needCheckInstallAppsString);
                        editor.apply();
                    }
                }
            }
        };

        // Stamped just before sending, so the gotIaa event measures the request round trip plus
        // parsing.
        fetchIaaTime = System.currentTimeMillis();

        JSONObject jsonBodyDictionary = getAppInfoCollectionQueryUrl(activity, fewIAA, extra);
        new InternetHelper.GetIaaInfoTask(asyncAskUpdateResponse).execute(activity, jsonBodyDictionary);
    }

    /**
     * Fetches one promotion by id and passes it straight to handleIaa, so the result lands in the
     * static fields showIaa reads. It neither counts a run nor touches setting promotions or
     * fetchIaaTime, and mCallback must not be null.
     */
    public static void getIaaWithId(final Activity context, final int id, final CommonLibIAACallback mCallback) {
        InternetHelper.GetIAAWithIdTask.AsyncResponse asyncAskUpdateResponse = new InternetHelper.GetIAAWithIdTask.AsyncResponse() {
            @Override
            public void processIaa(JSONObject jsonObject) {
                if (jsonObject == null) {
                    mCallback.onGetIAA(null, null);
                    Log.e("processIaa", "Returned JSON is null, process error.");
                } else {

                    handleIaa(context, jsonObject, mCallback);
                }
            }
        };

        new InternetHelper.GetIAAWithIdTask(asyncAskUpdateResponse).execute(context, id);
    }

    /**
     * Builds the request body for an IAA action log.
     */
    private static JSONObject getActionLogQueryUrl(Context context, String action, String iaaName, String appFrom, String appTo, String variantName) {
        // The catch swallows any failure, and the fields put before it are still sent.
        Map<String,Object> data = new HashMap<>();
        try {
            // Device unique number
            data.put("uuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            // Get Country
            data.put("country", CommonLib.getCountry(context));

            // Accept action
            data.put("action", action);

            // Iaa Name
            data.put("iaaName", iaaName);

            // App From
            data.put("appFrom", appFrom);

            // App To
            data.put("appTo", appTo);

            // variantName is sent only when non-empty, so the server sees no key rather than an
            // empty value.
            if (variantName != null && variantName.isEmpty() == false) {
                data.put("variantName", variantName);
            }

        }catch(Exception e){}
        Log.d(TAG, data.toString());
        return new JSONObject(data);
    }

    /**
     * Builds the promotion request body: app and device details, stored promotion history, spacing
     * counters, install time, run counts, which listed apps are installed, and the optional extra
     * and settingIaaId.
     */
    @NonNull
    private static JSONObject getAppInfoCollectionQueryUrl(Context context, boolean fewIAA, JSONObject extra) {
        String appId = context.getPackageName();
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // For example language en and country US give en-US; an empty country gives en-.
        String locale = language + "-" + country;
        // If the package lookup fails versionName stays empty and versionCode stays -1, sent as
        // the string -1.
        String versionName = new String();
        int versionCode = -1;
        try{
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.lib_shared_pref_name), Context.MODE_PRIVATE);

        String iaaHistoryString = sharedPref.getString(context.getString(R.string.iaa_history_json_name), "");
        long lastIAATime = sharedPref.getLong(context.getString(R.string.pref_key_Last_IAA_Time), 0);
        int settingIaaId = sharedPref.getInt(context.getString(R.string.pref_key_setting_iaa_id), -1);

        JSONArray installedAppIds = new JSONArray();
        // The [] default keeps the parse below valid when no list has been stored.
        String needCheckAppIds = sharedPref.getString(context.getString(R.string.iaa_app_ids), "[]");
        long installedTime = sharedPref.getLong(context.getString(R.string.pref_key_Installed_Time), -1);

        // Launcher activities stand for installed apps; an id counts as installed when it equals
        // an activity's processName, which by default is its package name.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        JSONArray needCheckAppIdsJSONArray = null;
        try {
            needCheckAppIdsJSONArray = new JSONArray(needCheckAppIds);

            List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(mainIntent, 0);

            // For each listed id the inner loop stops at the first match, so one id adds at most
            // one entry, though an id listed twice is reported twice.
            for (int i = 0; i < needCheckAppIdsJSONArray.length(); i++) {
                // package name.
                for (ResolveInfo resolveInfo : pkgAppsList) {
                    String processName = resolveInfo.activityInfo.processName;
                    if (needCheckAppIdsJSONArray.getString(i).equals(processName)) {
                        installedAppIds.put(processName);
                        break;
                    }
                }
            }
        } catch (Exception ex) {

        }

        int runCount = sharedPref.getInt(context.getString(R.string.pref_key_Run_Count), 0);
        int lastIAARunCount = sharedPref.getInt(context.getString(R.string.pref_key_Last_IAA_Run_Count), 0);

        Map<String,Object> data = new HashMap<>();
        data.put("platform", "android");
        data.put("platformVersion", android.os.Build.VERSION.SDK_INT);
        data.put("appId", appId);
        data.put("country", getCountry(context));
        data.put("language", language);
        data.put("locale", locale);
        data.put("versionName", versionName);
        // versionCode is sent as a string here, unlike platformVersion, which stays a number.
        data.put("versionCode", Integer.toString(versionCode));

        data.put("lastIAATime", lastIAATime);
        data.put("fewIAA", fewIAA);
        data.put("installedApps", installedAppIds);
        data.put("installedTime", installedTime);
        if (needCheckAppIdsJSONArray != null)
            data.put("needCheckInstallAppsSize", needCheckAppIdsJSONArray.length());
        // The history key name comes from the same resource string used to store it in
        // preferences.
        data.put(context.getString(R.string.iaa_history_json_name), iaaHistoryString);
        data.put("uuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("runCount", runCount);
        data.put("lastIAARunCount", lastIAARunCount);
        if (extra != null) {
            // extra is sent as its JSON text rather than as a nested object.
            data.put("extra", extra.toString());
        }
        // settingIaaId is sent only when a setting promotion is stored, so the server knows which
        // one the device already has.
        if (settingIaaId >= 0) {
            data.put("settingIaaId", settingIaaId);
        }
        data.put("commonLibVersion", VersionToPYU);

        Log.d(TAG, data.toString());
        return new JSONObject(data);
    }

    /**
     * Builds the request body with the application information for config and register requests.
     */
    @NonNull
    private static JSONObject getConfigCollectionQueryUrl(Context context) {

        String appId = context.getPackageName();
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        String locale = language + "-" + country;
        String versionName = new String();
        int versionCode = -1;

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Shares its fields with the promotion body except for the promotion-specific ones, and
        // ProcessRegister adds its own fields to this object.
        Map<String,Object> data = new HashMap<>();
        data.put("platform", "android");
        data.put("platformVersion", android.os.Build.VERSION.SDK_INT);
        data.put("appId", appId);
        data.put("uuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("language", language);
        data.put("locale", locale);
        data.put("country", getCountry(context));
        data.put("versionName", versionName);
        data.put("versionCode", Integer.toString(versionCode));
        data.put("commonLibVersion", VersionToPYU);

        Log.d(TAG, data.toString());
        return new JSONObject(data);
    }

    // Log Event
    public static void logEvent(String logString) {
        // Flurry gets the event only during an active session; Answers and Facebook calls are each
        // wrapped so a missing or failing SDK does not stop the others.
        if (FlurryAgent.isSessionActive() == true) {
            FlurryAgent.logEvent(logString);
        }

        try {
            if (Answers.getInstance() != null) {
                Answers.getInstance().logCustom(new CustomEvent(logString));
            }
        } catch (Exception ignored) {
            // Do nothing
        }

        try {
            // mFacebookLogger is null until init succeeds, and the resulting exception is caught
            // here.
            mFacebookLogger.logEvent(logString);
        } catch (Exception ignored) {
            // Do nothing
        }
    }

    /**
     * Log user action.
     * @param logString
     * @param eventParams
     */
    public static void logEvent(String logString, Map<String, Object> eventParams) {
        // Flurry takes only String values, so numbers such as loading time are dropped for it;
        // Answers keeps strings and any Number; the Facebook bundle keeps String, Integer, Long
        // and Double and skips other types. For example url plus a Long loading time sends only
        // url to Flurry but both to the others.
        HashMap<String, String> tmpEventParams = new HashMap<String, String>();
        if (eventParams != null) {
            for (String key : eventParams.keySet()) {
                if (eventParams.get(key) instanceof String) {
                    String value = (String) eventParams.get(key);
                    tmpEventParams.put(key, value);
                }
            }
        }
        // An event outside an active Flurry session is not queued for Flurry; the other two still
        // receive it.
        if (FlurryAgent.isSessionActive() == true) {
            FlurryAgent.logEvent(logString, tmpEventParams);
        }

        try {
            if (Answers.getInstance() != null) {
                CustomEvent customEvent = new CustomEvent(logString);
                if (eventParams != null) {
                    for (String key : eventParams.keySet()) {
                        if (eventParams.get(key) instanceof String) {
                            String value = (String) eventParams.get(key);
                            customEvent.putCustomAttribute(key, value);
                        } else if (eventParams.get(key) instanceof Number) {
                            Number value = (Number) eventParams.get(key);
                            customEvent.putCustomAttribute(key, value);
                        }
                    }
                }
                Answers.getInstance().logCustom(customEvent);
            }
        } catch (Exception ignored) {
            // Do nothing
        }

        try {
            Bundle b = new Bundle();
            if (eventParams != null) {
                for (String key : eventParams.keySet()) {
                    if (eventParams.get(key) instanceof String) {
                        String value = (String) eventParams.get(key);
                        b.putString(key, value);
                    } else if (eventParams.get(key) instanceof Integer) {
                        Integer value = (Integer) eventParams.get(key);
                        b.putInt(key, value);
                    } else if (eventParams.get(key) instanceof Long) {
                        Long value = (Long) eventParams.get(key);
                        b.putLong(key, value);
                    } else if (eventParams.get(key) instanceof Double) {
                        Double value = (Double) eventParams.get(key);
                        b.putDouble(key, value);
                    }
                }
            }
            // A null eventParams still sends the event to Facebook with an empty bundle.
            mFacebookLogger.logEvent(logString, b);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Returns a lower-case two-letter code, trying in order the network country (skipped on CDMA
     * phones), the SIM country, a lookup of the default time zone, and finally the default
     * locale's country, which may be empty. For example a device with no SIM in zone Europe/Paris
     * returns fr.
     */
    public static String getCountry(Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        /*1. try to get the country from network as it is more likely to be the most accurate */
        String country = null;

        // getPhoneType() will use primary sim to determine if device is GSM or CDMA.
        if (mTelephonyManager != null) {
            // On CDMA phones the network country is skipped and the SIM country is tried directly.
            if (mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                country = mTelephonyManager.getNetworkCountryIso();//try to get the country from network
                if (country != null && !country.isEmpty()) {
                    return country.toLowerCase();
                }
            }
            country = mTelephonyManager.getSimCountryIso(); // try to get country from SIM
            if (country != null && !country.isEmpty()) {
                return country.toLowerCase();
            }
        }

        // A zone missing from the map, such as a raw GMT offset ID, falls through to the locale
        // country.
        String timezone = TimeZone.getDefault().getID();
        if (timezone != null) {
            // The map is rebuilt on each call that reaches this step and dropped after one lookup.
            HashMap<String, String> timezoneToCountryHashMap = initTimezoneToCountryHashMap();
            country = timezoneToCountryHashMap.get(timezone);

            if (country != null)
                return country.toLowerCase();
        }

        /*if everything fails get backup country from Locale */
        return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Builds a fresh map from time-zone IDs to upper-case country codes; several zones share one
     * code, for example the Antarctic and Australian groups, and getCountry lower-cases the
     * result.
     */
    static private HashMap<String, String> initTimezoneToCountryHashMap() {
        HashMap<String, String> timezoneToCountryHashMap = new HashMap<String, String>();

        // Entries are grouped by country code in alphabetical order, which only aids reading,
        // since a HashMap keeps no order.
        timezoneToCountryHashMap.put("Europe/Andorra", "AD");
        timezoneToCountryHashMap.put("Asia/Dubai", "AE");
        timezoneToCountryHashMap.put("Asia/Kabul", "AF");
        timezoneToCountryHashMap.put("America/Antigua", "AG");
        timezoneToCountryHashMap.put("America/Anguilla", "AI");
        timezoneToCountryHashMap.put("Europe/Tirane", "AL");
        timezoneToCountryHashMap.put("Asia/Yerevan", "AM");
        timezoneToCountryHashMap.put("Africa/Luanda", "AO");
        timezoneToCountryHashMap.put("Antarctica/McMurdo", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Rothera", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Palmer", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Mawson", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Davis", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Casey", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Vostok", "AQ");
        timezoneToCountryHashMap.put("Antarctica/DumontDUrville", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Syowa", "AQ");
        timezoneToCountryHashMap.put("Antarctica/Troll", "AQ");
        timezoneToCountryHashMap.put("America/Argentina/Buenos_Aires", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Cordoba", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Salta", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Jujuy", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Tucuman", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Catamarca", "AR");
        timezoneToCountryHashMap.put("America/Argentina/La_Rioja", "AR");
        timezoneToCountryHashMap.put("America/Argentina/San_Juan", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Mendoza", "AR");
        timezoneToCountryHashMap.put("America/Argentina/San_Luis", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Rio_Gallegos", "AR");
        timezoneToCountryHashMap.put("America/Argentina/Ushuaia", "AR");
        timezoneToCountryHashMap.put("Pacific/Pago_Pago", "AS");
        timezoneToCountryHashMap.put("Europe/Vienna", "AT");
        timezoneToCountryHashMap.put("Australia/Lord_Howe", "AU");
        timezoneToCountryHashMap.put("Antarctica/Macquarie", "AU");
        timezoneToCountryHashMap.put("Australia/Hobart", "AU");
        timezoneToCountryHashMap.put("Australia/Currie", "AU");
        timezoneToCountryHashMap.put("Australia/Melbourne", "AU");
        timezoneToCountryHashMap.put("Australia/Sydney", "AU");
        timezoneToCountryHashMap.put("Australia/Broken_Hill", "AU");
        timezoneToCountryHashMap.put("Australia/Brisbane", "AU");
        timezoneToCountryHashMap.put("Australia/Lindeman", "AU");
        timezoneToCountryHashMap.put("Australia/Adelaide", "AU");
        timezoneToCountryHashMap.put("Australia/Darwin", "AU");
        timezoneToCountryHashMap.put("Australia/Perth", "AU");
        timezoneToCountryHashMap.put("Australia/Eucla", "AU");
        timezoneToCountryHashMap.put("America/Aruba", "AW");
        timezoneToCountryHashMap.put("Europe/Mariehamn", "AX");
        timezoneToCountryHashMap.put("Asia/Baku", "AZ");
        timezoneToCountryHashMap.put("Europe/Sarajevo", "BA");
        timezoneToCountryHashMap.put("America/Barbados", "BB");
        timezoneToCountryHashMap.put("Asia/Dhaka", "BD");
        timezoneToCountryHashMap.put("Europe/Brussels", "BE");
        timezoneToCountryHashMap.put("Africa/Ouagadougou", "BF");
        timezoneToCountryHashMap.put("Europe/Sofia", "BG");
        timezoneToCountryHashMap.put("Asia/Bahrain", "BH");
        timezoneToCountryHashMap.put("Africa/Bujumbura", "BI");
        timezoneToCountryHashMap.put("Africa/Porto-Novo", "BJ");
        timezoneToCountryHashMap.put("America/St_Barthelemy", "BL");
        timezoneToCountryHashMap.put("Atlantic/Bermuda", "BM");
        timezoneToCountryHashMap.put("Asia/Brunei", "BN");
        timezoneToCountryHashMap.put("America/La_Paz", "BO");
        timezoneToCountryHashMap.put("America/Kralendijk", "BQ");
        timezoneToCountryHashMap.put("America/Noronha", "BR");
        timezoneToCountryHashMap.put("America/Belem", "BR");
        timezoneToCountryHashMap.put("America/Fortaleza", "BR");
        timezoneToCountryHashMap.put("America/Recife", "BR");
        timezoneToCountryHashMap.put("America/Araguaina", "BR");
        timezoneToCountryHashMap.put("America/Maceio", "BR");
        timezoneToCountryHashMap.put("America/Bahia", "BR");
        timezoneToCountryHashMap.put("America/Sao_Paulo", "BR");
        timezoneToCountryHashMap.put("America/Campo_Grande", "BR");
        timezoneToCountryHashMap.put("America/Cuiaba", "BR");
        timezoneToCountryHashMap.put("America/Santarem", "BR");
        timezoneToCountryHashMap.put("America/Porto_Velho", "BR");
        timezoneToCountryHashMap.put("America/Boa_Vista", "BR");
        timezoneToCountryHashMap.put("America/Manaus", "BR");
        timezoneToCountryHashMap.put("America/Eirunepe", "BR");
        timezoneToCountryHashMap.put("America/Rio_Branco", "BR");
        timezoneToCountryHashMap.put("America/Nassau", "BS");
        timezoneToCountryHashMap.put("Asia/Thimphu", "BT");
        timezoneToCountryHashMap.put("Africa/Gaborone", "BW");
        timezoneToCountryHashMap.put("Europe/Minsk", "BY");
        timezoneToCountryHashMap.put("America/Belize", "BZ");
        timezoneToCountryHashMap.put("America/St_Johns", "CA");
        timezoneToCountryHashMap.put("America/Halifax", "CA");
        timezoneToCountryHashMap.put("America/Glace_Bay", "CA");
        timezoneToCountryHashMap.put("America/Moncton", "CA");
        timezoneToCountryHashMap.put("America/Goose_Bay", "CA");
        timezoneToCountryHashMap.put("America/Blanc-Sablon", "CA");
        timezoneToCountryHashMap.put("America/Toronto", "CA");
        timezoneToCountryHashMap.put("America/Nipigon", "CA");
        timezoneToCountryHashMap.put("America/Thunder_Bay", "CA");
        timezoneToCountryHashMap.put("America/Iqaluit", "CA");
        timezoneToCountryHashMap.put("America/Pangnirtung", "CA");
        timezoneToCountryHashMap.put("America/Resolute", "CA");
        timezoneToCountryHashMap.put("America/Atikokan", "CA");
        timezoneToCountryHashMap.put("America/Rankin_Inlet", "CA");
        timezoneToCountryHashMap.put("America/Winnipeg", "CA");
        timezoneToCountryHashMap.put("America/Rainy_River", "CA");
        timezoneToCountryHashMap.put("America/Regina", "CA");
        timezoneToCountryHashMap.put("America/Swift_Current", "CA");
        timezoneToCountryHashMap.put("America/Edmonton", "CA");
        timezoneToCountryHashMap.put("America/Cambridge_Bay", "CA");
        timezoneToCountryHashMap.put("America/Yellowknife", "CA");
        timezoneToCountryHashMap.put("America/Inuvik", "CA");
        timezoneToCountryHashMap.put("America/Creston", "CA");
        timezoneToCountryHashMap.put("America/Dawson_Creek", "CA");
        timezoneToCountryHashMap.put("America/Vancouver", "CA");
        timezoneToCountryHashMap.put("America/Whitehorse", "CA");
        timezoneToCountryHashMap.put("America/Dawson", "CA");
        timezoneToCountryHashMap.put("Indian/Cocos", "CC");
        timezoneToCountryHashMap.put("Africa/Kinshasa", "CD");
        timezoneToCountryHashMap.put("Africa/Lubumbashi", "CD");
        timezoneToCountryHashMap.put("Africa/Bangui", "CF");
        timezoneToCountryHashMap.put("Africa/Brazzaville", "CG");
        timezoneToCountryHashMap.put("Europe/Zurich", "CH");
        timezoneToCountryHashMap.put("Africa/Abidjan", "CI");
        timezoneToCountryHashMap.put("Pacific/Rarotonga", "CK");
        timezoneToCountryHashMap.put("America/Santiago", "CL");
        timezoneToCountryHashMap.put("Pacific/Easter", "CL");
        timezoneToCountryHashMap.put("Africa/Douala", "CM");
        timezoneToCountryHashMap.put("Asia/Shanghai", "CN");
        timezoneToCountryHashMap.put("Asia/Harbin", "CN");
        timezoneToCountryHashMap.put("Asia/Chongqing", "CN");
        timezoneToCountryHashMap.put("Asia/Urumqi", "CN");
        timezoneToCountryHashMap.put("Asia/Kashgar", "CN");
        timezoneToCountryHashMap.put("America/Bogota", "CO");
        timezoneToCountryHashMap.put("America/Costa_Rica", "CR");
        timezoneToCountryHashMap.put("America/Havana", "CU");
        timezoneToCountryHashMap.put("Atlantic/Cape_Verde", "CV");
        timezoneToCountryHashMap.put("America/Curacao", "CW");
        timezoneToCountryHashMap.put("Indian/Christmas", "CX");
        timezoneToCountryHashMap.put("Asia/Nicosia", "CY");
        timezoneToCountryHashMap.put("Europe/Prague", "CZ");
        timezoneToCountryHashMap.put("Europe/Berlin", "DE");
        timezoneToCountryHashMap.put("Europe/Busingen", "DE");
        timezoneToCountryHashMap.put("Africa/Djibouti", "DJ");
        timezoneToCountryHashMap.put("Europe/Copenhagen", "DK");
        timezoneToCountryHashMap.put("America/Dominica", "DM");
        timezoneToCountryHashMap.put("America/Santo_Domingo", "DO");
        timezoneToCountryHashMap.put("Africa/Algiers", "DZ");
        timezoneToCountryHashMap.put("America/Guayaquil", "EC");
        timezoneToCountryHashMap.put("Pacific/Galapagos", "EC");
        timezoneToCountryHashMap.put("Europe/Tallinn", "EE");
        timezoneToCountryHashMap.put("Africa/Cairo", "EG");
        timezoneToCountryHashMap.put("Africa/El_Aaiun", "EH");
        timezoneToCountryHashMap.put("Africa/Asmara", "ER");
        timezoneToCountryHashMap.put("Europe/Madrid", "ES");
        timezoneToCountryHashMap.put("Africa/Ceuta", "ES");
        timezoneToCountryHashMap.put("Atlantic/Canary", "ES");
        timezoneToCountryHashMap.put("Africa/Addis_Ababa", "ET");
        timezoneToCountryHashMap.put("Europe/Helsinki", "FI");
        timezoneToCountryHashMap.put("Pacific/Fiji", "FJ");
        timezoneToCountryHashMap.put("Atlantic/Stanley", "FK");
        timezoneToCountryHashMap.put("Pacific/Chuuk", "FM");
        timezoneToCountryHashMap.put("Pacific/Pohnpei", "FM");
        timezoneToCountryHashMap.put("Pacific/Kosrae", "FM");
        timezoneToCountryHashMap.put("Atlantic/Faroe", "FO");
        timezoneToCountryHashMap.put("Europe/Paris", "FR");
        timezoneToCountryHashMap.put("Africa/Libreville", "GA");
        timezoneToCountryHashMap.put("Europe/London", "GB");
        timezoneToCountryHashMap.put("America/Grenada", "GD");
        timezoneToCountryHashMap.put("Asia/Tbilisi", "GE");
        timezoneToCountryHashMap.put("America/Cayenne", "GF");
        timezoneToCountryHashMap.put("Europe/Guernsey", "GG");
        timezoneToCountryHashMap.put("Africa/Accra", "GH");
        timezoneToCountryHashMap.put("Europe/Gibraltar", "GI");
        timezoneToCountryHashMap.put("America/Godthab", "GL");
        timezoneToCountryHashMap.put("America/Danmarkshavn", "GL");
        timezoneToCountryHashMap.put("America/Scoresbysund", "GL");
        timezoneToCountryHashMap.put("America/Thule", "GL");
        timezoneToCountryHashMap.put("Africa/Banjul", "GM");
        timezoneToCountryHashMap.put("Africa/Conakry", "GN");
        timezoneToCountryHashMap.put("America/Guadeloupe", "GP");
        timezoneToCountryHashMap.put("Africa/Malabo", "GQ");
        timezoneToCountryHashMap.put("Europe/Athens", "GR");
        timezoneToCountryHashMap.put("Atlantic/South_Georgia", "GS");
        timezoneToCountryHashMap.put("America/Guatemala", "GT");
        timezoneToCountryHashMap.put("Pacific/Guam", "GU");
        timezoneToCountryHashMap.put("Africa/Bissau", "GW");
        timezoneToCountryHashMap.put("America/Guyana", "GY");
        timezoneToCountryHashMap.put("Asia/Hong_Kong", "HK");
        timezoneToCountryHashMap.put("America/Tegucigalpa", "HN");
        timezoneToCountryHashMap.put("Europe/Zagreb", "HR");
        timezoneToCountryHashMap.put("America/Port-au-Prince", "HT");
        timezoneToCountryHashMap.put("Europe/Budapest", "HU");
        timezoneToCountryHashMap.put("Asia/Jakarta", "ID");
        timezoneToCountryHashMap.put("Asia/Pontianak", "ID");
        timezoneToCountryHashMap.put("Asia/Makassar", "ID");
        timezoneToCountryHashMap.put("Asia/Jayapura", "ID");
        timezoneToCountryHashMap.put("Europe/Dublin", "IE");
        timezoneToCountryHashMap.put("Asia/Jerusalem", "IL");
        timezoneToCountryHashMap.put("Europe/Isle_of_Man", "IM");
        timezoneToCountryHashMap.put("Asia/Kolkata", "IN");
        timezoneToCountryHashMap.put("Indian/Chagos", "IO");
        timezoneToCountryHashMap.put("Asia/Baghdad", "IQ");
        timezoneToCountryHashMap.put("Asia/Tehran", "IR");
        timezoneToCountryHashMap.put("Atlantic/Reykjavik", "IS");
        timezoneToCountryHashMap.put("Europe/Rome", "IT");
        timezoneToCountryHashMap.put("Europe/Jersey", "JE");
        timezoneToCountryHashMap.put("America/Jamaica", "JM");
        timezoneToCountryHashMap.put("Asia/Amman", "JO");
        timezoneToCountryHashMap.put("Asia/Tokyo", "JP");
        timezoneToCountryHashMap.put("Africa/Nairobi", "KE");
        timezoneToCountryHashMap.put("Asia/Bishkek", "KG");
        timezoneToCountryHashMap.put("Asia/Phnom_Penh", "KH");
        timezoneToCountryHashMap.put("Pacific/Tarawa", "KI");
        timezoneToCountryHashMap.put("Pacific/Enderbury", "KI");
        timezoneToCountryHashMap.put("Pacific/Kiritimati", "KI");
        timezoneToCountryHashMap.put("Indian/Comoro", "KM");
        timezoneToCountryHashMap.put("America/St_Kitts", "KN");
        timezoneToCountryHashMap.put("Asia/Pyongyang", "KP");
        timezoneToCountryHashMap.put("Asia/Seoul", "KR");
        timezoneToCountryHashMap.put("Asia/Kuwait", "KW");
        timezoneToCountryHashMap.put("America/Cayman", "KY");
        timezoneToCountryHashMap.put("Asia/Almaty", "KZ");
        timezoneToCountryHashMap.put("Asia/Qyzylorda", "KZ");
        timezoneToCountryHashMap.put("Asia/Aqtobe", "KZ");
        timezoneToCountryHashMap.put("Asia/Aqtau", "KZ");
        timezoneToCountryHashMap.put("Asia/Oral", "KZ");
        timezoneToCountryHashMap.put("Asia/Vientiane", "LA");
        timezoneToCountryHashMap.put("Asia/Beirut", "LB");
        timezoneToCountryHashMap.put("America/St_Lucia", "LC");
        timezoneToCountryHashMap.put("Europe/Vaduz", "LI");
        timezoneToCountryHashMap.put("Asia/Colombo", "LK");
        timezoneToCountryHashMap.put("Africa/Monrovia", "LR");
        timezoneToCountryHashMap.put("Africa/Maseru", "LS");
        timezoneToCountryHashMap.put("Europe/Vilnius", "LT");
        timezoneToCountryHashMap.put("Europe/Luxembourg", "LU");
        timezoneToCountryHashMap.put("Europe/Riga", "LV");
        timezoneToCountryHashMap.put("Africa/Tripoli", "LY");
        timezoneToCountryHashMap.put("Africa/Casablanca", "MA");
        timezoneToCountryHashMap.put("Europe/Monaco", "MC");
        timezoneToCountryHashMap.put("Europe/Chisinau", "MD");
        timezoneToCountryHashMap.put("Europe/Podgorica", "ME");
        timezoneToCountryHashMap.put("America/Marigot", "MF");
        timezoneToCountryHashMap.put("Indian/Antananarivo", "MG");
        timezoneToCountryHashMap.put("Pacific/Majuro", "MH");
        timezoneToCountryHashMap.put("Pacific/Kwajalein", "MH");
        timezoneToCountryHashMap.put("Europe/Skopje", "MK");
        timezoneToCountryHashMap.put("Africa/Bamako", "ML");
        timezoneToCountryHashMap.put("Asia/Rangoon", "MM");
        timezoneToCountryHashMap.put("Asia/Ulaanbaatar", "MN");
        timezoneToCountryHashMap.put("Asia/Hovd", "MN");
        timezoneToCountryHashMap.put("Asia/Choibalsan", "MN");
        timezoneToCountryHashMap.put("Asia/Macau", "MO");
        timezoneToCountryHashMap.put("Pacific/Saipan", "MP");
        timezoneToCountryHashMap.put("America/Martinique", "MQ");
        timezoneToCountryHashMap.put("Africa/Nouakchott", "MR");
        timezoneToCountryHashMap.put("America/Montserrat", "MS");
        timezoneToCountryHashMap.put("Europe/Malta", "MT");
        timezoneToCountryHashMap.put("Indian/Mauritius", "MU");
        timezoneToCountryHashMap.put("Indian/Maldives", "MV");
        timezoneToCountryHashMap.put("Africa/Blantyre", "MW");
        timezoneToCountryHashMap.put("America/Mexico_City", "MX");
        timezoneToCountryHashMap.put("America/Cancun", "MX");
        timezoneToCountryHashMap.put("America/Merida", "MX");
        timezoneToCountryHashMap.put("America/Monterrey", "MX");
        timezoneToCountryHashMap.put("America/Matamoros", "MX");
        timezoneToCountryHashMap.put("America/Mazatlan", "MX");
        timezoneToCountryHashMap.put("America/Chihuahua", "MX");
        timezoneToCountryHashMap.put("America/Ojinaga", "MX");
        timezoneToCountryHashMap.put("America/Hermosillo", "MX");
        timezoneToCountryHashMap.put("America/Tijuana", "MX");
        timezoneToCountryHashMap.put("America/Santa_Isabel", "MX");
        timezoneToCountryHashMap.put("America/Bahia_Banderas", "MX");
        timezoneToCountryHashMap.put("Asia/Kuala_Lumpur", "MY");
        timezoneToCountryHashMap.put("Asia/Kuching", "MY");
        timezoneToCountryHashMap.put("Africa/Maputo", "MZ");
        timezoneToCountryHashMap.put("Africa/Windhoek", "NA");
        timezoneToCountryHashMap.put("Pacific/Noumea", "NC");
        timezoneToCountryHashMap.put("Africa/Niamey", "NE");
        timezoneToCountryHashMap.put("Pacific/Norfolk", "NF");
        timezoneToCountryHashMap.put("Africa/Lagos", "NG");
        timezoneToCountryHashMap.put("America/Managua", "NI");
        timezoneToCountryHashMap.put("Europe/Amsterdam", "NL");
        timezoneToCountryHashMap.put("Europe/Oslo", "NO");
        timezoneToCountryHashMap.put("Asia/Kathmandu", "NP");
        timezoneToCountryHashMap.put("Pacific/Nauru", "NR");
        timezoneToCountryHashMap.put("Pacific/Niue", "NU");
        timezoneToCountryHashMap.put("Pacific/Auckland", "NZ");
        timezoneToCountryHashMap.put("Pacific/Chatham", "NZ");
        timezoneToCountryHashMap.put("Asia/Muscat", "OM");
        timezoneToCountryHashMap.put("America/Panama", "PA");
        timezoneToCountryHashMap.put("America/Lima", "PE");
        timezoneToCountryHashMap.put("Pacific/Tahiti", "PF");
        timezoneToCountryHashMap.put("Pacific/Marquesas", "PF");
        timezoneToCountryHashMap.put("Pacific/Gambier", "PF");
        timezoneToCountryHashMap.put("Pacific/Port_Moresby", "PG");
        timezoneToCountryHashMap.put("Asia/Manila", "PH");
        timezoneToCountryHashMap.put("Asia/Karachi", "PK");
        timezoneToCountryHashMap.put("Europe/Warsaw", "PL");
        timezoneToCountryHashMap.put("America/Miquelon", "PM");
        timezoneToCountryHashMap.put("Pacific/Pitcairn", "PN");
        timezoneToCountryHashMap.put("America/Puerto_Rico", "PR");
        timezoneToCountryHashMap.put("Asia/Gaza", "PS");
        timezoneToCountryHashMap.put("Asia/Hebron", "PS");
        timezoneToCountryHashMap.put("Europe/Lisbon", "PT");
        timezoneToCountryHashMap.put("Atlantic/Madeira", "PT");
        timezoneToCountryHashMap.put("Atlantic/Azores", "PT");
        timezoneToCountryHashMap.put("Pacific/Palau", "PW");
        timezoneToCountryHashMap.put("America/Asuncion", "PY");
        timezoneToCountryHashMap.put("Asia/Qatar", "QA");
        timezoneToCountryHashMap.put("Indian/Reunion", "RE");
        timezoneToCountryHashMap.put("Europe/Bucharest", "RO");
        timezoneToCountryHashMap.put("Europe/Belgrade", "RS");
        timezoneToCountryHashMap.put("Europe/Kaliningrad", "RU");
        timezoneToCountryHashMap.put("Europe/Moscow", "RU");
        timezoneToCountryHashMap.put("Europe/Volgograd", "RU");
        timezoneToCountryHashMap.put("Europe/Samara", "RU");
        timezoneToCountryHashMap.put("Europe/Simferopol", "RU");
        timezoneToCountryHashMap.put("Asia/Yekaterinburg", "RU");
        timezoneToCountryHashMap.put("Asia/Omsk", "RU");
        timezoneToCountryHashMap.put("Asia/Novosibirsk", "RU");
        timezoneToCountryHashMap.put("Asia/Novokuznetsk", "RU");
        timezoneToCountryHashMap.put("Asia/Krasnoyarsk", "RU");
        timezoneToCountryHashMap.put("Asia/Irkutsk", "RU");
        timezoneToCountryHashMap.put("Asia/Yakutsk", "RU");
        timezoneToCountryHashMap.put("Asia/Khandyga", "RU");
        timezoneToCountryHashMap.put("Asia/Vladivostok", "RU");
        timezoneToCountryHashMap.put("Asia/Sakhalin", "RU");
        timezoneToCountryHashMap.put("Asia/Ust-Nera", "RU");
        timezoneToCountryHashMap.put("Asia/Magadan", "RU");
        timezoneToCountryHashMap.put("Asia/Kamchatka", "RU");
        timezoneToCountryHashMap.put("Asia/Anadyr", "RU");
        timezoneToCountryHashMap.put("Africa/Kigali", "RW");
        timezoneToCountryHashMap.put("Asia/Riyadh", "SA");
        timezoneToCountryHashMap.put("Pacific/Guadalcanal", "SB");
        timezoneToCountryHashMap.put("Indian/Mahe", "SC");
        timezoneToCountryHashMap.put("Africa/Khartoum", "SD");
        timezoneToCountryHashMap.put("Europe/Stockholm", "SE");
        timezoneToCountryHashMap.put("Asia/Singapore", "SG");
        timezoneToCountryHashMap.put("Atlantic/St_Helena", "SH");
        timezoneToCountryHashMap.put("Europe/Ljubljana", "SI");
        timezoneToCountryHashMap.put("Arctic/Longyearbyen", "SJ");
        timezoneToCountryHashMap.put("Europe/Bratislava", "SK");
        timezoneToCountryHashMap.put("Africa/Freetown", "SL");
        timezoneToCountryHashMap.put("Europe/San_Marino", "SM");
        timezoneToCountryHashMap.put("Africa/Dakar", "SN");
        timezoneToCountryHashMap.put("Africa/Mogadishu", "SO");
        timezoneToCountryHashMap.put("America/Paramaribo", "SR");
        timezoneToCountryHashMap.put("Africa/Juba", "SS");
        timezoneToCountryHashMap.put("Africa/Sao_Tome", "ST");
        timezoneToCountryHashMap.put("America/El_Salvador", "SV");
        timezoneToCountryHashMap.put("America/Lower_Princes", "SX");
        timezoneToCountryHashMap.put("Asia/Damascus", "SY");
        timezoneToCountryHashMap.put("Africa/Mbabane", "SZ");
        timezoneToCountryHashMap.put("America/Grand_Turk", "TC");
        timezoneToCountryHashMap.put("Africa/Ndjamena", "TD");
        timezoneToCountryHashMap.put("Indian/Kerguelen", "TF");
        timezoneToCountryHashMap.put("Africa/Lome", "TG");
        timezoneToCountryHashMap.put("Asia/Bangkok", "TH");
        timezoneToCountryHashMap.put("Asia/Dushanbe", "TJ");
        timezoneToCountryHashMap.put("Pacific/Fakaofo", "TK");
        timezoneToCountryHashMap.put("Asia/Dili", "TL");
        timezoneToCountryHashMap.put("Asia/Ashgabat", "TM");
        timezoneToCountryHashMap.put("Africa/Tunis", "TN");
        timezoneToCountryHashMap.put("Pacific/Tongatapu", "TO");
        timezoneToCountryHashMap.put("Europe/Istanbul", "TR");
        timezoneToCountryHashMap.put("America/Port_of_Spain", "TT");
        timezoneToCountryHashMap.put("Pacific/Funafuti", "TV");
        timezoneToCountryHashMap.put("Asia/Taipei", "TW");
        timezoneToCountryHashMap.put("Africa/Dar_es_Salaam", "TZ");
        timezoneToCountryHashMap.put("Europe/Kiev", "UA");
        timezoneToCountryHashMap.put("Europe/Uzhgorod", "UA");
        timezoneToCountryHashMap.put("Europe/Zaporozhye", "UA");
        timezoneToCountryHashMap.put("Africa/Kampala", "UG");
        timezoneToCountryHashMap.put("Pacific/Johnston", "UM");
        timezoneToCountryHashMap.put("Pacific/Midway", "UM");
        timezoneToCountryHashMap.put("Pacific/Wake", "UM");
        // The United States entries span many zone IDs, each mapping to the same code.
        timezoneToCountryHashMap.put("America/New_York", "US");
        timezoneToCountryHashMap.put("America/Detroit", "US");
        timezoneToCountryHashMap.put("America/Kentucky/Louisville", "US");
        timezoneToCountryHashMap.put("America/Kentucky/Monticello", "US");
        timezoneToCountryHashMap.put("America/Indiana/Indianapolis", "US");
        timezoneToCountryHashMap.put("America/Indiana/Vincennes", "US");
        timezoneToCountryHashMap.put("America/Indiana/Winamac", "US");
        timezoneToCountryHashMap.put("America/Indiana/Marengo", "US");
        timezoneToCountryHashMap.put("America/Indiana/Petersburg", "US");
        timezoneToCountryHashMap.put("America/Indiana/Vevay", "US");
        timezoneToCountryHashMap.put("America/Chicago", "US");
        timezoneToCountryHashMap.put("America/Indiana/Tell_City", "US");
        timezoneToCountryHashMap.put("America/Indiana/Knox", "US");
        timezoneToCountryHashMap.put("America/Menominee", "US");
        timezoneToCountryHashMap.put("America/North_Dakota/Center", "US");
        timezoneToCountryHashMap.put("America/North_Dakota/New_Salem", "US");
        timezoneToCountryHashMap.put("America/North_Dakota/Beulah", "US");
        timezoneToCountryHashMap.put("America/Denver", "US");
        timezoneToCountryHashMap.put("America/Boise", "US");
        timezoneToCountryHashMap.put("America/Phoenix", "US");
        timezoneToCountryHashMap.put("America/Los_Angeles", "US");
        timezoneToCountryHashMap.put("America/Anchorage", "US");
        timezoneToCountryHashMap.put("America/Juneau", "US");
        timezoneToCountryHashMap.put("America/Sitka", "US");
        timezoneToCountryHashMap.put("America/Yakutat", "US");
        timezoneToCountryHashMap.put("America/Nome", "US");
        timezoneToCountryHashMap.put("America/Adak", "US");
        timezoneToCountryHashMap.put("America/Metlakatla", "US");
        timezoneToCountryHashMap.put("Pacific/Honolulu", "US");
        timezoneToCountryHashMap.put("America/Montevideo", "UY");
        timezoneToCountryHashMap.put("Asia/Samarkand", "UZ");
        timezoneToCountryHashMap.put("Asia/Tashkent", "UZ");
        timezoneToCountryHashMap.put("Europe/Vatican", "VA");
        timezoneToCountryHashMap.put("America/St_Vincent", "VC");
        timezoneToCountryHashMap.put("America/Caracas", "VE");
        timezoneToCountryHashMap.put("America/Tortola", "VG");
        timezoneToCountryHashMap.put("America/St_Thomas", "VI");
        timezoneToCountryHashMap.put("Asia/Ho_Chi_Minh", "VN");
        timezoneToCountryHashMap.put("Pacific/Efate", "VU");
        timezoneToCountryHashMap.put("Pacific/Wallis", "WF");
        timezoneToCountryHashMap.put("Pacific/Apia", "WS");
        timezoneToCountryHashMap.put("Asia/Aden", "YE");
        timezoneToCountryHashMap.put("Indian/Mayotte", "YT");
        timezoneToCountryHashMap.put("Africa/Johannesburg", "ZA");
        timezoneToCountryHashMap.put("Africa/Lusaka", "ZM");
        timezoneToCountryHashMap.put("Africa/Harare", "ZW");

        // A new map is returned each time, so callers may modify it without affecting other calls.
        return timezoneToCountryHashMap;
    }

    // region Class: CommonLibIAACallback
    public static class CommonLibIAACallback extends WebViewClient {
        // when get iaa url success.
        public void onGetIAA(String url, String title) {
        }

        /**
         * onGetIAA is called by handleIaa with the URL and title of a web promotion, or nulls for
         * an image promotion or a failed fetch; onGetSettingIAA is called by getIaa with (null,
         * title) for an image setting promotion, (url, title) for a web one, and (null, null) when
         * none. Both defaults do nothing.
         */
        public void onGetSettingIAA(String url, String title) {
        }

        /**
         * Substrings matched against navigated URLs; GOOGLE_PLAY_WEB_URL leaves out the scheme so
         * both http and https store links match.
         */
        public static final String GOOGLE_PLAY_MARKET_URL = "market://";
        public static final String GOOGLE_PLAY_WEB_URL = "://play.google.com/store/apps/details?id=";
        public static final String GOOGLE_PLAY_WEB_FULL_URL = "http://play.google.com/store/apps/details?id=";
        public static final String FACEBOOK_WEB_URL_PREFIX = "fb://";

        /**
         * Routes a URL by substring in this order: fb links open by intent; Play web links are
         * rewritten to market details so the store app opens, falling back to the original link;
         * market links open directly, falling back to the http store page; mailto opens a send
         * intent; anything else goes to WebViewClient's default. It returns true when handled
         * here, so the WebView does not load the URL.
         */
        public boolean shouldOverrideUrlLoading(Activity context, WebView view, String url) {
            if (url.contains(FACEBOOK_WEB_URL_PREFIX) == true) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            } else if (url.contains(GOOGLE_PLAY_WEB_URL) == true) {
                try {
                    // Parse the url.
                    String packageName = url.split("id=")[1];

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(GOOGLE_PLAY_MARKET_URL + "details?id=" + packageName));
                    context.startActivity(intent);
                } catch (Exception ex) {
                    // Any failure, including no activity for the market URI, retries with the
                    // original web link, which is not itself guarded.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                }
            } else if (url.contains(GOOGLE_PLAY_MARKET_URL) == true) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } catch (Exception ex) {
                    // Parse the url.
                    String packageName = url.split("id=")[1];

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(GOOGLE_PLAY_WEB_FULL_URL + packageName));
                    context.startActivity(intent);
                }
            } else if (url.startsWith("mailto:")) {
                // Only the recipient is copied into the send intent; any subject or body in the
                // mailto link is not.
                MailTo mt = MailTo.parse(url);

                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{mt.getTo()});
                // The message/rfc822 type asks for apps that handle email messages.
                emailIntent.setType("message/rfc822");

                context.startActivity(emailIntent);
            } else {
                // WebViewClient's default returns false, so the WebView loads the URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            return true;
        }
    }
    // endregion
}
