/*
 * Collects the fields of a beacon log request through setters that return this, so a caller can
 * chain every field in one expression. It pairs the beacon's identity (uuid, major, minor and a
 * numeric beaconID) with the handset, the measured rssi, the trigger distance, the device's time
 * and position, and the action that fired. Most values are strings, including major, minor and
 * rssi. The ids are numbers and read 0 when their setter is never called.
 */
package io.tangerine.beaconreceiver.android.sdk.request;

public class SetLogBeaconRequest {
    private String accessToken;
    private String logType;
    private int developerID;
    private int appID;
    private String handsetID;
    private String triggerDistance;
    private String uuid;
    private String major;
    private String minor;
    /**
     * A long here, while GetActionListAppResponse.Beacon reports beaconID as an int, so any id
     * from that list fits without loss.
     */
    private long beaconID;
    /**
     * Held as text, so a reading such as -62 is stored exactly as the caller formatted it.
     */
    private String rssi;
    private String tsDevice;
    private String latDevice;
    private String longDevice;
    private int actionID;

    public SetLogBeaconRequest setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public SetLogBeaconRequest setLogType(String logType) {
        this.logType = logType;
        return this;
    }

    public SetLogBeaconRequest setDeveloperID(int developerID) {
        this.developerID = developerID;
        return this;
    }

    public SetLogBeaconRequest setAppID(int appID) {
        this.appID = appID;
        return this;
    }

    public SetLogBeaconRequest setHandsetID(String handsetID) {
        this.handsetID = handsetID;
        return this;
    }

    public SetLogBeaconRequest setTriggerDistance(String triggerDistance) {
        this.triggerDistance = triggerDistance;
        return this;
    }

    public SetLogBeaconRequest setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public SetLogBeaconRequest setMajor(String major) {
        this.major = major;
        return this;
    }

    public SetLogBeaconRequest setMinor(String minor) {
        this.minor = minor;
        return this;
    }

    public SetLogBeaconRequest setBeaconID(long beaconID) {
        this.beaconID = beaconID;
        return this;
    }

    public SetLogBeaconRequest setRssi(String rssi) {
        this.rssi = rssi;
        return this;
    }

    public SetLogBeaconRequest setTsDevice(String tsDevice) {
        this.tsDevice = tsDevice;
        return this;
    }

    public SetLogBeaconRequest setLatDevice(String latDevice) {
        this.latDevice = latDevice;
        return this;
    }

    public SetLogBeaconRequest setLongDevice(String longDevice) {
        this.longDevice = longDevice;
        return this;
    }

    public SetLogBeaconRequest setActionID(int actionID) {
        this.actionID = actionID;
        return this;
    }
}
