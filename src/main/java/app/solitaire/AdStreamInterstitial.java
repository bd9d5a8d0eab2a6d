/*
 * Manages a group of MoPub interstitial ad units as one source: each registered unit loads on its
 * own, and show() plays the highest-scored unit that has an ad ready. Each InterstitialItem
 * receives its unit's SDK callbacks, tracks whether an ad is ready, schedules a delayed retry
 * after a failure and reloads after a dismissal. It reports back through the outer class, which
 * forwards events to a single AdStreamInterstitialListener. Register units and set the listener
 * before calling loadAd, since events raised earlier are lost; after destroy() most public methods
 * do nothing.
 */
package app.solitaire;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class AdStreamInterstitial {
    private Activity mActivity;
    /**
     * Wait in milliseconds before a failed unit retries, 30000 by default; items read it when they
     * schedule a retry, so a change only affects failures after it.
     */
    private long delayRetry;

    /**
     * Set on the first successful load of any unit, so onInterstitialFirstLoaded is raised at most
     * once per instance, even if no listener was set at that moment.
     */
    private boolean firstLoad;


    /**
     * Kept sorted by descending score, so the first ready item in iteration order is the best one
     * to show.
     */
    private ArrayList<InterstitialItem> interstitialUnitList;
    private AdStreamInterstitialListener mInterstitialListener;
    private boolean mIsDestroyed;
    private static final String LOG_TAG = "AdStream Interstitial";

    // listener
    public interface AdStreamInterstitialListener {
        /**
         * Raised the first time any unit finishes loading.
         */
        public void onInterstitialFirstLoaded(AdStreamInterstitial interstitial);
        /**
         * Raised when every registered unit has reported its first load result, success or
         * failure.
         */
        public void onInterstitialFullLoaded(AdStreamInterstitial interstitial);
        public void onInterstitialClicked(AdStreamInterstitial interstitial);
        public void onInterstitialDismissed(AdStreamInterstitial interstitial);
    }

    /**
     * Wraps one MoPub interstitial with its score and state; it is the SDK's listener for that
     * unit and calls back into the enclosing instance.
     */
    private class InterstitialItem implements MoPubInterstitial.InterstitialAdListener {
        private MoPubInterstitial interstitial;
        private int score;
        private boolean ready;
        /**
         * Becomes true on this unit's first load result, whether success or failure; checkFirstTry
         * waits until every item has it.
         */
        private boolean firstTry;
        private Activity mActivity;
        /**
         * The pending retry, if any; kept so it can be replaced or cancelled and at most one retry
         * per item is queued.
         */
        private Runnable mRunnable;
        private Handler mHandler;
        private String adNameTag;
        private boolean mIsDestroyed;

        public InterstitialItem(Activity _activity, MoPubInterstitial _interstitial, int _score, String _adNameTag) {
            mActivity = _activity;
            interstitial = _interstitial;
            score = _score;
            ready = false;
            firstTry = false;
            adNameTag = _adNameTag;

            interstitial.setInterstitialAdListener(this);
            // The Handler binds to the looper of the thread that builds the item, which is where
            // delayed retries run.
            mHandler = new Handler();
            mIsDestroyed = false;
        }

        public void loadAd() {
            if (!isDestroyed()) {
                interstitial.load();
            }
        }

        public MoPubInterstitial getInterstitial() {
            // Once destroyed, getters return neutral values (null, 0, empty, false), so a
            // destroyed item sorts last and is never picked as ready.
            return isDestroyed() ? null : interstitial;
        }

        public int getScore() {
            return isDestroyed() ? 0 : score;
        }

        public String getAdNameTag() { return isDestroyed() ? "" : adNameTag; }

        public boolean isReady() { return isDestroyed() ? false : ready; }

        public boolean getFirstTry() { return isDestroyed() ? false : firstTry; }

        public void show() {
            if (!isDestroyed()) {
                interstitial.show();
            }
        }

        /**
         * Cancels any queued retry before destroying the SDK object, so a retry cannot call
         * forceRefresh on a destroyed interstitial.
         */
        public void destroy() {
            if (!isDestroyed()) {
                mIsDestroyed = true;
                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
                if (interstitial != null) {
                    interstitial.destroy();
                }
            }
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            if (!isDestroyed()) {
                ready = true;
                // Only the first result for this unit counts toward the full-load check; later
                // reloads skip it.
                if (!firstTry) {
                    firstTry = true;
                    checkFirstTry();
                }
                // Every successful load calls this, but only the first one across all items
                // reaches the listener.
                checkFirstLoadAction();

                Log.d(LOG_TAG, "Interstitial: " + adNameTag + " successfully loaded.");
            }
        }

        /**
         * A failure clears readiness, counts as this unit's first try if it was, and queues a
         * single forceRefresh after delayRetry milliseconds.
         */
        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            if (!isDestroyed()) {
                ready = false;
                if (!firstTry) {
                    firstTry = true;
                    checkFirstTry();
                }

                Log.d(LOG_TAG, "Interstitial: " + adNameTag + " load failed.");

                if (mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mRunnable = null;
                }

                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The refresh is routed through runOnUiThread so it runs on the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                interstitial.forceRefresh();
                            }
                        });
                    }
                };

                mHandler.postDelayed(mRunnable, delayRetry);
            }
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            if (!isDestroyed()) {

            }
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            if (!isDestroyed()) {
                interstitialClicked();
            }

        }

        /**
         * After the user closes the ad, the unit is marked not ready and reloaded at once, so it
         * can be shown again later; the listener is told only after the reload starts.
         */
        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            if (!isDestroyed()) {
                Log.d(LOG_TAG, "Interstitial: " + adNameTag + " dismissed, start reloading.");
                ready = false;
                interstitial.forceRefresh();
                interstitialDismissed();
            }

        }

        private boolean isDestroyed() { return mIsDestroyed; }

    }

    public AdStreamInterstitial(Activity _activity) {
        mActivity = _activity;
        delayRetry = 30000;
        firstLoad = false;

        interstitialUnitList = new ArrayList<InterstitialItem>();
        mIsDestroyed = false;
    }

    public void setInterstitialListener(AdStreamInterstitialListener listener) {
        mInterstitialListener = listener;
    }

    public AdStreamInterstitialListener getInterstitialListener() {
        return mInterstitialListener;
    }

    /**
     * Each call adds a new unit and re-sorts the whole list; with scores 5, 10 and 3 the order
     * becomes 10, 5, 3, and units with equal scores can end up in either order.
     */
    public void registerInterstitialAd(String adUnitId, int adScore, String adNameTag) {
        if (!isDestroyed()) {

            Log.d(LOG_TAG, "Interstitial: " + adNameTag + " registered.");
            InterstitialItem newItem = new InterstitialItem(mActivity, new MoPubInterstitial(mActivity, adUnitId), adScore, adNameTag);
            interstitialUnitList.add(newItem);

            Collections.sort(interstitialUnitList, new Comparator<InterstitialItem>() {
                @Override
                public int compare(InterstitialItem interstitialItem, InterstitialItem t1) {
                    return -(interstitialItem.getScore() - t1.getScore());
                }
            });
        }
    }

    /**
     * Starts every registered unit loading; units registered afterwards are not loaded until this
     * is called again.
     */
    public void loadAd() {
        if (!isDestroyed()) {
            Log.d(LOG_TAG, "Start Loading");
            for(InterstitialItem item: interstitialUnitList)  {
                item.loadAd();
            }
        }
    }

    public boolean isReady() {
        if (!isDestroyed()) {
            for(InterstitialItem item: interstitialUnitList)  {
                if (item.isReady()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the first ready unit in score order and returns true, or false when none is ready or
     * the instance is destroyed.
     */
    public boolean show() {
        if (!isDestroyed()) {
            for(InterstitialItem item: interstitialUnitList)  {
                if (item.isReady()) {
                    item.show();
                    return true;
                }
            }
        }
        return false;
    }

    public void setDelayRetry(long millisecond) {
        if (!isDestroyed()) {
            delayRetry = millisecond;
        }
    }

    /**
     * Sets the flag first, so callbacks still in flight see a destroyed instance, then releases
     * every item.
     */
    public void destroy() {
        if (!isDestroyed()) {
            mIsDestroyed = true;
            for(InterstitialItem item: interstitialUnitList)  {
                item.destroy();
            }
        }

    }

    private void interstitialClicked() {
        if (!isDestroyed() && mInterstitialListener != null) {
            mInterstitialListener.onInterstitialClicked(this);
        }
    }

    private void interstitialDismissed() {
        if (!isDestroyed() && mInterstitialListener != null) {
            mInterstitialListener.onInterstitialDismissed(this);
        }

    }

    private void checkFirstLoadAction() {
        if (!isDestroyed() && !firstLoad) {
            firstLoad = true;

            if (mInterstitialListener != null) {
                mInterstitialListener.onInterstitialFirstLoaded(this);
            }
        }
    }

    /**
     * Returns early as soon as one item has no first result; only the call that completes the set
     * reaches onInterstitialFullLoaded, and nothing is raised if the listener is null at that
     * moment.
     */
    private void checkFirstTry() {
        if (!isDestroyed() && mInterstitialListener != null) {
            for(InterstitialItem item: interstitialUnitList)  {
                if (!item.getFirstTry()) {
                    return;
                }
            }
            mInterstitialListener.onInterstitialFullLoaded(this);
        }
    }

    private boolean isDestroyed() { return mIsDestroyed; }

}
