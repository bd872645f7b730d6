package io.tangerine.beaconreceiver.android.sdk.service;

import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.response.GetActionListRefreshIntervalAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class refreshes the Action List automatically. In fact, this class
 * schedules when the manager should refresh the Action List, and actual
 * refreshing is done by {@code ActionListManager}.
 */
class ActionListRefreshManager {
    /**
     * The log tag prefix.
     */
    public static final String TAG = "Tangerine.ActionListRefreshManager";

    /**
     * Default auto-refresh interval in seconds.
     */
    private static final int DEFAULT_INTERVAL = 10 * 60;

    /**
     * Initial auto-refresh interval in seconds.
     */
    private static final int INITIAL_INTERVAL = 10 * 60;

    /**
     * Minimum auto-refresh interval in seconds.
     */
    private static final int MINIMUM_INTERVAL = 15;

    private final BeaconReceiverService mService;

    /**
     * Refresh interval time in seconds.
     */
    private int mRefreshInterval = INITIAL_INTERVAL;

    /**
     * The timer that refreshes the action list automatically.
     */
    private Timer mTimer;

    /**
     * Indicates that stop of auto-refresh was requested.
     */
    private boolean mStopRequested;

    /**
     * Indicates that auto-refresh is on.
     */
    private boolean mAutoRefresh = true;

    /**
     * Constructor.
     * @param service BeaconReceiverService object
     */
    ActionListRefreshManager(BeaconReceiverService service) {
        mService = service;
    }

    /**
     * Schedules to refresh the action list.
     *
     * @note Must be called only within a background thread.
     */
    void schedule() {
        int prevInterval = mRefreshInterval;
        boolean fetched = fetchRefreshInterval();
        // fetchRefreshInterval overwrites mRefreshInterval only on success, so a failed fetch
        // reuses the previous interval.
        int interval = fetched ? mRefreshInterval : prevInterval;
        // Values below 15 seconds, including 0 and negatives, are replaced by the 600-second
        // default. The default is also stored, so a later failed fetch reuses 600 rather than the
        // short value.
        if (interval < MINIMUM_INTERVAL) { // too short
            if (mService.isLoggable(TAG, Log.WARN)) {
                String message = String.format(
                        "The interval (%d seconds) is too short, so the default value (%d seconds) is used.",
                        interval, DEFAULT_INTERVAL);
                Log.w(TAG, message);
            }
            interval = DEFAULT_INTERVAL;
            mRefreshInterval = DEFAULT_INTERVAL;
        }
        if (mService.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Scheduling a task to refresh the action list with " +
                    interval + " seconds delay.");
        }

        synchronized(this) {
            // Cancelling first keeps at most one pending refresh. A cancelled Timer cannot take
            // new tasks, so each call creates a new one. mAutoRefresh is rechecked here under the
            // lock, since it may have turned off during the fetch.
            cancel();
            if (!mAutoRefresh) {return;}
            // false makes the timer thread non-daemon.
            mTimer = new Timer(false);
            // The delay is converted from seconds to milliseconds, e.g. 600 becomes 600000.
            mTimer.schedule(new RefreshTask(), interval * 1000);
        }
    }

    /**
     * Likes {@link #schedule()}, but this method internally calls
     * {@code schedule()} in background.
     */
    private void scheduleInBackground() {
        // schedule() makes network calls, so it runs off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                schedule();
            }
        }.start();
    }

    /**
     * Cancels the refreshing task.
     */
    private void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Requests to stop the auto-refresh. After this request, the auto-refresh
     * will not be resumed.
     */
    void requestStop() {
        // The flag makes any task that already fired return without refreshing; cancel() drops the
        // pending one.
        synchronized(this) {
            mStopRequested = true;
            cancel();
        }
    }

    /**
     * Gets the refresh interval from the server and store the interval
     * into mRefreshInterval member.
     * @return {@code true} if succeeded, or {@code false} otherwise
     */
    private boolean fetchRefreshInterval() {
        GetActionListRefreshIntervalAppResponse res = fetchRefreshIntervalWithRetry();
        if (res == null) {
            return false;
        }
        mRefreshInterval = res.getIntervalTime();
        if (mService.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Fetched the refresh interval from the server. The value is " +
                    mRefreshInterval + ".");
        }
        return true;
    }

    private GetActionListRefreshIntervalAppResponse fetchRefreshIntervalWithRetry() {
        String accessToken = getAccessToken(false);
        if (accessToken == null) {return null;}

        GetActionListRefreshIntervalAppResponse res = fetchRefreshInterval(accessToken);
        if (res == null) {return null;}

        StatusCode statusCode = StatusCode.getByCode(res.getStatus());
        if (statusCode == StatusCode.INVALID_ACCESS_TOKEN) {
            accessToken = getAccessToken(true);
            if (accessToken == null) {return null;}

            res = fetchRefreshInterval(accessToken);
            if (res == null) {return null;}
            statusCode = StatusCode.getByCode(res.getStatus());
        }

        if (statusCode != StatusCode.OK) {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to get the refresh interval of action list from the server. [" +
                        res.getStatus() + "] " + res.getStatusMessage());
            }
            return null;
        }

        return res;
    }

    private String getAccessToken(boolean forceRefresh) {
        boolean available = mService.getAccessTokenManager()
                .refresh(forceRefresh);
        if (!available) {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to get the refresh interval of action list due to failure" +
                        " of refreshing the access token.");
            }
            return null;
        }

        return mService.getAccessTokenManager().getAccessToken();
    }

    private GetActionListRefreshIntervalAppResponse fetchRefreshInterval(String accessToken) {
        if (!Net.isConnected(mService)) {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Cannot fetch the value of refresh interval because the network is not " +
                        "connected.");
            }
            return null;
        }

        try {
            return mService.getServerApi().getActionListRefreshIntervalApp(accessToken);
        }
        catch (IOException e) {
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to get the refresh interval of action list from the server.", e);
            }
            return null;
        }
    }

    /**
     * A task to refresh the action list.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            // Only the stop flag is read under the lock. A stop requested after this check does
            // not abort a refresh already started. refresh() schedules the next task itself, which
            // keeps the cycle going.
            synchronized(ActionListRefreshManager.this) {
                if (mStopRequested) {return;}
            }
            if (mService.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Refreshing the action list.");
            }
            mService.getActionListManager().refresh();
        }
    }

    /**
     * Indicates whether auto-refresh is on or not.
     * @return {@code true} if auto-refresh is on, or {@code false} otherwise
     */
    boolean isAutoRefresh() {
        synchronized (this) {
            return mAutoRefresh;
        }
    }

    /**
     * Sets whether auto-refresh is on.
     * @param auto if {@code true}, auto-refresh will be on. If {@code false},
     *        auto-refresh will be off
     */
    void setAutoRefresh(boolean auto) {
        synchronized (this) {
            // Repeating the current value does nothing, so repeated true calls start no extra
            // scheduling threads.
            if (mAutoRefresh == auto) {return;}
            mAutoRefresh = auto;
        }

        if (auto) {
            scheduleInBackground();
        }
        else {
            // A refresh already in progress sees auto-refresh off and does not reschedule.
            synchronized (this) {
                cancel();
            }
        }
    }

}
