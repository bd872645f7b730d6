/*
 * Collects the fields of an application log request through setters that each return this, so a
 * caller can build the whole request in one chained expression. No setter checks its value, and
 * any field left unset stays null, or 0 for the two integer ids.
 */
package io.tangerine.beaconreceiver.android.sdk.request;

public class SetLogAppRequest {
    private String accessToken;
    private String logType;
    private int developerID;
    private int applicationID;
    private String handsetID;
    private String eventID;
    private String tsDevice;
    /**
     * The device time and position are kept as strings, so the caller decides their format before
     * setting them.
     */
    private String latDevice;
    private String longDevice;

    public SetLogAppRequest setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public SetLogAppRequest setLogType(String logType) {
        this.logType = logType;
        return this;
    }

    public SetLogAppRequest setDeveloperID(int developerID) {
        this.developerID = developerID;
        return this;
    }

    public SetLogAppRequest setApplicationID(int applicationID) {
        this.applicationID = applicationID;
        return this;
    }

    public SetLogAppRequest setHandsetID(String handsetID) {
        this.handsetID = handsetID;
        return this;
    }

    public SetLogAppRequest setEventID(String eventID) {
        this.eventID = eventID;
        return this;
    }

    public SetLogAppRequest setTsDevice(String tsDevice) {
        this.tsDevice = tsDevice;
        return this;
    }

    public SetLogAppRequest setLatDevice(String latDevice) {
        this.latDevice = latDevice;
        return this;
    }

    public SetLogAppRequest setLongDevice(String longDevice) {
        this.longDevice = longDevice;
        return this;
    }
}
