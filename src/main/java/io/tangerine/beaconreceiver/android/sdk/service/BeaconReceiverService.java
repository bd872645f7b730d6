/*
 * Runs BLE beacon scanning as an Android bound service and holds the managers, server API and
 * worker task that the rest of the SDK reaches through package-private getters. Clients bind
 * through the static start(), whose connection registers a listener once connected; stop()
 * unregisters that listener and then unbinds. startScanning() checks the adapter and the target
 * UUIDs, starts a ServiceTask and the LE scan, tells the listeners the result, and then begins a
 * timer cycle that stops and restarts the scan. The volatile mScanning flag is shared with the
 * timer threads and is changed inside blocks synchronized on the service. Per-tag log thresholds
 * live in a map that every log call checks.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.AppSDKApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for Tangerine Beacon Receiver.<br/>
 * Applications should use {@link #start(Context, BeaconReceiverServiceListener)} to bind this service.
 */
public class BeaconReceiverService extends Service {
  private static final String TAG = "Tangerine.BeaconReceiverService";
  private static final long RESTART_SCANNER_PERIOD = 1000;

  private BluetoothAdapter mBluetoothAdapter;
  private BluetoothAdapter.LeScanCallback mLeScanCallback;
  private List<BeaconReceiverServiceListener> mListeners;
  private CredentialsManager mCredentialsManager;
  private AccessTokenManager mAccessTokenManager;
  private ActionListManager mActionListManager;
  private ActionListRefreshManager mActionListRefreshManager;
  private ServiceTask mServiceTask;
  private AppSDKApi mServerApi;
  /**
   * Read from timer threads and binder calls; writes happen in startScanning() and
   * stopScanningIfDoing() under a lock on the service.
   */
  private volatile boolean mScanning;
  private Timer mRestartScannerTimer;
  private boolean mRestartScannerPeriodically;
  /**
   * Maps each log tag to the lowest Log level that is still printed.
   */
  private Map<String, Integer> mLogLevels;

  /**
   * Both periods are in milliseconds, default to 0 and are used as Timer delays; Timer.schedule
   * throws IllegalArgumentException on a negative delay.
   */
  private long scanPeriod;
  private long betweenScanPeriod;
  private long receiveBeaconDataPeriod;

  /**
   * Each scan cycle replaces these, so only the most recent pair can be cancelled.
   */
  private Timer stopTimer;
  private Timer startTimer;
  private boolean isOnlyFireEventClosest;

  private long needCollectBeaconDataCount;

  /**
   * Service creation callback.<br/>
   * Applications must not call this method directly.
   */
  @Override
  public void onCreate() {
    // Set before getBluetoothAdapter() so that its error logging already uses the configured
    // thresholds.
    mLogLevels = getLogLevels();
    // Null when Bluetooth is unavailable; startScanning() checks for this before any scan call.
    mBluetoothAdapter = getBluetoothAdapter();
    mLeScanCallback = new ScanCallback(this);
    mListeners = new ArrayList<BeaconReceiverServiceListener>();
    mCredentialsManager = new CredentialsManager();
    mAccessTokenManager = new AccessTokenManager(this);
    mActionListManager = new ActionListManager(this);
    mActionListRefreshManager = new ActionListRefreshManager(this);
    mServerApi = new AppSDKApi();
    mRestartScannerTimer = new Timer(false);
    mRestartScannerPeriodically = true;
  }

  /**
   * Service destruction callback.<br/>
   * Applications must not call this method directly.
   */
  @Override
  public void onDestroy() {
    // Scanning stops before the worker is asked to end, and then the timers are cancelled.
    stopScanningIfDoing();
    if (mServiceTask != null) mServiceTask.requestDestory();
    mRestartScannerTimer.cancel();
    mActionListRefreshManager.requestStop();
  }

  private Map<String, Integer> getLogLevels() {
    Map<String, Integer> logLevels = new HashMap<String, Integer>();
    logLevels.put("Tangerine.AccessTokenManager", Log.WARN);
    logLevels.put("Tangerine.ActionListManager", Log.WARN);
    logLevels.put("Tangerine.ActionListRefreshManager", Log.WARN);
    logLevels.put("Tangerine.BeaconReceiverServiceApi", Log.WARN);
    logLevels.put("Tangerine.BeaconReceiverService", Log.WARN);
    logLevels.put("Tangerine.ScanCallback", Log.WARN);
    logLevels.put("Tangerine.ServiceTask", Log.WARN);
    return logLevels;
  }

