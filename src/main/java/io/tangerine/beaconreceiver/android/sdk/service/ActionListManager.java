/*
 * Keeps the current beacon action list and the lookup tables built from it, and reloads that list
 * from the server. A refresh downloads the list with at most one access-token retry and converts
 * the response into a BeaconReceiverActionList. It then installs the list through setActionList,
 * which rebuilds the UUID set and array and the action, identity and beacon-id maps under the lock
 * on this object, and then prunes the trigger timestamps under that map's own lock. Listeners are
 * told about the new list, and every refresh attempt, even a failed one, asks
 * ActionListRefreshManager to schedule the next one when auto-refresh is on.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.response.GetActionListAppResponse;
import io.tangerine.beaconreceiver.android.sdk.response.StatusCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * This class manages an Action List in the Tangerine SDK.
 */
class ActionListManager {
    /**
     * The log tag prefix.
     */
    public static final String TAG = "Tangerine.ActionListManager";

    /**
     * Supplies everything the manager uses from outside: the access-token, credentials and refresh
     * managers, the server API, the network check, the listeners and the log-level check.
     */
    private final BeaconReceiverService mService;

    /**
     * The current action list.
     */
    private BeaconReceiverActionList mActionList;

    /**
     * UUIDs of target beacons.
     */
    private UUID[] mUuidArray;
    /**
     * The same UUIDs as mUuidArray, kept as a set for the membership test in isTargetUuid;
     * setActionList and setUuids always replace both together under the lock on this object.
     */
    private Set<UUID> mUuidSet;

    /**
     * Set of beacons and actions.
     */
    private Map<BeaconIdentity, List<BeaconAction>> mIdentityToActionsMap;

    /**
     * Map from identity to beacon id.
     */
    private Map<BeaconIdentity, Integer> mIdentityToBeaconIdMap;

    /**
     * Map from action id to action.
     */
    private Map<Integer, BeaconAction> mActionIdToActionMap;

    /**
     * Holds the action id -> timestamp mapping.
     * <p>
     * An action id existing in this map represents that the action is triggered.
     * A key stored in this map can be removed when refreshing the action list.
     * </p>
     */
    private final Map<Integer, Long> mActionIdToTimestampMap =
            new HashMap<Integer, Long>();

    /**
     * Constructor.
     * @param service {@code BeaconReceiverService} object
     */
    ActionListManager(BeaconReceiverService service) {
        mService = service;
    }

    /**
     * Gets the action list.
     * @return the action list or {@code null} if no action list is available
     */
    BeaconReceiverActionList getActionList() {
        // The lock on this object guards the action list and every table derived from it, so
        // readers see a consistent snapshot.
        synchronized(this) {
            return mActionList;
        }
    }

    /**
     * Sets the action list.
     * This method is called when the action list has been refreshed.
     * @param actionList the action list
     */
    void setActionList(BeaconReceiverActionList actionList) {
        Map<Integer, BeaconAction> actionMap;
        // All tables are rebuilt and swapped inside one lock, so a concurrent lookup never mixes
        // tables from the old and the new list. The action map is copied to a local so the
        // timestamp pruning below uses this same map after the lock is released.
        synchronized (this) {
            mActionList = actionList;
            mUuidSet = extractUuidSet(actionList);
            mUuidArray = createUuidArray(mUuidSet);
            mActionIdToActionMap = createActionIdToActionMap(actionList);
            mIdentityToActionsMap = createIdentityToActionsMap(
                    actionList, mActionIdToActionMap);
            mIdentityToBeaconIdMap = createIdentityToBeaconIdMap(actionList);
            actionMap = mActionIdToActionMap;
        }
        // The timestamp map has its own lock, so reading or writing timestamps never waits for a
        // table rebuild.
        synchronized (mActionIdToTimestampMap) {
            updateActionIdToTimestampMap(mActionIdToTimestampMap, actionMap);
        }
    }

    /**
     * Calls the method of {@code ActionListRefreshManager} to automatically
     * refresh the action list if the auto-refresh of the action list is on.
     */
    private void scheduleAutoRefreshIfAppropriate() {
        // Scheduling runs on the calling thread, and schedule itself contacts the server for the
        // interval.
        if (mService.getActionListRefreshManager().isAutoRefresh()) {
            mService.getActionListRefreshManager().schedule();
        }
    }

