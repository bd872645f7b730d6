package io.tangerine.beaconreceiver.android.sdk.service;

import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.response.AuthAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;

/**
 * This class manages the access token of the Cloud API in the Tangerine SDK.
 */
class AccessTokenManager {
    /**
     * The log tag prefix.
     */
    public static final String TAG = "Tangerine.AccessTokenManager";

    private final BeaconReceiverService mService;

    /**
     * The current access token.
     */
    private String mAccessToken;

    /**
     * The expiration date of the access token in milliseconds.
     */
    private long mAccessTokenExpirationDate;

    /**
     * Constructor.
     * @param service {@code BeaconReceiverService} object
     */
    AccessTokenManager(BeaconReceiverService service) {
        mService = service;
    }

    synchronized String getAccessToken() {
        return mAccessToken;
    }

    synchronized void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    synchronized long getAccessTokenExpirationDate() {
        return mAccessTokenExpirationDate;
    }

    synchronized void setAccessTokenExpirationDate(long expirationDate) {
        mAccessTokenExpirationDate = expirationDate;
    }

    /**
     * Checks whether there is an access token that has not expired.
     * @return {@code true} if the access token is valid, or {@code false} otherwise
     */
    synchronized boolean isValid() {
        return mAccessToken != null && System.currentTimeMillis() < mAccessTokenExpirationDate;
    }

    /**
     * Authenticates only when there is no valid access token.
     * @return {@code true} if a valid access token is available
     */
    boolean refreshIfNecessary() {
        return refresh(false);
    }

    /**
     * Authenticates even if the access token is valid.
     * @return {@code true} if succeeded in refreshing the access token
     */
    boolean refresh() {
        return refresh(true);
    }

    /**
     * Refreshes the access token by AuthApp.
     * This method should be called in background.
     * @param forceRefresh if {@code false}, a valid access token is kept
     * @return {@code true} if a valid access token is available, or
     *         {@code false} otherwise
     */
    synchronized boolean refresh(boolean forceRefresh) {
        if (!forceRefresh && isValid()) {
            return true;
        }

        CredentialsManager credentials = mService.getCredentialsManager();
        AuthAppResponse res;
        try {
            res = mService.getServerApi().authApp(
                    credentials.getDeveloperId(), credentials.getApplicationId());
        }
        catch (IOException e) {
            if (!mService.isLoggable(TAG, Log.ERROR)) {return false;}
            Log.e(TAG, "Failed to get an access token from the server.", e);
            return false;
        }

        if (StatusCode.getByCode(res.getStatus()) != StatusCode.OK) {
            if (!mService.isLoggable(TAG, Log.ERROR)) {return false;}
            Log.e(TAG, "Failed to get an access token from the server. [" +
                    res.getStatus() + "] " + res.getStatusMessage());
            return false;
        }

        mAccessToken = res.getAccessToken();
        mAccessTokenExpirationDate = res.getExpirationDate().getTime();
        for (BeaconReceiverServiceListener listener : mService.getListeners()) {
            try {
                listener.onAccessTokenRefreshed(mAccessToken, mAccessTokenExpirationDate);
            }
            catch (Throwable ignore) {
                // Ignored.
            }
        }
        return true;
    }
}
