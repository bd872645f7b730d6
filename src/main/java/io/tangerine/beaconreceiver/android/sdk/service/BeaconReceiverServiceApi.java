package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;

import io.tangerine.beaconreceiver.android.sdk.AppSDKApi;

import java.io.IOException;

/**
 * Provides public APIs as Tangerine Beacon Receiver SDK.<br/>
 * This interface is passed to
 * {@link BeaconReceiverServiceListener#onBeaconReceiverConnected(BeaconReceiverServiceApi)}.
 */
public interface BeaconReceiverServiceApi {
  
  /**
   * Returns developer ID.
   */
  public int getDeveloperId();

  /**
   * Sets developer ID.
   */
  public BeaconReceiverServiceApi setDeveloperId(int developerId);

  /**
   * Returns application ID.
   */
  public int getApplicationId();

  /**
   * Sets application ID.
   */
  public BeaconReceiverServiceApi setApplicationId(int applicationId);
  
  /**
   * Returns handset ID.
   */
  public String getHandsetId();

  /**
   * Sets handset ID.
   */
  public BeaconReceiverServiceApi setHandsetId(String handsetId);

  /**
   * Returns access token.
   */
  public String getAccessToken();

  /**
   * Sets access token.<br/>
   * <br/>
   * Can be used to restore the access token received in
   * {@code BeaconReceiverServiceListener.onAccessTokenRefreshed}.
   */
  public BeaconReceiverServiceApi setAccessToken(String accessToken);

  /**
   * Returns access token expiration date.
   */
  public long getAccessTokenExpirationDate();

  /**
   * Sets access token expiration date.
   */
  public BeaconReceiverServiceApi setAccessTokenExpirationDate(long expirationDate);

  /**
   * Starts BLE scanning and receives beacon advertisements.<br/>
   * <br/>
   * The result is reported by
   * {@link BeaconReceiverServiceListener#onStartScanning(boolean, String)}.
   */
  public void startScanning();

  /**
   * Stops BLE scanning.
   */
  public void stopScanning();

  /**
   * Returns {@code true} if scanning.
   * @return {@code true}: scanning, {@code false}: otherwise
   */
  public boolean isScanning();

  /**
   * Returns action list or {@code null} if action list is not prepared.
   */
  public BeaconReceiverActionList getActionList();

  /**
   * Sets action list.<br/>
   * <br/>
   * Can be used to restore the action list received in
   * {@code BeaconReceiverServiceListener.onActionListRefreshed}.
   */
  public BeaconReceiverServiceApi setActionList(BeaconReceiverActionList actionList);

  /**
   * Refreshes action list.
   */
  public void refreshActionList();

  /**
   * Downloads {@link BeaconActionDetail}.<br/>
   * <br/>
   * Application should call this method in worker thread.
   * @param action
   * @return action detail
   * @throws IOException
   */
  public BeaconActionDetail downloadActionDetail(BeaconAction action) throws IOException;

  /**
   * Downloads image to a new Bitmap object.<br/>
   * <br/>
   * Application should call this method in worker thread.
   * @param imageId
   * @return downloaded image
   * @throws IOException
   */
  public Bitmap downloadImage(int imageId) throws IOException;

  /**
   * Downloads image to a Bitmap object created by {@code creator}.<br/>
   * <br/>
   * Application should call this method in worker thread.
   * @param imageId
   * @param creator
   * @return downloaded image
   * @throws IOException
   */
  public Bitmap downloadImage(int imageId, BitmapCreator creator) throws IOException;
  
  /**
   * Returns server API.
   */
  public AppSDKApi getServerApi();
  
  /**
   * Sends application log in the calling thread.<br/>
   * <br/>
   * Application is blocked while sending the log.
   * @throws IOException if sending log fails.
   */
  public void sendApplicationLog(String application, double latitude, double longitude) throws IOException;
  
  /**
   * Sends application log in background worker thread.<br/>
   * <br/>
   * This method returns immediately even though log is not actually sent.
   */
  public void sendApplicationLogInBackground(String application, double latitude, double longitude);

  /**
   * Sends beacon log in the calling thread.<br/>
   * <br/>
   * Application is blocked while sending the log.
   * @throws IOException if sending log fails.
   */
  public void sendBeaconLog(BeaconProximity proximity, String handsetAddress, int appId, int actionId, 
      long timeMillis, int actionResult, int requiredLevel, double latitude, double longitude) throws IOException;
  
  /**
   * Sends beacon log in background worker thread.<br/>
   * <br/>
   * This method returns immediately even though log is not actually sent.
   */
  public void sendBeaconLogInBackground(BeaconProximity proximity, String handsetAddress, int appId, int actionId, 
      long timeMillis, int actionResult, int requiredLevel, double latitude, double longitude);
  
  /**
   * Returns log level for specified tag.
   * @param tag log tag
   * @return log level
   */
  public int getLogLevel(String tag);
  
  /**
   * Changes log level for specified tag.
   * @param tag log tag
   * @param level log level: Android.util.Log.VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT
   * @return true: success
   */
  public boolean setLogLevel(String tag, int level);
  
  /**
   * Returns whether the action list is refreshed automatically.
   */
  public boolean isActionListAutoRefresh();
  
  /**
   * Sets whether the action list is refreshed automatically.
   */
  public void setActionListAutoRefresh(boolean enable);
  
  /**
   * Updates the target UUIDs.
   */
  public void updateUuids();
  
  public void setScanPeriod(long scanPeriod);
  
  public void setBetweenScanPeriod(long betweenScanPeriod);
  
  /**
   * @param isOnlyFireEventClosest true 一次最多只触发一个event,而且是最近的 ; false 离得近的beacon都触发
   */
  public void setOnlyFireEventClosest(boolean isOnlyFireEventClosest);

  /**
   * Sets the beacon data receive period.
   */
  public void setReceiveBeaconDataPeriod(long receiveBeaconDataPeriod);
  
  
  /**
   * Sets the number of beacon data to collect.
   * @param beaconDataCount
   */
  public void setNeedCollectBeaconDataCount(long beaconDataCount);
}
