/*
 * Connects an app to a background beacon-receiver service and turns the service's scan callbacks
 * into listener calls. The constructor starts the service. The service later calls
 * onBeaconReceiverConnected with an api object, which is configured from the stored settings and
 * then wakes any waiting worker threads. The public request methods check the network or Bluetooth
 * on the caller's thread, then start a short worker thread that waits up to THREAD_TIMEOUT for the
 * connection before calling the api. When a beacon action fires, onTakeAction rate-limits it
 * through the database helper, downloads the action detail and image, notifies the listener,
 * updates per-site store-event records and queues a log with the current location. The shared
 * state is mApi, mStarting and the mBeacons cache that getActionList fills.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.tangerine.beaconreceiver.android.sdk.db.StoreEventData;
import io.tangerine.beaconreceiver.android.sdk.db.TGRDatabaseHelper;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAction;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconActionDetail;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconActionImageEntry;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAreaEvent;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAreaEventType;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconProximity;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverActionList;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverPacket;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverService;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceApi;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceConnection;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceListener;
import io.tangerine.beaconreceiver.android.sdk.service.IBeaconPacket;
import io.tangerine.beaconreceiver.android.sdk.service.ServiceTask;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Acts as the service's listener; several callbacks only log or do nothing, while
 * onBeaconReceiverConnected, onDetectBeacon, onTakeAction and onException do real work.
 */
public class BeaconReceiverController implements BeaconReceiverServiceListener {

  // ------------------------------------------------
  // constant
  // ------------------------------------------------
  private final String TAG = "BeaconReceiver";
  /**
   * The longest time in milliseconds a worker thread waits for the connection, and only while
   * mStarting is true; onBeaconReceiverConnected can wake it sooner with notify.
   */
  private static final int THREAD_TIMEOUT = 3000;
  /**
   * These scan settings are stored here so onBeaconReceiverConnected can push them into the api.
   * The setters further down also forward a new value at once if the api is already connected.
   */
  private long scanPeriod = 1500; //milliseconds
  private long betweenScanPeriod = 0;
  /**
   * Passed to isOverEnoughTimeToDoAction in onTakeAction; unlike the settings around it, this
   * value is never given to mApi.
   */
  private long doActionPeriod = 30;
  private boolean isOnlyFireEventClosest = false;
  private long receiveBeaconDataPeriod = 2000;
  private long needCollectBeaconDataCount = 3;
  /**
   * Pretty printing makes toJson produce many lines, which getActionList and getBeaconList split
   * on newlines and log one line at a time.
   */
  private static final Gson sGson = new GsonBuilder().setPrettyPrinting().create();

  private Socket socket;

  // ------------------------------------------------
  // member variable
  // ------------------------------------------------
  private String mSync = "BeaconReceiverControllerSync";
  /**
   * An action-type id filter read by isTargetActionType; it starts as All, and initialize replaces
   * it only with an id that passes validation.
   */
  private int mActionType;
  private int mDeveloperId;
  private int mApplicationId;
  private boolean isDebugEnable;
  /**
   * Read only in onBeaconReceiverConnected to build the handset id, so a new mode takes effect
   * only if it is set before the service connects.
   */
  private HandsetId.Type mHandsetIdMode = HandsetId.Type.Imei;
  private Context mContext;
  private LocationManager mLocationManager;
  /**
   * True from a successful service start until the connection callback; the worker threads wait
   * only while this is set.
   */
  private boolean mStarting;
  private BeaconReceiverListener mBeaconReceiverApplicationListener;
  /**
   * Maps beaconId to a Beacon carrying site and floor names. getActionList fills it, and
   * notifyBeaconReceiverApplicationListener and getBeaconList read it.
   */
  private HashMap<Integer, Beacon> mBeacons = new HashMap<Integer, Beacon>();
  private BeaconReceiverServiceConnection mConnection;
  /**
   * Assigned only in onBeaconReceiverConnected, so it stays null until the service connects.
   */
  private BeaconReceiverServiceApi mApi;

  // ------------------------------------------------
  // Thread
  // ------------------------------------------------
  private Thread mInitializeThread;
  /**
   * Each field holds the latest thread of its kind so onBeaconReceiverConnected can notify it;
   * starting a new request overwrites the previous reference.
   */
  private Thread mStartScanningThread;
  private Thread mStopScanningThread;
  private Thread mUpdateActionListThread;
  private Thread mUpdateUuidListThread;
  private Thread mSendApplicationLogThread;

  // ------------------------------------------------
  // Processor operation class
  // ------------------------------------------------

  private TGRDatabaseHelper mTGRDatabaseHelper;