    /**
     * Update mActionIdToTimestampMap with the specified action map so that
     * the map contains only actions of the action list.
     * @param timestampMap timestamp map to be updated
     * @param actionMap map associating action ids and actions
     */
    private void updateActionIdToTimestampMap(Map<Integer, Long> timestampMap,
            Map<Integer, BeaconAction> actionMap) {
        // With no actions at all, every stored timestamp is dropped; this also covers a list whose
        // actions array was null.
        if (actionMap == null || actionMap.size() == 0) {
            timestampMap.clear();
            return;
        }
        // Ids are collected first and removed afterwards, because removing keys while iterating
        // the key set would throw ConcurrentModificationException. Example: timestamps for ids 1,
        // 2 and 5 with actions 1 and 5 leave timestamps for 1 and 5 only.
        List<Integer> actionIdsToRemove = new ArrayList<Integer>();
        for (Integer actionId : timestampMap.keySet()) {
            if (!actionMap.containsKey(actionId)) {
                actionIdsToRemove.add(actionId);
            }
        }
        for (Integer actionId : actionIdsToRemove) {
            timestampMap.remove(actionId);
        }
    }

    /**
     * Gets UUIDs of target beacons.
     * @return UUID array or {@code null}
     */
    UUID[] getUUIDs() {
        // This may download the list on the calling thread, so it can block on the network.
        boolean valid = refreshIfNecessary();
        if (!valid) {
            return null;
        }

        synchronized (this) {
            return mUuidArray;
        }
    }

    /**
     * Replaces the target UUIDs with the parsed strings and leaves the action tables alone; the
     * next setActionList overwrites these UUIDs again.
     */
    public void setUuids(String[] uuidsString) {
        Set<UUID> uuidSet = new HashSet<UUID>();
        for (int i = 0; i < uuidsString.length; i++) {
            try {
                UUID uuid = UUID.fromString(uuidsString[i]);
                uuidSet.add(uuid);
            }
            catch (Exception e) {
                // A malformed entry is skipped either way; the log check only decides whether a
                // warning is written.
                if (!mService.isLoggable(TAG, Log.WARN)) {continue;}
                Log.w(TAG, "Ignored malformed UUID: " + uuidsString[i]);
                // Ignored
            }
        }
        // When no string parses, the previous UUIDs stay in place instead of being emptied.
        if (uuidSet.size() == 0) {
            if (!mService.isLoggable(TAG, Log.WARN)) {return;}
            Log.w(TAG, "The action list contains no valid UUID.");
            return;
        }

        synchronized (this) {
            mUuidSet = uuidSet;
            mUuidArray = createUuidArray(uuidSet);
        }
    }

    /**
     * A download is needed only when the access token is invalid or no list has been loaded yet;
     * otherwise the cached list counts as valid without any network access.
     */
    private boolean refreshIfNecessary() {
        if (!mService.getAccessTokenManager().isValid()) {
            return refresh();
        }
        if (mActionList == null) {
            return refresh();
        }
        return true;
    }

    /**
     * Refreshes the Action List.
     * This method should be called in background.
     * @return {@code true} if succeeded in refreshing the action list, or
     *         {@code false} otherwise
     */
    boolean refresh() {
        // Scheduling follows the attempt whatever its result, so a failed download still re-arms
        // the auto-refresh timer.
        boolean result = doRefresh();
        scheduleAutoRefreshIfAppropriate();
        return result;
    }

    private boolean doRefresh() {
        GetActionListAppResponse res = downloadActionListWithRetry();
        if (res == null) {
            return false;
        }

        BeaconReceiverActionList actionList = buildActionList(res);
        // The tables are installed before listeners are notified, so a listener that queries this
        // manager already sees the new list.
        setActionList(actionList);
        notifyRefresh(actionList, mService.getListeners());
        return true;
    }

