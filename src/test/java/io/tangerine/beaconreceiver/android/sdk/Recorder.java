/*
 * Turns every callback of the app listener and of the low-level service listener into one text
 * line in a shared list, and lets the test thread wait for and count lines by prefix. SDK threads
 * append under the recorder's monitor and wake any waiter; tests then match the lines by prefix. A
 * few callbacks also keep their argument, the service API, token and action list, for tests that
 * reuse them.
 */
package io.tangerine.beaconreceiver.android.sdk;

import static org.junit.Assert.fail;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiverListener;
import io.tangerine.beaconreceiver.android.sdk.application.ErrorType;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAction;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAreaEvent;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverActionList;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverPacket;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceApi;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceListener;
import io.tangerine.beaconreceiver.android.sdk.service.IBeaconPacket;
import io.tangerine.beaconreceiver.android.sdk.service.ServiceTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Records every callback of the app's listener and of a low-level service listener, one line each. */
class Recorder implements BeaconReceiverListener, BeaconReceiverServiceListener {
    /**
     * Guarded by the recorder's monitor: add and matching lock it, so events are never read while
     * being appended.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * These fields are written from SDK callback threads and read by the test thread, so volatile
     * makes each new value visible.
     */
    volatile BeaconReceiverServiceApi api;
    volatile BeaconReceiverActionList actionList;
    volatile String accessToken;
    volatile long expirationDate;

    private synchronized void add(String event) {
        events.add(event);
        // Wakes any await waiting for a new line.
        notifyAll();
    }

    private synchronized List<String> matching(String prefix) {
        // Matches are copied under the lock, so the caller works on a snapshot that later
        // callbacks cannot change.
        List<String> found = new ArrayList<String>();
        for (String event : events) {
            if (event.startsWith(prefix)) found.add(event);
        }
        return found;
    }

    int count(String prefix) {
        return matching(prefix).size();
    }

    /** Waits up to 10 s until {@code n} callbacks start with {@code prefix}; returns the n-th. */
    synchronized String await(String prefix, int n) throws InterruptedException {
        // The deadline is ten seconds from the call, checked after each wait.
        long end = System.currentTimeMillis() + 10000;
        while (count(prefix) < n && System.currentTimeMillis() < end) {
            // wait releases the monitor so callbacks can add lines; the 100 ms bound also makes
            // the loop recheck the deadline. count locks the same monitor again, which Java
            // allows.
            wait(100);
        }
        List<String> found = matching(prefix);
        // On timeout the failure message lists every recorded line, so the test output shows what
        // did arrive.
        if (found.size() < n) fail("no " + prefix + " #" + n + " in " + events);
        // n counts from 1, so the n-th match sits at index n - 1.
        return found.get(n - 1);
    }

    String await(String prefix) throws InterruptedException {
        return await(prefix, 1);
    }

    private static String image(Bitmap image) {
        return image == null ? "no image" : "image " + image.getWidth() + "x" + image.getHeight();
    }

    public void onEnterAction(String actionName, String actionDetail, Bitmap actionImage, Integer beaconId, int beaconDistance) {
        // Fields are joined with " | " so the tests can compare the whole text form in one string.
        add("onEnterAction " + actionName + " | " + actionDetail + " | " + image(actionImage) + " | " + beaconId);
    }

    @SuppressWarnings("rawtypes")
    public void onEnterAction(String actionName, HashMap actionDetail, int beaconDistance) {
        // The map prints through HashMap.toString, so tests look for "key=value" inside the line.
        add("onEnterEvent " + actionName + " " + actionDetail);
    }

    public void onExitAction(String actionName, String actionDetail, Bitmap actionImage, Integer beaconId, int beaconDistance) {
        add("onExitAction " + actionName + " | " + actionDetail + " | " + image(actionImage) + " | " + beaconId);
    }

    @SuppressWarnings("rawtypes")
    public void onExitAction(String actionName, HashMap actionDetail, int beaconDistance) {
        add("onExitEvent " + actionName + " " + actionDetail);
    }

    public void onError(ErrorType errorType, String error) {
        // Only the error type is recorded, and the message is ignored.
        add("onError " + errorType);
    }

    public void onBeaconReceiverConnected(BeaconReceiverServiceApi api) {
        // The API is stored without a line, so it adds nothing to counts.
        this.api = api;
    }

    public void onBeaconReceiverDisconnected() {
    }

    public void onStartScanning(boolean success, String message) {
        add("onStartScanning " + success + " " + message);
    }

    public void onAccessTokenRefreshed(String accessToken, long expirationDate) {
        // Token and expiration are kept so a test can restore them into a new service.
        this.accessToken = accessToken;
        this.expirationDate = expirationDate;
        add("onAccessTokenRefreshed");
    }

    public void onActionListRefreshed(BeaconReceiverActionList actionList) {
        this.actionList = actionList;
        add("onActionListRefreshed");
    }

    public void onIBeaconPacketScanned(BluetoothDevice device, int rssi, IBeaconPacket packet) {
        add("onIBeaconPacketScanned " + packet.getMinor() + " " + rssi);
    }

    public void onBeaconReceiverPacketScanned(BluetoothDevice device, int rssi, BeaconReceiverPacket packet) {
        add("onBeaconReceiverPacketScanned " + packet.getSerialId() + " " + packet.getBeaconId() + " "
                + new String(packet.getGeoHash()).trim() + " " + packet.getBeaconStatus() + " " + packet.getBeaconBattery()
                + " " + packet.getBeaconFrequency() + " " + packet.isBeaconBatteryCharging());
    }

    public void onAreaEvent(BeaconAreaEvent event, BeaconAction action) {
        add("onAreaEvent " + event.getType() + " " + event.getTo() + " " + action.getActionId());
    }

    public void onTakeAction(BeaconAreaEvent event, BeaconAction action, boolean timeOver) {
        add("onTakeAction " + action.getActionId());
    }

    public void onReceiveBeaconData(ServiceTask.Data data) {
        // The line holds the minor and the proximity only.
        add("onReceiveBeaconData " + data.identity.getMinor() + " " + data.proximity);
    }

    public void onException(Exception ex) {
        add("onException " + ex);
    }

    public void onDetectBeacon(BeaconAreaEvent event, boolean isProximityChanged) {
        // Fields are separated by single spaces; ProximityTest reads the proximity at index 3.
        add("onDetectBeacon " + event.getIdentity().getUUID() + " " + event.getIdentity().getMinor() + " "
                + event.getTo() + " " + isProximityChanged);
    }
}