  // ------------------------------------------------
  // Constructor
  // ------------------------------------------------
  public BeaconReceiverController(Context applicationContext, BeaconReceiverListener beaconReceiverApplicationListener) {
    mStarting = false;
    mActionType = ActionType.All.getId();
    // Starts the service at construction, so requests made before the connection arrives still
    // work, because their threads wait for it.
    start(applicationContext, beaconReceiverApplicationListener);
  }
  // ------------------------------------------------
  // Public method
  // ------------------------------------------------
  public void setLocationManager(LocationManager locationManager){
    // Supplies latitude and longitude for the logs; while it is null, 0 and 0 are sent in their
    // place.
    this.mLocationManager = locationManager;
  }
  /**
   * Returns false and changes nothing for an unknown action type. The ids are stored here but
   * reach mApi only in onBeaconReceiverConnected, so calling this after the connection leaves the
   * api's ids unchanged.
   */
  public boolean initialize(int applicationId, int developerId, int actionType) {
    // TypeCheck
    if (!ActionTypeChecker.isId(actionType)) {
      if (isDebugEnable) {
        Log.d("BeaconReceiver", "Unkwon ActionT1ype.");
      }
      return false;
    }
    mActionType = actionType;
    mDeveloperId = developerId;
    mApplicationId = applicationId;


    // Stops a running scan before the background thread reloads the action list.
    if (mApi != null){
      if( mApi.isScanning()) {
        mApi.stopScanning();
      }
    }
    Thread t;
    // The thread is started and then recorded, so that onBeaconReceiverConnected can notify it if
    // it is still waiting.
    synchronized (mSync) {
      t = new InitializeThread();
      t.start();
      mInitializeThread = t;
    }
    return true;
  }

  /**
   * Returns the versionName of the package that mContext belongs to, or an empty string if the
   * package lookup fails.
   */
  public String getTangerineSDKVersion() {
    PackageManager pm = mContext.getPackageManager();
    String version = "";
    try {
      PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
      version = info.versionName;

    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }
  public void release() {
    // Does nothing unless start stored both a context and a connection; a failed service start
    // leaves mConnection unset.
    if(null==mContext||null==mConnection) return;
    BeaconReceiverService.stop(mContext, mConnection);
  }

  /**
   * A return of true means either that a scan was already running or that the start thread was
   * launched. The thread can still give up later if the api never connects.
   */
  public boolean startScanning() {

    // ネットワークチェック
    if (!isNetworkAvailable()) {
      // Both the network failure and the Bluetooth failure are reported with the NetworkAuth error
      // type before returning false.
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkAuth, "Failed to get an access token from the server on startScanning().");
      return false;
    }

    // BluetoothCheck
    if (!bluetoothCheck()) {
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkAuth, "Bluetooth is not available.");
      return false;
    }

    // When a scan is already running, no thread is created.
    if (mApi != null) {
      if( mApi.isScanning() == true){
        if (isDebugEnable) {
          Log.d(TAG, "Already scanning. - 1");
        }
        return true;
      }
    }