    /**
     * Makes at most two requests: when the server answers INVALID_ACCESS_TOKEN, the token is
     * force-refreshed and the request is repeated once. A missing token, no network, an I/O error
     * or any final status other than OK gives null.
     */
    private GetActionListAppResponse downloadActionListWithRetry() {
        String accessToken = getAccessToken(false);
        if (accessToken == null) {return null;}

        GetActionListAppResponse res = downloadActionList(accessToken);
        if (res == null) {return null;}

        StatusCode statusCode = StatusCode.getByCode(res.getStatus());
        if (statusCode == StatusCode.INVALID_ACCESS_TOKEN) {
            accessToken = getAccessToken(true);
            if (accessToken == null) {return null;}

            res = downloadActionList(accessToken);
            if (res == null) {return null;}
            statusCode = StatusCode.getByCode(res.getStatus());
        }

        // This checks the status after the possible retry, so a second INVALID_ACCESS_TOKEN also
        // ends here as a failure.
        if (statusCode != StatusCode.OK) {
            if (!mService.isLoggable(TAG, Log.ERROR)) {return null;}
            Log.e(TAG, "Failed to get the action list from the server. [" +
                    res.getStatus() + "] " + res.getStatusMessage());
            return null;
        }

        return res;
    }

    /**
     * The first attempt passes false; only the retry after a rejected token passes true.
     */
    private String getAccessToken(boolean forceRefresh) {
        boolean available = mService.getAccessTokenManager()
                .refresh(forceRefresh);
        if (!available) {
            if (!mService.isLoggable(TAG, Log.ERROR)) {return null;}
            Log.e(TAG, "Failed to get the action list due to failure" +
                    " of refreshing the access token.");
            return null;
        }

        return mService.getAccessTokenManager().getAccessToken();
    }

    private GetActionListAppResponse downloadActionList(String accessToken) {
        // Without a connection no request is attempted and the caller treats the download as
        // failed.
        if (!Net.isConnected(mService)) {
            if (!mService.isLoggable(TAG, Log.ERROR)) {return null;}
            Log.e(TAG, "Cannot download the action list because the" +
                    " network is not connected.");
            return null;
        }

        try {
            int appId = mService.getCredentialsManager().getApplicationId();
            return mService.getServerApi().getActionListApp(accessToken, appId);
        }
        catch (IOException e) {
            if (!mService.isLoggable(TAG, Log.ERROR)) {return null;}
            Log.e(TAG, "Failed to get the action list from the server.", e);
            return null;
        }
    }

    /**
     * Each section stays null in the built list when the response has no such list; the lookup
     * tables later treat a null beacons or actions array as an empty list.
     */
    private static BeaconReceiverActionList buildActionList(
            GetActionListAppResponse response) {
        BeaconReceiverActionList list = new BeaconReceiverActionList();
        setupBeacons(list, response);
        setupActions(list, response);
        setupServices(list, response);
        setupSites(list, response);
        setupFloors(list, response);

        list.lastCheckDate = response.getLastCheckDate();

        return list;
    }

    private static void setupBeacons(BeaconReceiverActionList list,
            GetActionListAppResponse response) {
        List<GetActionListAppResponse.Beacon> beacons = response.getBeacons();
        if (beacons == null) {
            return;
        }

        int nBeacons = beacons.size();
        list.beacons = new BeaconReceiverActionList.Beacon[nBeacons];

        for (int i = 0; i < nBeacons; i++) {
            GetActionListAppResponse.Beacon beacon = beacons.get(i);
            BeaconReceiverActionList.Beacon dst =
                    new BeaconReceiverActionList.Beacon();
            list.beacons[i] = dst;
            dst.beaconId = beacon.getBeaconID();
            dst.uuid = beacon.getUuid();
            // Major and minor arrive as strings; a value that does not parse becomes 0 through
            // toInt.
            dst.major = toInt(beacon.getMajor());
            dst.minor = toInt(beacon.getMinor());
            dst.floorId = beacon.getFloorID();

            // actionIds stays null when the response has no actions for this beacon, and
            // createIdentityToActionsMap then skips the beacon.
            List<GetActionListAppResponse.Beacon.Action> actions = beacon.getActions();
            if (actions != null) {
                int nActions = actions.size();
                dst.actionIds = new int[nActions];
                for (int j = 0; j < nActions; j++) {
                    dst.actionIds[j] = actions.get(j).getActionID();
                }
            }
        }
    }

