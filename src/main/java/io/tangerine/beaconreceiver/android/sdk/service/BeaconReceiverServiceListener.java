package io.tangerine.beaconreceiver.android.sdk.service;

import android.bluetooth.BluetoothDevice;

/**
 * Defines interface to receive messages from BeaconReceiverService.<br/>
 * An instance of this interface is registered by calling 
 * BeaconReceiverService.start(Context, BeaconReceiverServiceListener).
 */
public interface BeaconReceiverServiceListener {

  /**
   * Called when the service is connected.
   * @param api API interface
   */
  public void onBeaconReceiverConnected(BeaconReceiverServiceApi api);

  /**
   * Called when the service is disconnected.<br/>
   * <br/>
   * Client should forget BeaconReceiverServiceApi object.
   */
  public void onBeaconReceiverDisconnected();

  /**
   * Called with the result of starting BLE scanning.
   * @param success {@code true}: scanning started / {@code false}: something went wrong
   * @param message for log
   */
  public void onStartScanning(boolean success, String message);

  /**
   * Called on access token refreshed.
   * @param accessToken Access token
   * @param expirationDate Access token expiration date
   */
  public void onAccessTokenRefreshed(String accessToken, long expirationDate);

  /**
   * Called on refresh action list completed.
   * @param actionList BeaconReceiverActionList
   */
  public void onActionListRefreshed(BeaconReceiverActionList actionList);

  /**
   * Called on IBeacon packet is found by BLE scanning.
   * @param device BLE device
   * @param rssi Received signal strength
   * @param packet IBeacon packet
   */
  public void onIBeaconPacketScanned(BluetoothDevice device, int rssi, IBeaconPacket packet);

  /**
   * Called on BeaconReceiver packet is found by BLE scanning.
   * @param device BLE device
   * @param rssi Received signal strength
   * @param packet BeaconReceiver packet
   */
  public void onBeaconReceiverPacketScanned(BluetoothDevice device, int rssi, BeaconReceiverPacket packet);

  /**
   * Called on application detected area event.
   * @param reaction {@link BeaconAreaEvent} that this application detected
   * @param action BeaconAction for this area event
   */
  public void onAreaEvent(BeaconAreaEvent reaction, BeaconAction action);

  /**
   * Called on completed an action.
   * @param reaction {@link BeaconAreaEvent} that this application detected
   * @param action completed BeaconAction
   * @param timeOver true: too long action, false: returns quickly
   */
  public void onTakeAction(BeaconAreaEvent reaction, BeaconAction action, boolean timeOver);

  /**
   * Called on receive beacon data.
   */
  public void onReceiveBeaconData(ServiceTask.Data receiverBeaconData);
  
  /**
   * Called on unexpected exception in worker thread.
   */
  public void onException(Exception ex);
  
  /**
   * Called on detect beacon
   * @param beaconAreaEvent beacon event
   * @param isInRegion (true:relative event maybe occurred false:relative event end)
   */
  public void onDetectBeacon(BeaconAreaEvent beaconAreaEvent, boolean isInRegion);
  
}
