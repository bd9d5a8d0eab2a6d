/*
 * A FrameLayout that rotates ads from several registered units, classic MoPub banners and native
 * ads rendered as banners, and shows the highest-scored one that is ready. Each unit loads
 * independently, retries after failures through its own Handler, and on success calls newAdReady,
 * which starts a daemon Timer if nothing is on screen yet. Each timer tick posts refreshAd to the
 * UI thread. refreshAd takes down the shown unit, makes it fetch a new ad, and installs the best
 * ready unit; when none is ready it stops the timer until the next load starts it again. The
 * context must be an Activity, since the timer and retry code cast it to post work to the UI
 * thread.
 */
package app.solitaire;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.InMobiNativeAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

public class AdStreamView extends FrameLayout {
    private Context mContext;
    /**
     * Time between banner rotations in milliseconds, 30000 by default; it only affects timers
     * started after it is set.
     */
    private long refreshPeriod;
    /**
     * Wait before a failed unit retries, 20000 by default; units read it from here when they
     * schedule a retry.
     */
    private long delayRetry;
    /**
     * Minimum time after loadAd before the first banner is shown, 5000 by default; see the delay
     * calculation in newAdReady.
     */
    private long startDelay;
    private long startTimeStamp;

    /**
     * Non-null only while rotation is running; refreshAd cancels it when no unit is ready, and
     * newAdReady creates it again.
     */
    private Timer mTimer;
    /**
     * The unit whose view is currently attached; null means nothing is shown, which lets
     * newAdReady start the timer.
     */
    private BannerUnit currentUnit;
    /**
     * Kept sorted by descending score, so refreshAd's first ready unit is the best one.
     */
    ArrayList<BannerUnit> bannerUnitList;

    /**
     * True only while refreshAd runs, so newAdReady cannot start a second timer while currentUnit
     * is briefly null.
     */
    private boolean refreshLock;
    private boolean mIsDestroyed;
    private static final String LOG_TAG = "AdStream Banner";

    /**
     * When true, every public method, destroy included, does nothing, so no ads are ever requested
     * on this device.
     */
    private boolean disabledDevice;

    /**
     * Shared state for one ad unit: score, readiness, a pending retry and a destroyed flag of its
     * own, which is separate from the view's flag.
     */
    private abstract class BannerUnit {
        protected Context mContext;
        protected int score;
        protected boolean ready;
        protected String adNameTag;
        protected Runnable mRunnable;
        protected Handler mHandler;
        protected Boolean mIsDestroyed = false;


        public BannerUnit() {
        }

        public int getScore() {
            return score;
        }

        public String getAdNameTag() {
            return adNameTag;
        }

        public boolean isReady() {
            return ready;
        }

        public abstract void loadAd();
        public abstract View getBanner();
        public abstract void cancelAdAndRefresh();

        private boolean isDestroyed() { return mIsDestroyed; }

        /**
         * Tells the enclosing view that this unit has an ad, which may start rotation.
         */
        protected void notifyBannerLoaded() {
            newAdReady();
        }

        /**
         * Removes a queued retry so it cannot run after the unit is released.
         */
        public void destroy() {
            if (!isDestroyed()) {
                mIsDestroyed = true;
                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
            }
        }
    }

    /**
     * A unit backed by a MoPubView banner, which is also the view attached when the unit is shown.
     */
    private class BannerItem extends BannerUnit implements MoPubView.BannerAdListener {
        private MoPubView banner;

        public BannerItem(Context _mContext, MoPubView _banner, int _score, String _adNameTag) {
            super();
            mContext = _mContext;
            banner = _banner;
            score = _score;
            ready = false;
            adNameTag = _adNameTag;

            banner.setBannerAdListener(this);
            mHandler = new Handler();
        }

        public void setAdUnitId(String adUnitId) {
            if (!isDestroyed()) {
                banner.setAdUnitId(adUnitId);
            }
        }

        @Override
        public void loadAd() {
            if (!isDestroyed()) {
                banner.loadAd();
            }
        }

        @Override
        public int getScore() { return isDestroyed() ? 0 : score; }

        @Override
        public boolean isReady() {
            return isDestroyed() ? false : ready;
        }