    private static void setupActions(BeaconReceiverActionList list,
            GetActionListAppResponse response) {
        List<GetActionListAppResponse.Action> actions = response.getActions();
        if (actions == null) {
            return;
        }

        int nActions = actions.size();
        list.actions = new BeaconReceiverActionList.Action[nActions];

        for (int i = 0; i < nActions; i++) {
            GetActionListAppResponse.Action action = actions.get(i);
            BeaconReceiverActionList.Action dst =
                    new BeaconReceiverActionList.Action();
            list.actions[i] = dst;
            dst.name = action.getName();
            dst.actionID = action.getActionID();
            dst.triggerTiming = action.getTriggerTiming();
            dst.triggerDistance = action.getTriggerDistance();
            dst.actionDetailHash = action.getActionDetailHash();
            dst.triggerCondition = action.getTriggerCondition();
        }
    }

    private static void setupServices(BeaconReceiverActionList list,
            GetActionListAppResponse response) {
        List<GetActionListAppResponse.Service> services = response.getServices();
        if (services == null) {
            return;
        }

        int nServices = services.size();
        list.services = new BeaconReceiverActionList.Service[nServices];

        for (int i = 0; i < nServices; i++) {
            GetActionListAppResponse.Service service = services.get(i);
            BeaconReceiverActionList.Service dst =
                    new BeaconReceiverActionList.Service();
            list.services[i] = dst;
            dst.serviceID = service.getServiceID();
            dst.name = service.getName();
        }
    }

    private static void setupSites(BeaconReceiverActionList list,
            GetActionListAppResponse response) {
        List<GetActionListAppResponse.Site> sites = response.getSites();
        if (sites == null) {
            return;
        }

        int nSites = sites.size();
        list.sites = new BeaconReceiverActionList.Site[nSites];

        for (int i = 0; i < nSites; i++) {
            GetActionListAppResponse.Site site = sites.get(i);
            BeaconReceiverActionList.Site dst =
                    new BeaconReceiverActionList.Site();
            list.sites[i] = dst;
            dst.siteID = site.getSiteID();
            dst.name = site.getName();
            dst.address = site.getAddress();
            dst.latitude = site.getLatitude();
            dst.longitude = site.getLongitude();
            dst.serviceID = site.getServiceID();
        }
    }

    private static void setupFloors(BeaconReceiverActionList list,
            GetActionListAppResponse response) {
        List<GetActionListAppResponse.Floor> floors = response.getFloors();
        if (floors == null) {
            return;
        }

        int nFloors = floors.size();
        list.floors = new BeaconReceiverActionList.Floor[nFloors];

        for (int i = 0; i < nFloors; i++) {
            GetActionListAppResponse.Floor floor = floors.get(i);
            BeaconReceiverActionList.Floor dst =
                    new BeaconReceiverActionList.Floor();
            list.floors[i] = dst;
            dst.floorID = floor.getFloorID();
            dst.name = floor.getName();
            dst.siteID = floor.getSiteID();
        }
    }