    Thread t;
    synchronized (mSync) {
      t = new ScanStartThread();
      t.start();
      mStartScanningThread = t;
    }
    return true;
  }


  public void stopScanning() {

    // A stop thread is created only when the api exists and is scanning; in every other case this
    // call only logs.
    if (mApi != null && mApi.isScanning() == true){
      Thread t;
      synchronized (mSync) {
        t = new StopScanningThread();
        t.start();
        mStopScanningThread = t;
      }
    }else if (isDebugEnable) {
      Log.d("BeaconReceiver", "Already scaning stopped.");
    }
  }


  /**
   * Returns true once the refresh thread has started; the refresh itself runs later on that
   * thread.
   */
  public boolean updateActions() {

    if (!isNetworkAvailable()) {
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkActionList, "Cannot update the action list because the network is not connected.");
      return false;
    }

    Thread t;
    synchronized (mSync) {
      t = new UpdateActionListThread();
      t.start();
      mUpdateActionListThread = t;
    }
    return true;
  }

  /**
   * Returns true once the uuid update thread has started, with the same network precondition as
   * updateActions.
   */
  public boolean updateUuids() {

    if (!isNetworkAvailable()) {
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkUuidList, "Cannot update the uuid list because the network is not connected.");
      return false;
    }

    Thread t;
    synchronized (mSync) {
      t = new UpdateUuidListThread();
      t.start();
      mUpdateUuidListThread = t;
    }
    return true;
  }
  /**
   * Synchronized on the controller, so concurrent callers from worker threads and the action path
   * rebuild the cache one at a time. Returns null when the network is down, when mApi is not
   * connected or when the api has no action list.
   */
  public synchronized Action[] getActionList(){
    if (!isNetworkAvailable()) {
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkUuidList, "Cannot get the Action list because the network is not connected.");
      return null;
    }
    BeaconReceiverActionList actionList = null;
    Action action[] = null;
    if (mApi != null){
      actionList =  mApi.getActionList();
      if (actionList == null){
        if(isDebugEnable) Log.d(TAG, "Cannot get the Action list because the Action List is null.");
        return null;
      }
      // Builds one Action per list entry in the same order, storing triggerDistance as the type
      // and the numeric actionID as a string event id.
      action = new Action[actionList.actions.length];
      for (Integer i = 0; i < actionList.actions.length ; i++) {
        Action tmpAction = new Action();
        tmpAction.setTitle(actionList.actions[i].name);
        tmpAction.setType(actionList.actions[i].triggerDistance);
        tmpAction.setEventId(String.valueOf(actionList.actions[i].actionID));
        action[i] = tmpAction;
      }
      // Logs the whole list as pretty JSON, one line per log call, only in debug mode.
      String jsonString  = sGson.toJson(actionList);
      String array[] = jsonString.split("\n");
      for (int i =0;i<array.length;i++){
        if(isDebugEnable) Log.d(TAG, array[i]);
      }

      // Joins each beacon to its floor by floorId and then to that floor's site by siteId. For
      // example, a beacon on floor 7, where floor 7 has siteID 2, is stored with floor 7's name
      // and site 2's name and address. Beacons without a matching floor or site are not added.
      for (Integer i = 0 ; i < actionList.beacons.length ; i++) {
        int beaconId = actionList.beacons[i].beaconId;
        int floorId = actionList.beacons[i].floorId;

        for (Integer j = 0 ; j < actionList.floors.length ; j++) {

          if (actionList.floors[j].floorID == floorId){
            String sectionName = actionList.floors[j].name;
            int siteId = actionList.floors[j].siteID;

            for (Integer k = 0 ; k < actionList.sites.length ; k++){

              if (actionList.sites[k].siteID == siteId){
                String  siteName = actionList.sites[k].name;
                String  siteAddress = actionList.sites[k].address;
                Beacon beacon = new Beacon(beaconId,siteName,siteAddress,sectionName);
                beacon.setFloorId(floorId);
                beacon.setSiteId(siteId);
                // put replaces any earlier entry for the same beaconId; entries from older lists
                // are never removed.
                mBeacons.put(beaconId, beacon);
              }
            }
          }
        }
      }
    }
    return action;
  }

  /**
   * Reports a network failure through the listener and returns. Otherwise the thread sends the
   * event id with the current location, or with 0 and 0 when no location manager is set.
   */
  public void sendApplicationLog(String eventId) {

    if (!isNetworkAvailable()) {
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkLogApp, "Cannot send the Application Log because the network is not connected.");
	return;
    }

    Thread t;
    synchronized (mSync) {
      t = new SendApplicationLogThread(eventId);
      t.start();
      mSendApplicationLogThread = t;
    }
  }
  /**
   * Builds one beacon log from an event; actionID stays 0 when action is null, which is the case
   * for the detection-only path from onDetectBeacon.
   */
  private void sendLogToTGRServer(BeaconAreaEvent event,BeaconAction action){
    BeaconProximity distance = event.getTo();
    String uuid = event.getIdentity().getUUID().toString();
    int major = event.getIdentity().getMajor();
    int minor = event.getIdentity().getMinor();
    int rssi = event.getRssi();
    int actionID = 0;
    if(action!=null) actionID = action.getActionId();
    // The combined id is major shifted left by 16 bits plus minor. For example, major 3 and minor
    // 5 give 3×65536+5 = 196613. BigInteger keeps large majors exact: 65535 shifted left by 16 is
    // 4294901760, which is beyond the int range, and the value then goes out as a long.
    BigInteger tmpMajor = new BigInteger(Integer.toString(major));    // majorの左シフト
    BigInteger shiftMajor = tmpMajor.shiftLeft(16);
    BigInteger tmpMinor = new BigInteger(Integer.toString(minor));    // minorとの加算
    BigInteger beaconId = shiftMajor.add(tmpMinor);

    // The missing-location error is only reported; the log is still sent, with 0 and 0 as
    // coordinates.
    if (mLocationManager == null) {
      mBeaconReceiverApplicationListener.onError(ErrorType.Location, "Cannot send the Beacon Log because the location manager is not connected.");
    }
    String msg  = "";
    if (mLocationManager != null) {
      msg = String.format("[Beacon Log] distance=%s, uuid=%s, major=%d, minor=%d, beaconId=%d, rssi=%d, latitude=%f, longitude=%f",name(distance),uuid,major,minor,beaconId,rssi,mLocationManager.getLatitude(),mLocationManager.getLongitude());
    } else {
      // String.format ignores the two trailing zero arguments, because this pattern has no
      // specifiers for them.
      msg = String.format("[Beacon Log] distance=%s, uuid=%s, major=%d, minor=%d, beaconId=%d, rssi=%d",name(distance),uuid,major,minor,beaconId,rssi,0,0);
    }
    if(isDebugEnable) Log.d(TAG, msg);


    if (mLocationManager != null) {
        mApi.sendBeaconLogInBackground(distance, uuid , major , minor, beaconId.longValue(), actionID, rssi, mLocationManager.getLatitude(), mLocationManager.getLongitude());
    } else {
        mApi.sendBeaconLogInBackground(distance, uuid , major , minor, beaconId.longValue(), actionID, rssi, 0, 0);
    }

  }
  /**
   * Gives the proximity's enum name for log text, falling back to UNKNOWN when proximity is null.
   */
  private String name(BeaconProximity proximity) {
    String result = "UNKNOWN";
    if (proximity != null && proximity.name() != "NONE"){
      result = proximity.name();
    }
    return result;
  }
  /**
   * Downloads the action detail on the calling thread. An IOException is reported as
   * NetworkActionDetail and ends the method without any listener action call.
   */
  private void notifyBeaconReceiverApplicationListener(BeaconAreaEvent event,BeaconAction action){
    BeaconActionDetail actionDetail = null;
    Bitmap actionImage = null;
    try {
      actionDetail = mApi.downloadActionDetail(action);
    } catch (IOException e) {
      e.printStackTrace();
      String message = "Cannot get beacon action detail.";
      if(isDebugEnable) Log.d(TAG, message);
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkActionDetail, e.getMessage());
      return;
    }
    // The image is null when the detail has no usable image or the download fails; the listener
    // calls still go ahead.
    actionImage=setImage(actionDetail);

    String actionTitle = action.getName();
    String actionDisplayTitle = actionDetail.getDisplayTitle();
    String actionDisplayDescription = actionDetail.getDisplayText();
    Integer actionId = action.getActionId();
    String triggerTiming = action.getTriggerTiming().name();
    String actionType = actionDetail.getActionType();

    // On a cache miss the action list is reloaded once to refresh mBeacons. If the beacon is still
    // unknown, the site and section strings stay empty and no store-event record is written.
    Beacon beacon = mBeacons.get(event.getBeaconId());
    if(beacon == null) {
      getActionList();
      beacon = mBeacons.get(event.getBeaconId());
    }
    String siteName = "";
    String siteAddress = "";
    String sectionName = "";
    if (beacon != null){
      siteName = beacon.getSiteName();
      siteAddress = beacon.getSiteAddress();
      sectionName = beacon.getSectionName();
    }

    // The Event branch and the Action branch are checked independently, so both fire when the
    // detail type is the All name and the configured type is All.
    if (isTargetActionType(actionType, ActionType.Event.getName(),ActionType.Event.getId())) {
      // The map-based callbacks receive the ids as strings and the image as a Bitmap, which may be
      // null.
      HashMap<String, Object> params = new HashMap<String, Object>();
      params.put("actionType", actionType);
      params.put("beaconID", String.valueOf(event.getBeaconId()));
      params.put("actionID", String.valueOf(actionId));
      params.put("title", actionTitle);
      params.put("displayTitle",actionDisplayTitle);
      params.put("displayText",actionDisplayDescription);
      params.put("eventId", actionDetail.getEventId());
      params.put("parameter", actionDetail.getParameter());
      params.put("url", actionDetail.getUrl());
      params.put("image", actionImage);
      params.put("siteName", siteName);
      params.put("siteAddress", siteAddress);
      params.put("sectionName", sectionName);

      // Only the AREA_IN and AREA_OUT trigger timings produce a callback; any other timing fires
      // nothing here.
      if (triggerTiming == BeaconAreaEventType.AREA_IN.name()) {
        mBeaconReceiverApplicationListener.onEnterAction(actionDetail.getEventId(), params,event.getRssi());
      }
      if (triggerTiming == BeaconAreaEventType.AREA_OUT.name()) {
        mBeaconReceiverApplicationListener.onExitAction(actionDetail.getEventId(), params,event.getRssi());
      }

    }
    if (isTargetActionType(actionType, ActionType.Action.getName(),ActionType.Action.getId())) {

      if (triggerTiming == BeaconAreaEventType.AREA_IN.name()) {
        mBeaconReceiverApplicationListener.onEnterAction(actionDisplayTitle,actionDisplayDescription ,actionImage,actionId,event.getRssi());
        // store events need the beacon's site and floor
        if (beacon != null) {
          processEnterAndStayStoreEventWithBeacon(
              event,
              beacon.getSiteId(),
              beacon.getFloorId(),
              actionDisplayTitle,
              actionDisplayDescription ,
              actionImage,
              actionId
          );
        }
      }
      if (triggerTiming == BeaconAreaEventType.AREA_OUT.name()) {
        mBeaconReceiverApplicationListener.onExitAction(actionDisplayTitle,actionDisplayDescription ,actionImage,actionId,event.getRssi());

        // Leave records likewise need the cached beacon, because they are keyed by site and floor.
        if (beacon != null) {
          processLeaveStoreEventWithBeacon(
              event,
              beacon.getSiteId(),
              beacon.getFloorId(),
              actionDisplayTitle,
              actionDisplayDescription ,
              actionImage,
              actionId
          );
        }
      }
    }

  }
  /**
   * Only an area-in event whose new proximity is NEAR changes a store-event record. With no record
   * for the site and floor, a first-time enter record is saved. A record marked as left is updated
   * as a re-enter, and any other record is updated as a stay.
   */
  private void processEnterAndStayStoreEventWithBeacon(
      BeaconAreaEvent beaconAreaEvent,
      long siteId,
      long floorId,
      String actionDisplayTitle,
      String actionDisplayDescription,
      Bitmap actionImage,
      Integer actionId
  ) {

    if(beaconAreaEvent.getTo() != BeaconProximity.NEAR || !beaconAreaEvent.isAreaIn()) return;
    // A new helper is created on each call instead of reusing mTGRDatabaseHelper.
    TGRDatabaseHelper helper = new TGRDatabaseHelper(mContext);
    StoreEventData storeEventData = helper.getStoreEvent(siteId,floorId);
    if (storeEventData == null){
      helper.saveStoreEventDataForFirstTimeEnter(beaconAreaEvent,siteId,floorId);
      return;
    }
    if(isDebugEnable) Log.d(TAG, "processEnterAndStayStoreEvent=" + storeEventData);
    if(storeEventData.isLeft()) {
      helper.updateStoreEventDataForEnter(storeEventData,beaconAreaEvent);
    } else {
      long current  = Calendar.getInstance().getTimeInMillis();
      long diff = (current - storeEventData.getModified()) / 1000 / 60;
      long hour = diff / 60;

      helper.updateStoreEventDataForStay(storeEventData,beaconAreaEvent);
    }
  }

  /**
   * Acts only when proximity drops from some value to NONE. Records of type 3 are left as they
   * are, and so is a record whose stored beacon differs from the event's beacon. The leave update
   * therefore needs the same beacon as the record.
   */
  private void processLeaveStoreEventWithBeacon(
          BeaconAreaEvent beaconAreaEvent,
          long siteId,
          long floorId,
          String actionDisplayTitle,
          String actionDisplayDescription,
          Bitmap actionImage,
          Integer actionId
  ) {

    if(isDebugEnable) Log.d(TAG, " enter processLeaveStoreEventWithBeacon beaconId="+beaconAreaEvent.getBeaconId() +" lastProximity="+beaconAreaEvent.getFrom() +" proximity="+beaconAreaEvent.getTo());
    if(beaconAreaEvent.getFrom() == BeaconProximity.NONE || beaconAreaEvent.getTo() != BeaconProximity.NONE) return;
    TGRDatabaseHelper helper = new TGRDatabaseHelper(mContext);
    StoreEventData storeEventData = helper.getStoreEvent(siteId, floorId);
    if(storeEventData == null) return;
    if (isDebugEnable) Log.d(TAG, "processLeaveStoreEvent=" + storeEventData);

    if (storeEventData.getType() == 3) return;
    if (storeEventData.getBeaconId() != beaconAreaEvent.getBeaconId()) return;
    helper.updateStoreEventDataForLeave(siteId, floorId);
  }


  /**
   * Uses only the first image entry. It returns null when there are no entries or the image id is
   * 0, and it also returns null after a failed download, which is logged.
   */
  private Bitmap setImage(BeaconActionDetail detail) {
    Bitmap actionImage = null;
    BeaconActionImageEntry[] entries = detail.getImageEntries();
    if((entries==null) || (entries.length==0)) return actionImage;
    int imageId = entries[0].getImageId();
    if(imageId==0) return  null;
    try {
      actionImage = mApi.downloadImage(imageId);
    } catch (IOException e) {
      if(isDebugEnable) Log.d(TAG, "setImage error.");
      e.printStackTrace();
    }
    return actionImage;
  }

  /**
   * Both halves must hold. The detail type must equal the judged name or the All name, and the
   * configured mActionType must equal the judged id or the All id. For example, with mActionType
   * set to the Event id and a detail type of All, the Event check passes and the Action check
   * fails.
   */
  private boolean isTargetActionType(String actionType, String judgeActionType,int judgeActionID) {

    if ((actionType.equals(judgeActionType) || actionType.equals(ActionType.All.getName())) &&
        (mActionType == judgeActionID || mActionType == ActionType.All.getId())) {
      return true;
    } else {
      return false;
    }
  }
  // ------------------------------------------------
  // Accessor
  // ------------------------------------------------
  public void setHandsetIdMode(HandsetId.Type handsetIdMode) {
    // Read only in onBeaconReceiverConnected, so set it before the service connects.
    mHandsetIdMode = handsetIdMode;
  }

  /**
   * A null api changes nothing apart from the debug log. Otherwise every stored id and setting,
   * the host from ServerURL and the handset id are pushed into the api before any waiting thread
   * is woken.
   */
  @Override
  public void onBeaconReceiverConnected(BeaconReceiverServiceApi api) {
    if (api != null) {
      mApi = api;
      mApi.setDeveloperId(mDeveloperId);
      mApi.setApplicationId(mApplicationId);
      mApi.getServerApi().setHost(ServerURL.getURL());
      mApi.setHandsetId(HandsetId.getGuid(mHandsetIdMode, mContext));
      mApi.setScanPeriod(scanPeriod);
      mApi.setBetweenScanPeriod(betweenScanPeriod);
      mApi.setOnlyFireEventClosest(isOnlyFireEventClosest);
      mApi.setReceiveBeaconDataPeriod(receiveBeaconDataPeriod);
      mApi.setNeedCollectBeaconDataCount(needCollectBeaconDataCount);

      // Cleared before the notifications, so threads started after this point skip their wait
      // entirely.
      mStarting = false;

      // Each worker's run method is synchronized on its own thread object and waits on that
      // monitor. notify must hold the same monitor, or it throws IllegalMonitorStateException.
      if (mInitializeThread != null) {
        synchronized (mInitializeThread) {
          mInitializeThread.notify();
        }
      }
      if (mStartScanningThread != null) {
        synchronized(mStartScanningThread) {
          mStartScanningThread.notify();
        }
      }
      if (mStopScanningThread != null) {
        synchronized(mStopScanningThread) {
          mStopScanningThread.notify();
        }
      }
      if (mUpdateActionListThread != null) {
        synchronized(mUpdateActionListThread) {
          mUpdateActionListThread.notify();
        }
      }
      if (mUpdateUuidListThread != null) {
        synchronized(mUpdateUuidListThread) {
          mUpdateUuidListThread.notify();
        }
      }
    }
    if (isDebugEnable) {
      Log.d("BeaconReceiver", "onBeaconReceiverConnected");
    }

  }

  @Override
  public void onBeaconReceiverDisconnected() {
    if (isDebugEnable) {
      Log.d("BeaconReceiver", "onBeaconReceiverDisconnected");
    }
  }

  @Override
  public void onStartScanning(boolean scanning, String message) {
    if (isDebugEnable) {
      Log.d("BeaconReceiver", "onStartScanning");
    }
  }

  @Override
  public void onAccessTokenRefreshed(String accessToken, long expirationDate) {
    if (isDebugEnable) {
      Log.d("BeaconReceiver", "onAccessTokenRefreshed");
    }
  }

  @Override
  public void onActionListRefreshed(BeaconReceiverActionList actionList) {
    if (isDebugEnable) {
      Log.d("BeaconReceiver", "onActionListRefreshed");
    }
  }

  @Override
  public void onBeaconReceiverPacketScanned(BluetoothDevice device, int rssi, BeaconReceiverPacket packet) {
    if (isDebugEnable) {
      Log.d("BeaconReceiver", "onBeaconReceiverPacketScanned");
    }
  }

  @Override
  public void onAreaEvent(BeaconAreaEvent event, BeaconAction action) {
    if (isDebugEnable) {
      Log.d("BeaconReceiver", "onAreaEvent");
    }
  }

  @Override
  public void onIBeaconPacketScanned(BluetoothDevice device, int rssi, IBeaconPacket packet) {
  }
  @Override
  public void onDetectBeacon(BeaconAreaEvent event, boolean isProximityChanged) {
    // Only proximity changes produce a log, sent with action id 0 because no action is involved.
    if(isProximityChanged){
      sendBeaconLogToTGRServer(event);
    }
  }
  private void sendBeaconLogToTGRServer(BeaconAreaEvent event){
    sendLogToTGRServer(event,null);
  }
  @Override
  public void onReceiveBeaconData(ServiceTask.Data data) {
  }

  /**
   * Null inputs are reported as Beacon errors. An action that fired within doActionPeriod is
   * dropped before any download, notification or logging. After it passes, the listener is
   * notified and the local action log is written, and the remote log is queued only when proximity
   * changed.
   */
  @Override
  public void onTakeAction(BeaconAreaEvent event, BeaconAction action, boolean isProximityChanged) {

    if(event==null) {
      mBeaconReceiverApplicationListener.onError(ErrorType.Beacon, "Event type is empty.");
      return;
    }
    if(action==null){
      mBeaconReceiverApplicationListener.onError(ErrorType.Beacon,"Action is empty.");
      return;
    }
    // The helper is created lazily on the first action and reused for all later ones.
    if(mTGRDatabaseHelper==null){
      mTGRDatabaseHelper = new TGRDatabaseHelper(mContext);
    }
    if(!mTGRDatabaseHelper.isOverEnoughTimeToDoAction(event, action, doActionPeriod)){
      return;
    }

    notifyBeaconReceiverApplicationListener(event,action);
    mTGRDatabaseHelper.processLocalActionLog(event,action);
    if(isProximityChanged){
      sendActionLogToTGRServer(event, action);
    }
  }
  private void sendActionLogToTGRServer(BeaconAreaEvent event,BeaconAction action){
    sendLogToTGRServer(event,action);
  }

  /**
   * Runs on the caller's thread and needs mContext, which start sets. It returns false when there
   * is no active network or when that network is not connected.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
      return true;
    }
    return false;
  }

  /**
   * Returns false on a device without a Bluetooth adapter and when the adapter is turned off.
   */
  private boolean bluetoothCheck() {
    boolean ret = false;
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null) {
      return false;
    }
    else{
      ret = mBluetoothAdapter.isEnabled();
    }

    return ret;
  }
  // ------------------------------------------------
  // inner class
  // ------------------------------------------------
  class InitializeThread extends Thread {

    /**
     * Synchronized on the thread object so wait can be called here. It waits once, for at most
     * THREAD_TIMEOUT, and only while mStarting is set. It gives up if mApi is still null, and
     * otherwise loads the action list to fill the beacon cache.
     */
    public synchronized void run() {
      super.run();
      try {
        if (mStarting) {
          wait(THREAD_TIMEOUT);
        }
        if (mApi == null) {
          if(isDebugEnable) Log.d(TAG, "Not ready. mApi is null. - initializeTimerTask");
          return;
        }


        getActionList();

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  class ScanStartThread extends Thread {
    /**
     * After the optional wait, it returns early if there is no api, no connection or a scan
     * already running. Action-list auto refresh is switched on before scanning starts.
     */
    public synchronized void run() {
      super.run();
      try {
        if (mStarting) {
          wait(THREAD_TIMEOUT);
        }
        if (mApi == null) {
          if(isDebugEnable) Log.d(TAG, "Not ready. - ScanStartThread");
          return;
        }
        if (mConnection == null) {
          if(isDebugEnable) Log.d(TAG, "Not Connection. - ScanStartThread");
          return;
        }
        if (mApi.isScanning()) {
          if(isDebugEnable) Log.d(TAG, "Already Scanning. - ScanStartThread");
          return;
        }
        if(isDebugEnable) Log.d(TAG, "Start Scanning.");
        mApi.setActionListAutoRefresh(true);
        mApi.startScanning();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  };
  class StopScanningThread extends Thread {
    /**
     * The mirror of ScanStartThread: auto refresh is turned off before the scan stops, and nothing
     * happens unless the api exists and is scanning.
     */
    public synchronized void run() {
      super.run();
      try {
        if (mStarting) {
          wait(THREAD_TIMEOUT);
        }

        if (mApi == null || !mApi.isScanning()) {
          return;
        }
        mApi.setActionListAutoRefresh(false);
        mApi.stopScanning();

        if (mContext != null) {
        }

      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  };
  class UpdateActionListThread extends Thread {
    /**
     * Asks the connected api to refresh its action list, or logs and stops when the api never
     * connected.
     */
    public synchronized void run() {
      super.run();
      try {
        if(mStarting) {
          wait(THREAD_TIMEOUT);
        }
        if (mApi != null) {
          mApi.refreshActionList();
        } else {
          if(isDebugEnable) Log.d(TAG, "Not ready. mApi is null.");
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  class UpdateUuidListThread extends Thread {
    /**
     * Asks the connected api to update its uuid list, with the same wait and null handling as the
     * action-list thread.
     */
    public synchronized void run() {
      super.run();
      try {
        if(mStarting) {
          wait(THREAD_TIMEOUT);
        }
        if (mApi != null) {
          mApi.updateUuids();
        } else {
          if(isDebugEnable) Log.d(TAG, "Not ready. mApi is null.");
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  class SendApplicationLogThread extends Thread {

    private String mEventId;

    /**
     * The event id is captured when the thread is created, because run executes later on its own
     * thread.
     */
    public SendApplicationLogThread(String eventId) {
      mEventId = eventId;
    }

    /**
     * Sends the application log with the current coordinates, or with 0 and 0 when no location
     * manager is set.
     */
    public synchronized void run() {
      super.run();
      try {
        if (mStarting) { wait(THREAD_TIMEOUT); }

        if (mApi != null) {
          if (mLocationManager!=null) {
            mApi.sendApplicationLogInBackground(mEventId, mLocationManager.getLatitude(), mLocationManager.getLongitude());
          } else {
            mApi.sendApplicationLogInBackground(mEventId, 0, 0);
          }
        } else {
          if(isDebugEnable) Log.d(TAG, "Not ready. mApi is null.");
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public void start(Context applicationContext, BeaconReceiverListener beaconReceiverApplicationListener) {
    // Context and listener are set before the service starts, because the service's callbacks and
    // the error path below both use them.
    mContext = applicationContext;
    mBeaconReceiverApplicationListener = beaconReceiverApplicationListener;
    try{
      this.mConnection = BeaconReceiverService.start(this.mContext, this);
      // mStarting is set only after a successful start. On failure the exception's message goes to
      // the listener as a NetworkAuth error, and the worker threads then do not wait.
      mStarting = true;
    }catch(Exception e){
      mBeaconReceiverApplicationListener.onError(ErrorType.NetworkAuth, e.getMessage());
    }
  }

  public void setDebugEnable(boolean isDebugEnable){
    this.isDebugEnable = isDebugEnable;
  }

  /**
   * Like the other scan setters, it stores the value for the next connection and forwards it at
   * once when the api is already connected.
   */
  public void setScanPeriod(long milliseconds) {
    scanPeriod = milliseconds;
    if (mApi != null) {
      mApi.setScanPeriod(milliseconds);
    }
  }

  public void setBetweenScanPeriod(long milliseconds){
    betweenScanPeriod = milliseconds;
    if (mApi != null) {
      mApi.setBetweenScanPeriod(milliseconds);
    }
  }

  public void setDoActionPeriod(long doActionPeriod) {
    // Kept only locally and read on each onTakeAction call, so a change applies to the next
    // action.
    this.doActionPeriod = doActionPeriod;
  }

  public void setReceiveBeaconDataPeriod(long receiveBeaconDataPeriod){
    this.receiveBeaconDataPeriod = receiveBeaconDataPeriod;
    if (mApi != null) {
      mApi.setReceiveBeaconDataPeriod(receiveBeaconDataPeriod);
    }
  }

  public void setOnlyFireEventClosest(boolean isOnlyFireEventClosest){
    this.isOnlyFireEventClosest = isOnlyFireEventClosest;
    if (mApi != null) {
      mApi.setOnlyFireEventClosest(isOnlyFireEventClosest);
    }
  }

  @Override
  public void onException(Exception e) {
    // Forwards exceptions raised in the service to the listener as ServiceTaskException errors,
    // passing only the message on.
    mBeaconReceiverApplicationListener.onError(ErrorType.ServiceTaskException, e.getMessage());
  }

  @Override
  protected void finalize() throws Throwable{
    try{
      super.finalize();
    }finally{
      if(null!=this.mContext && null!=this.mConnection) BeaconReceiverService.stop(this.mContext, this.mConnection);
    }
  }

  public void setNeedCollectBeaconDataCount(long needCollectBeaconDataCount) {
    this.needCollectBeaconDataCount = needCollectBeaconDataCount;
    if (mApi != null) {
      mApi.setNeedCollectBeaconDataCount(needCollectBeaconDataCount);
    }
  }

  /**
   * Copies the cached Beacon references into an array in HashMap iteration order, which is
   * unspecified. The array is empty until getActionList has filled the cache.
   */
  public synchronized Beacon[] getBeaconList(){

    Beacon beacons[] = new Beacon[mBeacons.size()];

    int i = 0;
    for (Integer key : mBeacons.keySet()){
      Beacon b = mBeacons.get(key);
      beacons[i] = b;
      i++;
    }
    if(isDebugEnable) Log.d(TAG, "getBeaconList()");
    // Logs the returned array as pretty JSON, one line per log call, in the same way getActionList
    // logs the action list.
    String jsonString  = sGson.toJson(beacons);
    String array[] = jsonString.split("\n");
    for (int j =0;j<array.length;j++){
      if(isDebugEnable) Log.d(TAG, array[j]);
    }
    return beacons;
  }

}
