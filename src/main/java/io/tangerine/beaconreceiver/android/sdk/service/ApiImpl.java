/*
 * Adapts the service's public API onto a BeaconReceiverService: most methods forward straight to
 * one of the service's managers (credentials, access token, action list, action-list refresh) or
 * to its server API. The network methods (action detail download, image download, application log
 * and beacon log) share one pattern. Each refreshes the token if necessary and calls the server.
 * On an invalid-access-token status it forces one refresh and retries once, then turns any other
 * non-OK status into an IOException. Action details and bitmaps are kept in per-instance caches so
 * repeat requests can skip the server. Scanning start, action-list refresh, UUID update and the
 * log methods ending in InBackground do their work off the caller's thread and only log failures.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.AppSDKApi;
import io.tangerine.beaconreceiver.android.sdk.data.Image;
import io.tangerine.beaconreceiver.android.sdk.response.GetActionDetailsAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetAppImageResponse;
import io.tangerine.beaconreceiver.android.sdk.response.GetUuidListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.SetLogBeaconResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements the public API (BeaconReceiverServiceApi) of the beacon receiver
 * service.
 */
class ApiImpl implements BeaconReceiverServiceApi {
    /**
     * Fetches the UUID list from the server with the access token given as the first execute
     * argument and hands the UUIDs to the action list manager; started by updateUuids, and the
     * task's result is always null.
     */
    class UpdateUuidListTask extends AsyncTask<String,Void,String>{
        @Override
        protected String doInBackground(String... accessToken) {
            GetUuidListAppResponse aResponse = null;

            try {
                // Only accessToken[0] is read, so execute must be given at least one argument.
                aResponse = mService.getServerApi().getUuidListApp(accessToken[0]);
            } catch (IOException ex) {
                Log.w(TAG,"Failed to Update UUID list.");
                ex.printStackTrace();
                // On a network failure the action list manager keeps its previous UUIDs and the
                // error never reaches the caller of updateUuids.
                return null;
            }
            // The response status is not checked here; whatever UUID array the response holds is
            // passed on as it comes.
            String[] uuids = aResponse.getUuids();
            mService.getActionListManager().setUuids(uuids);
            return null;
        }
    }
    public static final String TAG = "Tangerine.BeaconReceiverServiceApi";
    /**
     * Shared creator used by the one-argument downloadImage and whenever a caller passes a null
     * BitmapCreator.
     */
    private static final SimpleBitmapCreator sDefaultBitmapCreator = new SimpleBitmapCreator();
    /**
     * Every method reaches credentials, tokens, the action list and the server through this
     * reference, so this object only works while the service it wraps does.
     */
    private final BeaconReceiverService mService;

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance; this matters
     * because the log methods run on freshly created background threads. The pattern gives a
     * 24-hour, second-precision timestamp in the device's default time zone.
     */
    private static final ThreadLocal<DateFormat> TIMESTAMP_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };
    
    /**
     * Holds on to the service for the life of this object; nothing is copied out of it.
     */
    ApiImpl(BeaconReceiverService carrier) {
        mService = carrier;
    }

    /**
     * Listener management is package-private and handled entirely by the service.
     */
    void registerListener(BeaconReceiverServiceListener listener) {
        mService.registerListener(listener);
    }

    void unregisterListener(BeaconReceiverServiceListener listener) {
        mService.unregisterListener(listener);
    }

    /**************************************************
     *
     * Credentials
     *
     **************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDeveloperId() {
        return mService.getCredentialsManager().getDeveloperId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApiImpl setDeveloperId(int developerId) {
        // Setters return this so calls can be chained, for example
        // setDeveloperId(1).setApplicationId(2).
        mService.getCredentialsManager().setDeveloperId(developerId);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getApplicationId() {
        return mService.getCredentialsManager().getApplicationId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApiImpl setApplicationId(int applicationId) {
        mService.getCredentialsManager().setApplicationId(applicationId);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHandsetId() {
        return mService.getCredentialsManager().getHandsetId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BeaconReceiverServiceApi setHandsetId(String handsetId) {
        // Returns the interface type rather than ApiImpl, but still returns this, so chaining
        // works the same way.
        mService.getCredentialsManager().setHandsetId(handsetId);
        return this;
    }

    /**************************************************
     *
     * Access token
     *
     **************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAccessToken() {
        return mService.getAccessTokenManager().getAccessToken();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApiImpl setAccessToken(String accessToken) {
        mService.getAccessTokenManager().setAccessToken(accessToken);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAccessTokenExpirationDate() {
        return mService.getAccessTokenManager().getAccessTokenExpirationDate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApiImpl setAccessTokenExpirationDate(long expirationDate) {
        mService.getAccessTokenManager().setAccessTokenExpirationDate(expirationDate);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startScanning() {
    	// Runs the service's startScanning on a new thread so the caller is not blocked. An
    	// IllegalStateException is only printed and logged, so the caller gets no signal;
    	// isScanning is the way to check the outcome afterwards.
    	new Thread(){
			public void run() {
				try {
					mService.startScanning();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
					Log.e(TAG,ex.toString());
				}
			};
		}.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopScanning() {
        // Unlike startScanning, this runs synchronously on the caller's thread.
        mService.stopScanning();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScanning() {
        return mService.isScanning();
    }

    /**************************************************
     *
     * Action list
     *
     **************************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    public BeaconReceiverActionList getActionList() {
        return mService.getActionListManager().getActionList();
    }

	/**
     * {@inheritDoc}
     */
	@Override
	public void updateUuids() {
		// Uses the currently stored token as is, without the refreshIfNecessary step the download
		// methods take. A new task is created on each call because an AsyncTask instance can be
		// executed only once.
		new UpdateUuidListTask().execute(mService.getAccessTokenManager().getAccessToken());
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public BeaconReceiverServiceApi setActionList(BeaconReceiverActionList actionList) {
        mService.getActionListManager().setActionList(actionList);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshActionList() {
    	// Returns immediately; the refresh runs on its own thread and any result or failure is not
    	// reported back here.
    	new Thread(){
    		public void run() {
    			mService.getActionListManager().refresh();
    		};
		}.start();
    }

    /**************************************************
     *
     * Action detail
     *
     **************************************************/

    private List<BeaconActionDetail> mActionDetails = new ArrayList<BeaconActionDetail>();

    /**
     * {@inheritDoc}
     */
    @Override
    public BeaconActionDetail downloadActionDetail(BeaconAction action)
        throws IOException
    {
        // Check if the content of a beacon action detail is already cached to
        // an instance of BeaconActionDetail.  If so, discard the cached instance
        // if its hash does not match the hash included in the given beacon
        // action.
        for (BeaconActionDetail detail : mActionDetails) {
            // Entries are matched by action ID, and only the first matching entry is considered.
            if (detail.getActionId() == action.getActionId()) {
                // Objects.equals treats two null hashes as equal, so a cached detail with no hash
                // is reused for an action that also has no hash, without any network call.
                if (Objects.equals(detail.getActionDetailHash(), action.getActionDetailHash()) == true) {
                    return detail;
                } else {
                    // Removing the stale entry and breaking at once keeps the for-each iterator
                    // from advancing over the modified list, which would otherwise throw
                    // ConcurrentModificationException.
                    mActionDetails.remove(detail);
                    break;
                }
            }
        }

        // Reached only on a cache miss or after a stale entry was dropped.
        int actionId = action.getActionId();

        // Check validity of the access token.
        boolean tokenRefreshed = mService.getAccessTokenManager().refreshIfNecessary();
        // If the token cannot be made valid, no request is sent at all.
        if (tokenRefreshed == false) {
            throw new IOException("Failed to refresh the access token.");
        }

        // Get the access token from the access token manager.
        String accessToken = mService.getAccessTokenManager().getAccessToken();

        // Application ID.
        int applicationId = mService.getCredentialsManager().getApplicationId();

        // Request the action detail with the access token.
        GetActionDetailsAppResponse detail = mService.getServerApi()
                .getActionDetailsApp(accessToken, getUserLanguage(), actionId);

        // If "Invalid Access Token" is returned, do the access token update again.
        StatusCode code = StatusCode.getByCode(detail.getStatus());
        // Only one retry is made: a forced refresh, then one more request. If that request also
        // reports an invalid token, the OK check below fails and an IOException is thrown.
        if (code == StatusCode.INVALID_ACCESS_TOKEN) {
            // Force the access token manager to refresh the access token.
            tokenRefreshed = mService.getAccessTokenManager().refresh();
            if (tokenRefreshed == false) {
                throw new IOException("Failed to refresh the access token.");
            }

            // Get the access token from the access token manager.
            accessToken = mService.getAccessTokenManager().getAccessToken();

            // Request the action detail again with the newer access token.
            detail = mService.getServerApi()
                .getActionDetailsApp(accessToken, getUserLanguage(), actionId);
            // The status is read again so the OK check below judges the retried response, not the
            // first one.
            code = StatusCode.getByCode(detail.getStatus());
        }

        // Check the status code.
        if (code != StatusCode.OK) {
            // The message carries the raw server status and status message along with the action
            // ID, to help match a failure to a request.
            String message =
                String.format("Failed to download the action detail (action ID = %d). [%s] %s",
                              actionId, detail.getStatus(), detail.getStatusMessage());

            // Logging depends on the service's log level for TAG; the exception is thrown either
            // way.
            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }

            throw new IOException(message);
        }

        // Only successful responses are converted and cached, so after a failure the next call for
        // this action ID goes to the server again.
        BeaconActionDetail cachedDetail = convertToBeaconActionDetail(detail);
        mActionDetails.add(cachedDetail);

        return cachedDetail;
    }

    /**
     * Returns the default locale's language code, adding a script suffix for Chinese: zh with
     * country CN gives "zh-Hans", zh with any other country (including an empty one) gives
     * "zh-Hant", and any other language such as "en" is returned unchanged.
     */
    private String getUserLanguage() {
        String lang = Locale.getDefault().getLanguage();

        if (lang.equals("zh")) {
            String country = Locale.getDefault().getCountry();

            if (country.equals("CN")) {
                lang += "-Hans";
            } else {
                // e.g. Taiwan, Hong Kong, France, etc
                lang += "-Hant";
            }
        }

        return lang;
    }

    /**
     * Convert a GetActionDetailAppResponse instance to a BeaconActionDetail
     * instance.
     *
     * @param detail
     *         A GetActionDetailsAppResponse instance returned from the server.
     *
     * @return
     *         A BeaconActionDetail instance.
     */
    private BeaconActionDetail convertToBeaconActionDetail(GetActionDetailsAppResponse detail)
    {
        BeaconActionDetail result = new BeaconActionDetail();

        // The matching entry from the current action list supplies fallback values; it is null
        // when the ID is not in the list, and then those fallbacks are skipped.
        BeaconAction action = mService.getActionListManager().getActionByActionId(detail.getActionID());

        result.setName(detail.getName());
        result.setActionId(detail.getActionID());
        
        // A value from the server response takes precedence and the action list entry only fills a
        // gap; if both are missing, the field stays unset.
        if (detail.getTriggerTiming() != null) {
            result.setTriggerTiming(detail.getTriggerTiming());
        } else {
            if (action != null) {
                result.setTriggerTiming(action.getTriggerTiming());
            }
        }

        if(detail.getTriggerDistance() != null){
        	result.setTriggerDistance(detail.getTriggerDistance());
        } else {
        	if(action != null){
        		result.setTriggerDistance(action.getTriggerDistance());
        	}
        }

        // The hash is copied from the action list entry, not from the response, and it is what
        // downloadActionDetail compares later. With no list entry the cached detail has a null
        // hash and is reused only for an action whose hash is also null.
        if(action != null){
        	result.setActionDetailHash(action.getActionDetailHash());
        }
        
        if(action != null){
        	result.setActionDetailHash(action.getActionDetailHash());
        }
        
        result.setTriggerCondition(detail.getTriggerCondition());
        result.setDisplayTitle(detail.getDisplayTitle());
        result.setDisplayText(detail.getDisplayText());
        result.setActive(detail.getActive());
        result.setActionType(detail.getActionType());
        result.setEventId(detail.getEventID());
        result.setParameter(detail.getParameter());
        result.setUrl(detail.getUrl());
        // A null or empty image list from the server leaves the detail with null image entries
        // rather than an empty array.
        result.setImageEntries(convertToImageEntries(detail.getImages()));

        return result;
    }

    /**
     * Builds one entry per image in list order; an empty list gives null rather than a zero-length
     * array, and a null element gives a null slot in the array.
     */
    private static BeaconActionImageEntry[] convertToImageEntries(List<Image> images)
    {
        if (images == null || images.size() == 0) {
            return null;
        }

        int numImages = images.size();
        BeaconActionImageEntry[] entries = new BeaconActionImageEntry[numImages];

        for (int i = 0; i < numImages; i++) {
            entries[i] = convertToImageEntry(images.get(i));
        }

        return entries;
    }

    /**
     * Copies only the image ID, file name and order; the image data itself is fetched separately
     * through downloadImage.
     */
    private static BeaconActionImageEntry convertToImageEntry(Image image)
    {
        if (image == null) {
            return null;
        }

        BeaconActionImageEntry entry = new BeaconActionImageEntry();

        entry.setImageId(image.getImageID());
        entry.setFileName(image.getFilename());
        entry.setOrder(image.getOrder());

        return entry;
    }

    /**
     * Bitmaps keyed by image ID with no eviction, so every downloaded bitmap stays in memory for
     * the life of this object.
     */
    private HashMap<Integer,Bitmap> mCacheImages = new HashMap<Integer, Bitmap>();
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap downloadImage(int imageId)
        throws IOException
    {
        // Same as passing the shared default creator to the two-argument overload.
        return downloadImage(imageId, sDefaultBitmapCreator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap downloadImage(int imageId, BitmapCreator bitmapCreator)
        throws IOException
    {
    	// A cached bitmap is returned whatever bitmapCreator is passed, so a different creator has
    	// no effect once an ID is cached.
    	if(mCacheImages.get(imageId)!=null){
    		return mCacheImages.get(imageId);
    	}
    	
        // Null means the default bitmap creator is used.
        if (bitmapCreator == null) {
            // Lets callers pass null instead of the default creator.
            bitmapCreator = sDefaultBitmapCreator;
        }

        // Check validity of the access token.
        boolean tokenRefreshed = mService.getAccessTokenManager().refreshIfNecessary();
        if (tokenRefreshed == false) {
            throw new IOException("Failed to refresh the access token.");
        }

        // Get the access token from the access token manager.
        String accessToken = mService.getAccessTokenManager().getAccessToken();

        // Application ID.
        int applicationId = mService.getCredentialsManager().getApplicationId();

        // Request the image with the access token.
        GetAppImageResponse image =
            mService.getServerApi().getAppImage(accessToken, applicationId, imageId);

        // If "Invalid Access Token" is returned, do the access token update again.
        StatusCode code = StatusCode.getByCode(image.getStatus());
        // Same single-retry pattern as downloadActionDetail; here the application ID is sent with
        // each request.
        if (code == StatusCode.INVALID_ACCESS_TOKEN) {
            // Force the access token manager to refresh the access token.
            tokenRefreshed = mService.getAccessTokenManager().refresh();
            if (tokenRefreshed == false) {
                throw new IOException("Failed to refresh the access token.");
            }

            // Get the access token from the access token manager.
            accessToken = mService.getAccessTokenManager().getAccessToken();

            // Request the image again with the newer access token.
            image = mService.getServerApi().getAppImage(accessToken, applicationId, imageId);
            code = StatusCode.getByCode(image.getStatus());
        }

        // Check the status code.
        if (code != StatusCode.OK) {
            String message =
                String.format("Failed to download the image (image ID = %d). [%s] %s",
                              imageId, image.getStatus(), image.getStatusMessage());

            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }

            throw new IOException(message);
        }

        // Put the binary image data to the bitmap creator to create an Android
        // bitmap instance.
        String contentType = image.getContentType();
        byte[] imageData   = image.getImageData();
        // Whatever the creator returns is cached and returned, including null.
        Bitmap bitmap      = bitmapCreator.create(contentType, imageData);
        
        // A null bitmap stored here is not treated as a hit by the get check above, so that image
        // ID is downloaded again on the next call.
        mCacheImages.put(imageId, bitmap);
        return bitmap;
    }

    /**************************************************
     * Access to the API of the App SDK (server part)
     */

    /**
     * {@inheritDoc}
     */
    @Override
    public AppSDKApi getServerApi() {
        // Gives direct access to the server API; calls made through it skip the token refresh and
        // retry done by the methods here.
        return mService.getServerApi();
    }

    /**************************************************
     * Log API
     */

    @Override
    public void sendApplicationLog(String eventId, double latitude, double longitude) throws IOException {
        // Check validity of the access token.
        boolean tokenRefreshed = mService.getAccessTokenManager().refreshIfNecessary();
        if (tokenRefreshed == false) {
            throw new IOException("Failed to refresh the access token.");
        }

        // Get the access token from the access token manager.
        String accessToken = mService.getAccessTokenManager().getAccessToken();

        // Developer ID.
        int developerId = mService.getCredentialsManager().getDeveloperId();

        // Application ID.
        int applicationId = mService.getCredentialsManager().getApplicationId();

        // Set log (event log).
        String handsetId = mService.getCredentialsManager().getHandsetId();
        // The timestamp is taken once before the first request, so a retry sends the same device
        // time as the first attempt.
        String timestampOnDevice = TIMESTAMP_FORMAT.get().format(new Date());
        // Locale.US fixes the decimal point whatever the device locale, and %f gives six decimals,
        // e.g. latitude 35.5 is sent as "35.500000".
        String latitudeOnDevice = String.format(Locale.US, "%f", latitude);
        String longitudeOnDevice = String.format(Locale.US, "%f", longitude);

        SetLogAppResponse logApp =
            mService.getServerApi().setLogApp(accessToken, developerId, applicationId,
                                              handsetId, eventId, timestampOnDevice,
                                              latitudeOnDevice, longitudeOnDevice);

        // If "Invalid Access Token" is returned, do the access token update again.
        StatusCode code = StatusCode.getByCode(logApp.getStatus());
        // One forced refresh and one retry, as in the download methods; the request fields other
        // than the token are reused unchanged.
        if (code == StatusCode.INVALID_ACCESS_TOKEN) {
            // Force the access token manager to update the access token.
            tokenRefreshed = mService.getAccessTokenManager().refresh();
            if (tokenRefreshed == false) {
                throw new IOException("Failed to refresh the access token.");
            }

            // Get the access token from the access token manager.
            accessToken = mService.getAccessTokenManager().getAccessToken();

            // Set log again.
            logApp =
                mService.getServerApi().setLogApp(accessToken, developerId, applicationId,
                                                  handsetId, eventId, timestampOnDevice,
                                                  latitudeOnDevice, longitudeOnDevice);
            code = StatusCode.getByCode(logApp.getStatus());
        }

        // Check status code.
        if (code != StatusCode.OK) {
            String message =
                String.format("Failed to send an application log. [%s] %s",
                              logApp.getStatus(), logApp.getStatusMessage());

            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }

            throw new IOException(message);
        }
    }

    /**
     * Starts a new thread per call and returns at once. An IOException is only logged, gated on
     * the service's error log level, and the caller gets no result.
     */
    @Override
    public void sendApplicationLogInBackground(final String eventId, final double latitude,
                                               final double longitude)
    {
        Thread thread = new Thread() {
                public void run() {
                    try {
                        sendApplicationLog(eventId, latitude, longitude);
                    } catch (IOException cause) {
                        if (mService.isLoggable(TAG, Log.ERROR)) {
                            Log.e(TAG, "Failed to send an application log.", cause);
                        }
                    }
                }
            };

        thread.start();
    }

    @Override
    public void sendBeaconLog(BeaconProximity distance, String uuid, int major, int minor,
                              long beaconId, int actionId, int rssi, double latitude,
                              double longitude)
        throws IOException
    {
        // Check validity of the access token.
        boolean tokenRefreshed = mService.getAccessTokenManager().refreshIfNecessary();
        if (tokenRefreshed == false) {
            throw new IOException("Failed to refresh the access token.");
        }

        // Get the access token from the access token manager.
        String accessToken = mService.getAccessTokenManager().getAccessToken();

        // Developer ID.
        int developerId = mService.getCredentialsManager().getDeveloperId();

        // Application ID.
        int applicationId = mService.getCredentialsManager().getApplicationId();

        String handsetId = mService.getCredentialsManager().getHandsetId();
        
        // Numeric fields are sent as decimal strings, e.g. rssi -70 becomes "-70".
        String rssiOnDevice = String.valueOf(rssi);

        String timestampOnDevice = TIMESTAMP_FORMAT.get().format(new Date());
        String latitudeOnDevice = String.format(Locale.US, "%f", latitude);
        String longitudeOnDevice = String.format(Locale.US, "%f", longitude);

        // Converted once before the request and reused unchanged by the retry.
        String distanceAsString = convertProximityName(distance);
        String majorAsString = String.valueOf(major);
        String minorAsString = String.valueOf(minor);

        SetLogBeaconResponse logBeacon =
            mService.getServerApi()
            .setLogBeacon(accessToken, developerId, applicationId,
                          handsetId,
                          distanceAsString,
                          uuid, majorAsString, minorAsString, beaconId, actionId,
                          rssiOnDevice, timestampOnDevice, latitudeOnDevice, longitudeOnDevice);

        // If "Invalid Access Token" is returned, do the access token update again.
        StatusCode code = StatusCode.getByCode(logBeacon.getStatus());
        if (code == StatusCode.INVALID_ACCESS_TOKEN) {
            // Force the access token manager to update the access token.
            tokenRefreshed = mService.getAccessTokenManager().refresh();
            if (tokenRefreshed == false) {
                throw new IOException("Failed to refresh the access token.");
            }

            // Get the access token from the access token manager.
            accessToken = mService.getAccessTokenManager().getAccessToken();

            // Set beacon log again.
            logBeacon =
                mService.getServerApi().setLogBeacon(accessToken, developerId, applicationId,
                                                     handsetId,
                                                     distanceAsString,
                                                     uuid, majorAsString, minorAsString, beaconId,
                                                     actionId, rssiOnDevice, timestampOnDevice,
                                                     latitudeOnDevice, longitudeOnDevice);
            // The status is read again so the check below judges the retried response.
            code = StatusCode.getByCode(logBeacon.getStatus());
        }

        // Check status code.
        if (code != StatusCode.OK) {
            String message =
                String.format("Failed to send a beacon log. [%s] %s",
                              logBeacon.getStatus(), logBeacon.getStatusMessage());

            if (mService.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, message);
            }

            throw new IOException(message);
        }
    }

    /**
     * Sends a null proximity, and the constant named NONE, as "UNKNOWN"; any other constant is
     * sent under its enum name.
     */
    private String convertProximityName(BeaconProximity distance) {
        String distanceAsString;

        if (distance == null || distance.name() == "NONE") {
            distanceAsString = "UNKNOWN";
        } else {
            distanceAsString = distance.name();
        }

        return distanceAsString;
    }

    /**
     * Fire-and-forget counterpart of sendBeaconLog: one new thread per call, with an IOException
     * only logged.
     */
    @Override
    public void sendBeaconLogInBackground(
                          final BeaconProximity distance, final String uuid, final int major,
                          final int minor, final long beaconId, final int actionId, final int rssi,
                          final double latitude, final double longitude)
    {
        Thread thread = new Thread() {
                public void run() {
                    try {
                        sendBeaconLog(distance, uuid, major, minor, beaconId, actionId, rssi, latitude, longitude);
                    } catch (IOException cause) {
                        if (mService.isLoggable(TAG, Log.ERROR)) {
                            Log.w(TAG, "Failed to send a beacon log.", cause);
                        }
                    }
                }
            };

        thread.start();
    }

    @Override
    public int getLogLevel(String tag) {
        // Log levels are kept per tag by the service; this method and setLogLevel only pass calls
        // through.
        return mService.getLogLevel(tag);
    }

    @Override
    public boolean setLogLevel(String tag, int level) {
        // The boolean result comes from the service unchanged.
        return mService.setLogLevel(tag, level);
    }

    //##################################
    // Action List Refresh
    //##################################
    @Override
    public boolean isActionListAutoRefresh() {
        // Auto-refresh state lives in the service's action-list refresh manager, not in this
        // object.
        return mService.getActionListRefreshManager().isAutoRefresh();
    }
    
    @Override
    public void setActionListAutoRefresh(boolean auto) {
    	mService.getActionListRefreshManager().setAutoRefresh(auto);
    }

    //##################################
    // Environmental variables
    //##################################
    @Override
    public void setReceiveBeaconDataPeriod(long scanPeriod) {
        // The scan timing and beacon data settings below are passed to the service without any
        // validation here; their units and valid ranges are up to the service.
        mService.setReceiveBeaconDataPeriod(scanPeriod);
    }
    
    @Override
    public void setScanPeriod(long scanPeriod) {
    	mService.setScanPeriod(scanPeriod);
    }
    
    @Override
    public void setBetweenScanPeriod(long betweenScanPeriod) {
    	mService.setBetweenScanPeriod(betweenScanPeriod);
    }
    
    @Override
    public void setOnlyFireEventClosest(boolean isOnlyFireEventClosest) {
    	// Passed to the service unchanged; how closest-only firing is applied is up to the
    	// service.
    	mService.setOnlyFireEventClosest(isOnlyFireEventClosest);
    }
    
    @Override
    public void setNeedCollectBeaconDataCount(long needCollectBeaconDataCount){
    	mService.setNeedCollectBeaconDataCount(needCollectBeaconDataCount);
    }
    
}
