/*
 * The example: an app that uses the SDK, run on Robolectric (the Android host) against the Cloud API replacement
 * and the simulated beacon of stubs/. Run it with: mvn -B test -Dtest=BeaconReceiverExample
 */
package example;

import android.app.Application;
import android.graphics.Bitmap;

import io.tangerine.beaconreceiver.android.sdk.application.Action;
import io.tangerine.beaconreceiver.android.sdk.application.ActionType;
import io.tangerine.beaconreceiver.android.sdk.application.Beacon;
import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiver;
import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiverListener;
import io.tangerine.beaconreceiver.android.sdk.application.ErrorType;
import io.tangerine.beaconreceiver.android.sdk.application.HandsetId;
import io.tangerine.beaconreceiver.android.sdk.application.LocationManager;

import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.BeaconDevice;
import stubs.CloudApiServer;

/**
 * The Robolectric runner supplies the Android classes the test touches, such as Application,
 * Bitmap and BluetoothAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverExample {
    private static final UUID STORE_UUID = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
    /**
     * Counts exit callbacks from either onExitAction overload. It is volatile so the polling loop
     * in run sees increments made by listener calls, which may arrive on another thread.
     */
    private volatile int mExits;

    @Test
    public void run() throws Exception {
        CloudApiServer server = new CloudApiServer("stubs/cloudapi.json");
        // The server URL is put in the system property before BeaconReceiver.getInstance runs.
        System.setProperty("tangerine.serverUrl", server.getUrl());
        Application app = AndroidHost.start(true, true);

        BeaconReceiver receiver = BeaconReceiver.getInstance(app, new PrintingListener());
        receiver.setHandsetIdMode(HandsetId.Type.Guid);
        // Every read returns the same fixed coordinates, so each location the receiver takes is
        // identical from run to run.
        receiver.setLocationManager(new LocationManager() {
            public double getLatitude() { return 35.661777; }
            public double getLongitude() { return 139.704051; }
        });
        // ActionType.All.getId() is 0; the returned value is printed as given.
        System.out.println("initialize(2001, 1001, ALL) = " + receiver.initialize(2001, 1001, ActionType.All.getId()));
        AndroidHost.idle();
        System.out.println("SDK version (the app's version name): " + receiver.getTangerineSDKVersion());
        // Scanning must start before advertising, because BeaconDevice.advertise polls every 100
        // ms for up to 30 tries (about 3 s) for a registered LE scan callback. It delivers only to
        // the callbacks registered at that point.
        System.out.println("startScanning() = " + receiver.startScanning());

        System.out.println("-- a visitor walks up to the entrance beacon (major 1, minor 1)");
        // The readings of -62, -60 and -61 sit close to the -59 measured power inside the
        // advertisement, which reads as a nearby beacon.
        for (int rssi : new int[] {-62, -60, -61}) {
            BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 1, -59), rssi);
        }
        // The 2 s pause separates the strong readings from the weak ones, giving the receiver time
        // to handle the approach first.
        Thread.sleep(2000);
        System.out.println("-- and walks away");
        // The readings of -80 to -82 are about 20 dB below the measured power, which reads as the
        // visitor moving away.
        for (int rssi : new int[] {-80, -81, -80, -82}) {
            BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 1, -59), rssi);
        }
        // Waits up to 50 × 100 ms = 5 s and stops as soon as any exit callback has raised mExits
        // above 0.
        for (int i = 0; i < 50 && mExits == 0; i++) {
            Thread.sleep(100);
        }

        for (Action action : receiver.getActionList()) {
            System.out.println("action: title=" + action.getTitle() + ", type=" + action.getType()
                    + ", eventId=" + action.getEventId());
        }
        for (Beacon beacon : receiver.getBeaconList()) {
            System.out.println("beacon " + beacon.getBeaconId() + ": " + beacon.getSiteName() + " / "
                    + beacon.getSiteAddress() + " / " + beacon.getSectionName() + " (site " + beacon.getSiteId()
                    + ", floor " + beacon.getFloorId() + ")");
        }
        receiver.sendApplicationLog("app-opened");
        // The pause comes before stopScanning and release, leaving time for the log just sent to
        // appear in server.getLogs below.
        Thread.sleep(1500);
        receiver.stopScanning();
        receiver.release();

        System.out.println("-- what the Cloud API replacement received");
        // Prints what the server recorded during the run, then shuts it down.
        System.out.println("calls: " + server.getCalls());
        server.getLogs().forEach(log -> System.out.println("log: " + log));
        server.stop();
    }

    /**
     * An inner, non-static class, so its exit callbacks can increment the outer test's mExits.
     */
    private class PrintingListener implements BeaconReceiverListener {
        public void onEnterAction(String actionName, String actionDetail, Bitmap actionImage, Integer beaconId, int beaconDistance) {
            System.out.println("onEnterAction: " + actionName + " | " + actionDetail + " | " + describe(actionImage)
                    + " | beaconId=" + beaconId + " | rssi=" + beaconDistance);
        }

        /**
         * The HashMap parameter is raw in this overload, hence the rawtypes suppression.
         */
        @SuppressWarnings("rawtypes")
        public void onEnterAction(String actionName, HashMap actionDetail, int beaconDistance) {
            System.out.println("onEnterAction: " + actionName + " | " + actionDetail + " | rssi=" + beaconDistance);
        }

        public void onExitAction(String actionName, String actionDetail, Bitmap actionImage, Integer beaconId, int beaconDistance) {
            System.out.println("onExitAction: " + actionName + " | " + actionDetail + " | " + describe(actionImage)
                    + " | beaconId=" + beaconId + " | rssi=" + beaconDistance);
            mExits++;
        }

        @SuppressWarnings("rawtypes")
        public void onExitAction(String actionName, HashMap actionDetail, int beaconDistance) {
            System.out.println("onExitAction: " + actionName + " | " + actionDetail + " | rssi=" + beaconDistance);
            mExits++;
        }

        public void onError(ErrorType errorType, String error) {
            System.out.println("onError: " + errorType + " | " + error);
        }

        /**
         * Prints "no image" for null, otherwise the size, for example "image 64x32" for a 64-wide,
         * 32-high bitmap.
         */
        private String describe(Bitmap image) {
            return image == null ? "no image" : "image " + image.getWidth() + "x" + image.getHeight();
        }
    }
}