    /**
     * Integer.parseInt also throws NumberFormatException for null, so null maps to 0 as well.
     * Example: "12" gives 12, while "abc" or null give 0.
     */
    private static int toInt(String str) {
        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Collects the distinct valid beacon UUIDs. Example: three beacons, two sharing a UUID and one
     * with a malformed UUID, give a set of one.
     */
    private Set<UUID> extractUuidSet(BeaconReceiverActionList actionList) {
        if (actionList == null) {return null;}

        BeaconReceiverActionList.Beacon[] beacons = actionList.beacons;
        if (beacons == null) {
            if (!mService.isLoggable(TAG, Log.WARN)) {return null;}
            Log.w(TAG, "The action list contains no beacon.");
            return null;
        }

        Set<UUID> uuidSet = new HashSet<UUID>();
        for (int i = 0; i < beacons.length; i++) {
            try {
                // UUID.fromString throws for a malformed string and for null, and catching
                // Exception covers both.
                UUID uuid = UUID.fromString(beacons[i].uuid);
                uuidSet.add(uuid);
            }
            catch (Exception e) {
                if (!mService.isLoggable(TAG, Log.WARN)) {continue;}
                Log.w(TAG, "Ignored malformed UUID: " + beacons[i].uuid);
                // Ignored
            }
        }
        // The method returns null rather than an empty set, so isTargetUuid answers false and
        // getUUIDs returns null.
        if (uuidSet.size() == 0) {
            if (!mService.isLoggable(TAG, Log.WARN)) {return null;}
            Log.w(TAG, "The action list contains no valid UUID.");
            return null;
        }

        return uuidSet;
    }

    private static UUID[] createUuidArray(Set<UUID> uuidSet) {
        if (uuidSet == null) {
            return null;
        }

        // The order of the array follows HashSet iteration and is not defined.
        UUID[] uuidArray = new UUID[uuidSet.size()];
        uuidSet.toArray(uuidArray);
        return uuidArray;
    }

    private static void notifyRefresh(BeaconReceiverActionList actionList,
            List<BeaconReceiverServiceListener> listeners) {
        // Anything a listener throws is swallowed, so one failing listener neither stops the
        // others nor turns the refresh into a failure.
        for (BeaconReceiverServiceListener listener : listeners) {
            try {
                listener.onActionListRefreshed(actionList);
            }
            catch (Throwable ignore) {
                // Ignored.
            }
        }
    }

    private static Map<Integer, BeaconAction> createActionIdToActionMap(
            BeaconReceiverActionList actionList) {
        if (actionList == null) {return null;}

        BeaconReceiverActionList.Action[] actions = actionList.actions;
        if (actions == null) {return null;}

        Map<Integer, BeaconAction> actionIdToActionMap =
                new HashMap<Integer, BeaconAction>();
        for (int i = 0; i < actions.length; i++) {
            BeaconReceiverActionList.Action action = actions[i];
            BeaconAction beaconAction = createBeaconAction(action);
            // A repeated action id keeps the last action. An action whose timing or distance does
            // not parse is stored as null, so lookups treat it as absent.
            actionIdToActionMap.put(action.actionID, beaconAction);
        }
        return actionIdToActionMap;
    }

    private Map<BeaconIdentity, List<BeaconAction>> createIdentityToActionsMap(
            BeaconReceiverActionList actionList,
            Map<Integer, BeaconAction> actionIdToActionMap) {
        if (actionList == null || actionIdToActionMap == null) {return null;}

        BeaconReceiverActionList.Beacon[] beacons = actionList.beacons;
        if (beacons == null) {return null;}

        Map<BeaconIdentity, List<BeaconAction>> identityToActionsMap =
                new HashMap<BeaconIdentity, List<BeaconAction>>();

        for (int i = 0; i < beacons.length; i++) {
            BeaconReceiverActionList.Beacon beacon = beacons[i];
            int[] actionIds = beacon.actionIds;
            // Beacons without actions get no entry, so getActionsByIdentity returns null for them.
            if (actionIds == null || actionIds.length == 0) {
                continue;
            }

            BeaconIdentity identity = createBeaconIdentity(beacon);
            if (identity == null) {continue;}

            List<BeaconAction> baList =
                    new ArrayList<BeaconAction>(actionIds.length);
            for (int j = 0; j < actionIds.length; j++) {
                // This skips ids missing from the action map and ids stored as null because their
                // action did not parse.
                BeaconAction beaconAction = actionIdToActionMap.get(actionIds[j]);
                if (beaconAction == null) {continue;}
                baList.add(beaconAction);
            }
            // When none of a beacon's action ids resolve, the beacon gets no entry rather than an
            // empty list.
            if (baList.size() == 0) {continue;}

            identityToActionsMap.put(identity, baList);
        }
        return identityToActionsMap;
    }

    private Map<BeaconIdentity, Integer> createIdentityToBeaconIdMap(
            BeaconReceiverActionList actionList) {
        if (actionList == null) {return null;}

        BeaconReceiverActionList.Beacon[] beacons = actionList.beacons;
        if (beacons == null || beacons.length == 0) {return null;}

        Map<BeaconIdentity, Integer> map =
                new HashMap<BeaconIdentity, Integer>();
        // Two beacons with the same UUID, major and minor share one key, and the later beacon id
        // wins.
        for (BeaconReceiverActionList.Beacon beacon : beacons) {
            BeaconIdentity identity = createBeaconIdentity(beacon);
            Integer beaconId = beacon.beaconId;
            map.put(identity, beaconId);
        }

        return map;
    }

    /**
     * The identity is the parsed UUID plus major and minor; an unparsable UUID gives null.
     */
    private BeaconIdentity createBeaconIdentity(BeaconReceiverActionList.Beacon beacon) {
        try {
            return new BeaconIdentity(UUID.fromString(beacon.uuid),
                    beacon.major, beacon.minor);
        }
        catch (IllegalArgumentException e) {
            if (!mService.isLoggable(TAG, Log.WARN)) {return null;}
            Log.w(TAG, "Invalid UUID format: " + beacon.uuid);
            return null;
        }
    }

    private static BeaconAction createBeaconAction(BeaconReceiverActionList.Action action) {
        BeaconAreaEventType timing;
        BeaconProximity distance;
        try {
            // valueOf needs the exact constant name and throws for any other string or for null;
            // any such failure makes the whole action null.
            timing = BeaconAreaEventType.valueOf(action.triggerTiming);
            distance = BeaconProximity.valueOf(action.triggerDistance);
        }
        catch (Exception e) {
            return null;
        }
        return new BeaconAction(
                action.name, action.actionID, timing, distance,
                action.actionDetailHash, action.triggerCondition);
    }

    /**
     * Gets an action by action ID.
     * @param actionId action id
     * @return the action or null if no such action
     */
    BeaconAction getActionByActionId(int actionId) {
        synchronized (this) {
            // Before any list is installed, or when the list had no actions array, every id is
            // reported as missing.
            if (mActionIdToActionMap == null) {return null;}
            return mActionIdToActionMap.get(actionId);
        }
    }

    /**
     * Gets actions for beacon identity.
     * @param identity identity of beacon
     * @return actions or null if no action for the identity
     */
    List<BeaconAction> getActionsByIdentity(BeaconIdentity identity) {
        synchronized (this) {
            if (mIdentityToActionsMap == null) {return null;}
            // The returned list is the one stored in the table, not a copy.
            return mIdentityToActionsMap.get(identity);
        }
    }

    /**
     * Gets the beacon ID for beacon identity.
     * @param identity beacon identity
     * @return the beacon ID for the beacon identity
     */
    int getBeaconIdByIdentity(BeaconIdentity identity) {
        // 0 doubles as the answer for a null identity, for no loaded table and for an unknown
        // identity.
        if (identity == null) {return 0;}

        Long beaconId;
        synchronized (this) {
            if (mIdentityToBeaconIdMap == null) {return 0;}

            try {
                // For an unknown identity get returns null, and unboxing it for the cast throws
                // NullPointerException; the catch turns that into 0.
                beaconId = (long) mIdentityToBeaconIdMap.get(identity);
            }
            catch (Exception e) {return 0;}
        }

        if (beaconId == null) {return 0;}
        else {return beaconId.intValue();}
    }

    /**
     * Checks whether the specified UUID is in the action list.
     * @param uuid UUID
     * @return {@code true} if the UUID is in the action list, or
     *         {@code false} otherwise
     */
    boolean isTargetUuid(UUID uuid) {
        // A null UUID is never a target, and neither is any UUID before a list with at least one
        // valid UUID is installed.
        if (uuid == null) {return false;}

        synchronized (this) {
            if (mUuidSet == null) {return false;}
            return mUuidSet.contains(uuid);
        }
    }

    /**
     * Gets the timestamp of the specified action.
     * @param actionId action id
     * @return timestamp of the action or 0 if the action has never been
     *          triggered
     */
    long getActionTimestamp(int actionId) {
        synchronized(mActionIdToTimestampMap) {
            // A missing entry means the action has not fired since its id last appeared in a list,
            // and it reads as 0.
            Long value = mActionIdToTimestampMap.get(actionId);
            return (value == null) ? 0L : value;
        }
    }

    /**
     * Sets the specified timestamp to the action.
     * @param actionId action id
     * @param timestamp timestamp
     */
    void setActionTimestamp(int actionId, long timestamp) {
        synchronized(mActionIdToTimestampMap) {
            // This overwrites any earlier timestamp; the entry survives a refresh only if the new
            // list still contains that action id.
            mActionIdToTimestampMap.put(actionId, timestamp);
        }
    }

}