  /**
   * Logs when the threshold is at or below the level. For example, with a tag at WARN (5), DEBUG
   * (3) is dropped and ERROR (6) is printed. A missing map or an unknown tag logs everything.
   */
  boolean isLoggable(String tag, int level) {
    if (mLogLevels == null) return true;
    Integer value = mLogLevels.get(tag);
    if (value == null) return true;
    if (value <= level) return true;
    return false;
  }

  /**
   * Returns 0 for a null or unknown tag, a value below every Log level constant.
   */
  int getLogLevel(String tag) {
    if (tag == null) return 0;
    Integer value = mLogLevels.get(tag);
    if (value == null) return 0;
    return value;
  }

  /**
   * Only tags added in getLogLevels() can be changed, so no tag can be added after onCreate.
   */
  boolean setLogLevel(String tag, int level) {
    if (tag == null) return false;
    if (!mLogLevels.containsKey(tag)) return false;
    mLogLevels.put(tag, level);
    return true;
  }

  private BluetoothAdapter getBluetoothAdapter() {
    BluetoothManager manager = getBluetoothManager();
    if (manager == null) {
      if (isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Bluetooth manager is not available.");
      return null;
    }
    BluetoothAdapter adapter = manager.getAdapter();
    if (adapter == null) {
      if (isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Bluetooth adapter is not available.");
      return null;
    }
    return adapter;
  }

  private BluetoothManager getBluetoothManager() {
    return (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
  }

  /**
   * Service binder callback.<br/>
   * Applications must not call this method directly.
   */
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ApiImpl inside a ServiceBinder, which BeaconReceiverServiceConnection
    // casts back to reach it.
    ApiImpl impl = new ApiImpl(this);
    return new ServiceBinder(impl);
  }

  /**
   * Service unbinder callback.<br/>
   * Applications must not call this method directly.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    // Drops every listener, not only the unbinding client's. Returning false means onRebind() is
    // not called on a later bind.
    stopScanningIfDoing();
    mListeners.clear();
    return false;
  }

  /**
   * Starts this service if not started and binds.<br/>
   * This method is well-formed version of bindService(Intent, ServiceConnection, int).
   * @param context
   * @param listener
   * @return connection to pass to {@link #stop(Context, BeaconReceiverServiceConnection)}
   * @throws IllegalArgumentException if {@code context} is null.
   * @throws IllegalArgumentException if {@code listener} is null.
   */
  public static BeaconReceiverServiceConnection start(Context context, BeaconReceiverServiceListener listener) {
    if (context == null) throw new IllegalArgumentException("context is null.");
    if (listener == null) throw new IllegalArgumentException("listener is null.");
    BeaconReceiverServiceConnection conn = new BeaconReceiverServiceConnection(listener);
    Intent intent = new Intent(context, BeaconReceiverService.class);
    // BIND_AUTO_CREATE creates the service if it is not running. The listener is registered later,
    // in onServiceConnected().
    context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    return conn;
  }

  /**
   * Unregisters the listener and unbinds this service.<br/>
   * This method is well-formed version of unbindService(ServiceConnection).
   * @param context
   * @param conn
   * @throws IllegalArgumentException if context is null.
   * @throws IllegalArgumentException if conn is null.
   */
  public static void stop(Context context, BeaconReceiverServiceConnection conn) {
    if (context == null) throw new IllegalArgumentException("context is null.");
    if (conn == null) throw new IllegalArgumentException("conn is null.");
    // Unregistering before unbinding stops events reaching the listener. If the connection never
    // connected, this call does nothing.
    conn.unregisterListener();
    context.unbindService(conn);
  }

  /**
   * Registers listener to receive service event.<br/>
   * <br/>
   * Listener is not unregistered automatically.<br/>
   * Registering same listener multiple times is not recommended. 
   * @param listener
   */
  void registerListener(BeaconReceiverServiceListener listener) {
    if (listener == null) return;
    // ArrayList accepts duplicates, so a listener added twice gets each event twice, and remove()
    // takes out only one copy.
    mListeners.add(listener);
  }

  /**
   * Unregisters listener if registered.
   * @param listener
   */
  void unregisterListener(BeaconReceiverServiceListener listener) {
    if (listener == null) return;
    mListeners.remove(listener);
  }

  /**
   * Returns the live list, so callers see and affect later registrations.
   */
  List<BeaconReceiverServiceListener> getListeners() {
    return mListeners;
  }

  CredentialsManager getCredentialsManager() {
    return mCredentialsManager;
  }

  AccessTokenManager getAccessTokenManager() {
    return mAccessTokenManager;
  }

  ActionListManager getActionListManager() {
    return mActionListManager;
  }

  ActionListRefreshManager getActionListRefreshManager() {
    return mActionListRefreshManager;
  }

  ServiceTask getServiceTask() {
    return mServiceTask;
  }
  
  AppSDKApi getServerApi(){
    return mServerApi;
  }

  /**
   * Starts BLE scanning and receives beacon advertisements.<br/>
   * <br/>
   * The result is reported by
   * {@link BeaconReceiverServiceListener#onStartScanning(boolean, String)}.
   */
  void startScanning() {
    // An active scan is reported as a success and is not restarted.
    if (mScanning) {
      if (isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "startScanning(): Already scanning.");
      notifyStartScanning(true, "Already scanning.");
      return;
    }
    if (mBluetoothAdapter == null) {
      if (isLoggable(TAG, Log.ERROR)) Log.e(TAG, "startScanning(): Bluetooth adapter is not available.");
      notifyStartScanning(false, "Bluetooth adapter is not available.");
      return;
    }
    if (!mBluetoothAdapter.isEnabled()) {
      if (isLoggable(TAG, Log.ERROR)) Log.e(TAG, "startScanning(): Bluetooth is not enabled.");
      notifyStartScanning(false, "Bluetooth is not enabled.");
      return;
    }
    // The UUIDs are only checked for null and logged here; callStartLeScanSafely() starts the scan
    // without a UUID filter.
    UUID[] uuids = mActionListManager.getUUIDs();
    if (uuids == null) {
      if (isLoggable(TAG, Log.ERROR)) Log.e(TAG, "startScanning(): Failed to get target UUIDs.");
      notifyStartScanning(false, "Failed to get target UUIDs.");
      return;
    }
    // The worker is started before the scan call, so it is running even when startLeScan() then
    // returns false.
    mServiceTask = new ServiceTask(this);
    mServiceTask.start();
    synchronized (BeaconReceiverService.this) {
      // Holding the lock keeps this write from interleaving with stopScanningIfDoing() and
      // RestartScannerTask.
      mScanning = callStartLeScanSafely();
    }
    if (!mScanning) {
      if (isLoggable(TAG, Log.ERROR)) Log.e(TAG, "startScanning(): BluetoothAdapter.startLeScan() failed.");
      notifyStartScanning(false, "BluetoothAdapter.startLeScan() failed.");
      return;
    }
    if (isLoggable(TAG, Log.INFO)) Log.i(TAG, "startScanning(): Scanning started.");
    if (isLoggable(TAG, Log.INFO)) {
      for (int i = 0; i < uuids.length; ++i) {
        // For example, the second of three UUIDs prints as "UUID [2/3] " followed by the UUID
        // string.
        String message = String.format("UUID [%d/%d] %s", i + 1, uuids.length, uuids[i].toString());
        Log.i(TAG, message);
      }
    }
    notifyStartScanning(true, "Scanning started.");
    
    // The periods are read once here and passed on, so setter changes take effect only at the next
    // startScanning().
    registTimerForPeriodRestartScan(scanPeriod,betweenScanPeriod);
  }

  /**
   * Alternates scanning for {@code stopScanDelay} ms and pausing for {@code startScanDelay} ms
   * while scanning is active.
   */
  private void registTimerForPeriodRestartScan(final long stopScanDelay,final long startScanDelay) {
    
    // Every restart re-enters this method, so once mScanning is false the cycle ends here by
    // stopping the scan and cancelling both timers.
    if(!mScanning){
      callStopLeScanSafely();
      stopPeriodTimer();
      return;
    }
    
    // With scanPeriod 5000 and betweenScanPeriod 2000, the scan runs for 5 s, stops, restarts 2 s
    // later and schedules the next round. Each new Timer starts its own thread.
    stopTimer = new Timer(false);
    stopTimer.schedule(new TimerTask() {
      
      @Override
      public void run() {
        
        callStopLeScanSafely();
        
        startTimer = new Timer(false);
        startTimer.schedule(new TimerTask() {
          
          @Override
          public void run() {
            // The result is ignored, so mScanning stays true even if this restart fails.
            callStartLeScanSafely();
            registTimerForPeriodRestartScan(stopScanDelay,startScanDelay);
          }
        }, startScanDelay);
      }
    }, stopScanDelay);
    
  }

  /**
   * Exceptions from one listener are caught so that the remaining listeners are still notified.
   */
  private void notifyStartScanning(boolean success, String message) {
    for (BeaconReceiverServiceListener listener : mListeners) {
      try {
        listener.onStartScanning(success, message);
      } catch (Throwable ex) {
        // Exceptions thrown by listeners are ignored.
      }
    }
  }

  /**
   * Stops BLE scanning.
   */
  void stopScanning() {
    
    if(mScanning){
      // mServiceTask is non-null here because startScanning() assigns it before mScanning can
      // become true.
      mServiceTask.requestStopScan();
    }
    
    stopPeriodTimer();
    
    stopScanningIfDoing();
  }

  private void stopPeriodTimer() {
    if(startTimer!=null){
      startTimer.cancel();
    }
    
    if(stopTimer!=null){
      stopTimer.cancel();
    }
  }

  /**
   * Returns true if this application is scanning.
   * @return true: scanning, false: not scanning
   */
  boolean isScanning() {
    return mScanning;
  }

  /**
   * The check and the clear happen under one lock so that only one caller goes on to call
   * stopLeScan().
   */
  private void stopScanningIfDoing() {
    synchronized (BeaconReceiverService.this) {
      if (!mScanning) return;
      mScanning = false;
    }
    callStopLeScanSafely();
  }

  private void startRestartScannerTask() {
    mRestartScannerTimer = new Timer(false);
    mRestartScannerTimer.schedule(new RestartScannerTask(), RESTART_SCANNER_PERIOD);
  }

  /**
   * Stops and restarts the scan as one step under the service lock, and skips the restart once
   * scanning has ended. It is scheduled by startRestartScannerTask() after RESTART_SCANNER_PERIOD
   * ms.
   */
  private class RestartScannerTask extends TimerTask {
    @Override
    public void run() {
      synchronized (BeaconReceiverService.this) {
        if (!mScanning) return;
        callStopLeScanSafely();
        callStartLeScanSafely();
      }
    }
  };

  /**
   * Any exception, including a NullPointerException when the adapter is null, is logged and
   * returned as false.
   */
  private boolean callStartLeScanSafely() {
    try {
      return mBluetoothAdapter.startLeScan(mLeScanCallback);
    } catch (Exception ex) {
      if (isLoggable(TAG, Log.WARN)) Log.w(TAG, "startLeScan() failed.", ex);
      return false;
    }
  }

  /**
   * Failures are logged at WARN and are not passed on to the caller.
   */
  private void callStopLeScanSafely() {
    try {
      mBluetoothAdapter.stopLeScan(mLeScanCallback);
    } catch (Exception ex) {
      if (isLoggable(TAG, Log.WARN)) Log.w(TAG, "stopLeScan() failed.", ex);
    }
  }

  public void setScanPeriod(long scanPeriod) {
    this.scanPeriod = scanPeriod;
  }

  public void setBetweenScanPeriod(long betweenScanPeriod) {
    this.betweenScanPeriod = betweenScanPeriod;
  }

  public boolean isOnlyFireEventClosest() {
    return isOnlyFireEventClosest;
  }

  public void setOnlyFireEventClosest(boolean isOnlyFireEventClosest) {
    this.isOnlyFireEventClosest = isOnlyFireEventClosest;
  }

  public long getReceiveBeaconDataPeriod() {
    return receiveBeaconDataPeriod;
  }

  public void setReceiveBeaconDataPeriod(long receiveBeaconDataPeriod) {
    this.receiveBeaconDataPeriod = receiveBeaconDataPeriod;
  }


  /**
   * Only stored and returned here.
   */
  public void setNeedCollectBeaconDataCount(long needCollectBeaconDataCount) {
    this.needCollectBeaconDataCount = needCollectBeaconDataCount;
  }

  public long getNeedCollectBeaconDataCount(){
    return needCollectBeaconDataCount;
  }
  
}