        @Override
        public View getBanner() {
            return isDestroyed() ? null :banner;
        }

        /**
         * Called when this unit is taken off screen: it is marked not ready and reloaded, so the
         * next refresh will choose another ready unit if there is one.
         */
        public void cancelAdAndRefresh() {
            if (!isDestroyed()) {
                ready = false;
                Log.d(LOG_TAG, "Banner: " + adNameTag + " force canceled.");
                banner.forceRefresh();
            }
        }

        /**
         * Releases the MoPubView while the unit's own flag is still false, then lets the base
         * class set the flag and cancel any retry.
         */
        @Override
        public void destroy() {
            if (!isDestroyed()) {
                if (banner != null) {
                    banner.destroy();
                    banner = null;
                }
                super.destroy();
            }
        }

        /**
         * Each successful load, including reloads after a rotation, reports to newAdReady, which
         * only acts if nothing is currently shown.
         */
        @Override
        public void onBannerLoaded(MoPubView banner) {
            if (!isDestroyed()) {
                ready = true;
                Log.d(LOG_TAG, "Banner: " + adNameTag + " successfully loaded.");

                notifyBannerLoaded();
            }
        }

        /**
         * Same retry scheme as native units: one queued forceRefresh after the view's delayRetry,
         * replacing any earlier pending one.
         */
        @Override
        public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
            if (!isDestroyed()) {
                ready = false;
                Log.d(LOG_TAG, "Banner: " + adNameTag + " load failed.");

                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mRunnable = null;
                }

                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                banner.forceRefresh();
                            }
                        });
                    }
                };

                mHandler.postDelayed(mRunnable, delayRetry);
            }
        }

        @Override
        public void onBannerClicked(MoPubView banner) {
            if (!isDestroyed()) {

            }

        }

        @Override
        public void onBannerExpanded(MoPubView banner) {
            if (!isDestroyed()) {

            }

        }

        @Override
        public void onBannerCollapsed(MoPubView banner) {
            if (!isDestroyed()) {

            }

        }
    }

    /**
     * A unit that requests a native ad and renders it into the adstream_native_banner layout, so
     * it can be shown in the banner slot.
     */
    private class NativeItem extends BannerUnit implements MoPubNative.MoPubNativeNetworkListener {
        private View adViewRender;
        private NativeAd mNativeAd;
        private MoPubNative mMoPubNative;
        private ViewBinder viewBinder;
        private RequestParameters requestParameters;

        public NativeItem(Context _mContext, String _adUnitId, int _score, String _adNameTag) {
            super();
            mContext = _mContext;

            mMoPubNative = new MoPubNative(_mContext, _adUnitId, this);
            score = _score;
            ready = false;
            adNameTag = _adNameTag;

            mHandler = new Handler();

            // Maps the layout's view ids to the native ad fields; all three renderers below share
            // it.
            viewBinder = new ViewBinder.Builder(R.layout.adstream_native_banner)
                    .titleId(R.id.adstream_native_banner_ad_title)
                    .textId(R.id.adstream_native_banner_ad_text)
                    .callToActionId(R.id.adstream_native_banner_ad_call_to_action)
                    .iconImageId(R.id.adstream_native_banner_ad_icon_image)
                    .privacyInformationIconImageId(R.id.adstream_native_banner_ad_privacy_information_icon_image)
                    .build();

            // The SDK renders each ad with the first registered renderer that supports it.
            mMoPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(viewBinder));
            mMoPubNative.registerAdRenderer(new GooglePlayServicesAdRenderer(viewBinder));
            mMoPubNative.registerAdRenderer(new InMobiNativeAdRenderer(viewBinder));

            // The request asks for title, text, call-to-action and icon, matching the views bound
            // above.
            EnumSet<RequestParameters.NativeAdAsset> assetsSet = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE);
            requestParameters = new RequestParameters.Builder().desiredAssets(assetsSet).build();

        }

        @Override
        public void loadAd() {
            if (!isDestroyed()) {
                mMoPubNative.makeRequest(requestParameters);
            }
        }

        @Override
        public View getBanner() {
            return isDestroyed() ? null : adViewRender;
        }

        /**
         * Unlike the banner unit, this makes a new request; the old view is kept until a new load
         * replaces it.
         */
        public void cancelAdAndRefresh() {
            if (!isDestroyed()) {
                ready = false;
                Log.d(LOG_TAG, "NativeToBanner: " + adNameTag + " force canceled.");
                mMoPubNative.makeRequest(requestParameters);
            }
        }

        /**
         * Releases the request object and the current ad before the base class sets the destroyed
         * flag.
         */
        @Override
        public void destroy() {
            if (!isDestroyed()) {
                if (mMoPubNative != null) {
                    mMoPubNative.destroy();
                    mMoPubNative = null;
                }
                if (mNativeAd != null) {
                    mNativeAd.destroy();
                    mNativeAd = null;
                }
                super.destroy();
            }
        }

        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            if (!isDestroyed()) {
                // Each load replaces the ad before it, so that one is released.
                if (mNativeAd != null) {
                    mNativeAd.destroy();
                }
                mNativeAd = nativeAd;

                // The view is inflated from the binder's layout with no parent; refreshAd attaches
                // it when this unit is chosen.
                adViewRender = nativeAd.createAdView(mContext, null);

                TextView tv = (TextView) adViewRender.findViewById(R.id.adstream_native_banner_ad_text);
                tv.setSelected(true);

                // The view is filled with the ad's assets first, then prepared so the SDK can
                // track impressions and clicks on it.
                nativeAd.renderAdView(adViewRender);
                nativeAd.prepare(adViewRender);

                ready = true;
                Log.d(LOG_TAG, "NativeToBanner: " + adNameTag + " successfully loaded.");

                notifyBannerLoaded();
            }

        }

        /**
         * Queues one repeat of the same request after delayRetry, replacing any retry that is
         * still pending.
         */
        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            if (!isDestroyed()) {
                ready = false;
                Log.d(LOG_TAG, "NativeToBanner: " + adNameTag + " load failed.");

                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mRunnable = null;
                }

                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMoPubNative.makeRequest(requestParameters);
                            }
                        });
                    }
                };

                mHandler.postDelayed(mRunnable, delayRetry);
            }

        }
    }


    public AdStreamView(Context context, AttributeSet attr) {
        super(context, attr);

        mContext = context;

        refreshPeriod = 30000;
        delayRetry = 20000;
        startDelay = 5000;
        // Also reset in loadAd; newAdReady measures the start delay from this stamp.
        startTimeStamp = System.currentTimeMillis();

        refreshLock = false;
        mIsDestroyed = false;

        disabledDevice = false;

        // HUAWEI PLE-701L is a trouble device on android 5.1
        if (Build.MODEL.equals("PLE-701L")) {
            if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                disabledDevice = true;
                Log.d(LOG_TAG, "Disable HUAWEI PLE-701L");
            }
        }

        // Scroll bars are turned off so that swapping ad views inside the frame does not show
        // them.
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);

        bannerUnitList = new ArrayList<BannerUnit>();
    }

    /**
     * Adds a MoPubView-backed unit and re-sorts the list by descending score; registration is
     * skipped on a disabled device or after destroy.
     */
    public void registerBannerAd(String adUnitId, int adScore, String adNameTag) {
        if (!isDisabled() && !isDestroyed()) {
            Log.d(LOG_TAG, "Banner: " + adNameTag + " registerd.");
            BannerItem newItem = new BannerItem(mContext, new MoPubView(mContext), adScore, adNameTag);
            newItem.setAdUnitId(adUnitId);
            bannerUnitList.add(newItem);

            Collections.sort(bannerUnitList, new Comparator<BannerUnit>() {
                @Override
                public int compare(BannerUnit bannerItem, BannerUnit t1) {
                    return -(bannerItem.getScore() - t1.getScore());
                }
            });
        }
    }

    /**
     * Same as registerBannerAd but for a native unit; both kinds share one list and compete on
     * score alone.
     */
    public void registerNativeToBannerAd(String adUnitId, int adScore, String adNameTag) {
        if (!isDisabled() && !isDestroyed()) {
            Log.d(LOG_TAG, "NativeToBanner: " + adNameTag + " registerd.");
            NativeItem newItem = new NativeItem(mContext, adUnitId, adScore, adNameTag);
            bannerUnitList.add(newItem);

            Collections.sort(bannerUnitList, new Comparator<BannerUnit>() {
                @Override
                public int compare(BannerUnit bannerItem, BannerUnit t1) {
                    return -(bannerItem.getScore() - t1.getScore());
                }
            });
        }
    }

    /**
     * Resets the start-delay clock and starts every registered unit loading; rotation begins only
     * once one of them reports a load.
     */
    public void loadAd() {
        if (!isDisabled() && !isDestroyed()) {
            Log.d(LOG_TAG, "Start Loading");
            startTimeStamp = System.currentTimeMillis();

            for(BannerUnit item: bannerUnitList)  {
                item.loadAd();
            }
        }

    }

    /**
     * Runs on the UI thread for each timer tick. The shown unit is removed and reloaded, then the
     * list is scanned in score order. Example: A (score 10) and B (5) both ready; the first tick
     * shows A, the next resets A and shows B, and the one after shows A again if it has reloaded
     * by then.
     */
    public void refreshAd() {
        if (!isDisabled() && !isDestroyed()) {
            refreshLock = true;
            Log.d(LOG_TAG, "Call Refresh");

            if (currentUnit != null) {
                this.removeAllViews();
                currentUnit.cancelAdAndRefresh();
                currentUnit = null;
            }

            boolean hasNewAd = false;
            for(BannerUnit item: bannerUnitList)  {
                if (item.isReady()) {
                    hasNewAd = true;
                    currentUnit = item;
                    this.addView(item.getBanner());

                    Log.d(LOG_TAG, "Show banner: " + item.getAdNameTag());
                    break;
                }
            }
            // With nothing to show the timer is stopped, and currentUnit stays null so the next
            // successful load restarts rotation.
            if (!hasNewAd) {
                Log.d(LOG_TAG, "No ad is ready.");
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
            refreshLock = false;
        }
    }

    /**
     * Stops the timer and detaches views before releasing units, so no tick can attach a released
     * unit's view.
     */
    public void destroy() {
        if (!isDisabled() && !isDestroyed()) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            this.removeAllViews();

            // units check the view's destroyed flag, so release them before setting it
            for(BannerUnit item: bannerUnitList)  {
                item.destroy();
            }

            mIsDestroyed = true;
        }

    }

    public void setRefreshPeriod(long millisecond) {
        if (!isDisabled() && !isDestroyed()) {
            refreshPeriod = millisecond;
        }

    }

    public void setDelayRetry(long millisecond) {
        if (!isDisabled() && !isDestroyed()) {
            delayRetry = millisecond;
        }

    }

    public void setStartDelay(long millisecond) {
        if (!isDisabled() && !isDestroyed()) {
            startDelay = millisecond;
        }
    }

    /**
     * Runs when any unit finishes loading. It acts only when nothing is shown and no refresh is in
     * progress, so an ad arriving while another is on screen waits for the next tick.
     */
    private void newAdReady() {
        if (!isDisabled() && !isDestroyed()) {
            if (currentUnit == null && !refreshLock) {

                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                // The timer is a daemon so it does not keep the process alive; its thread cannot
                // touch views, hence the post to the UI thread.
                mTimer = new java.util.Timer(true);

                // Waits out whatever is left of startDelay since loadAd. Example with startDelay
                // 5000: a load 1200 ms after loadAd gives 3800; a load after 7000 ms gives
                // max(-2000, 0) = 0, so the first banner shows at once.
                long delay = Math.max(startDelay - (System.currentTimeMillis() - startTimeStamp), 0);


                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        ((Activity)mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshAd();
                            }
                        });
                    }
                };

                // The first run comes after delay, and later runs every refreshPeriod milliseconds
                // until the timer is cancelled.
                mTimer.schedule(timerTask, delay, refreshPeriod);
            }
        }

    }

    private boolean isDestroyed() { return mIsDestroyed; }

    private boolean isDisabled() {
        return disabledDevice;
    }
}
