/*
 * Exercises each job of the SDK from BeaconReceiver.getInstance onward against the stub Cloud API
 * server, the Robolectric Bluetooth shadow and the recorder. Each test builds its state through
 * connect or scan, then checks the server's call order, the logs it received, the recorder's
 * callback lines or values read back through the low-level service API. Helpers poll for the LE
 * scan and for service task threads, since scanning and server calls run off the test thread.
 */
package io.tangerine.beaconreceiver.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.google.gson.JsonObject;

import io.tangerine.beaconreceiver.android.sdk.application.Action;
import io.tangerine.beaconreceiver.android.sdk.application.ActionType;
import io.tangerine.beaconreceiver.android.sdk.application.Beacon;
import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiver;
import io.tangerine.beaconreceiver.android.sdk.application.HandsetId;
import io.tangerine.beaconreceiver.android.sdk.application.LocationManager;
import io.tangerine.beaconreceiver.android.sdk.db.TGRDatabaseHelper;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverService;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverServiceApi;
import io.tangerine.beaconreceiver.android.sdk.service.ServiceTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;

import stubs.AndroidHost;
import stubs.BeaconDevice;

/** One test for each job of the SDK, started from BeaconReceiver.getInstance as an app starts it. */
public class BeaconReceiverJobsTest extends SdkTestCase {
    private static final int ALL = ActionType.All.getId();

    /**
     * True while the Bluetooth shadow holds any LE scan callback, meaning an LE scan is registered
     * at that moment.
     */
    private static boolean isLeScanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /**
     * Threads are matched by name against ServiceTask.TAG; comparing two snapshots shows whether a
     * call started another task thread.
     */
    private static Set<Thread> serviceTasks() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(ServiceTask.TAG)).collect(Collectors.toSet());
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms at most 100 times, about 5 s, then asserts, so a timeout fails with
        // the condition still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startHandsTheSettingsAndTheHandsetIdToTheService() throws Exception {
        // In GUID mode the handset id is expected in the private file "handsetId", whose first
        // line is read back and compared.
        connect(ALL, receiver -> receiver.setHandsetIdMode(HandsetId.Type.Guid));
        BeaconReceiverServiceApi api = rec.api;
        assertEquals(server.getUrl(), api.getServerApi().getHost());
        assertEquals(APP_ID, api.getApplicationId());
        assertEquals(DEVELOPER_ID, api.getDeveloperId());
        String guid = new BufferedReader(new InputStreamReader(app.openFileInput("handsetId"))).readLine();
        assertEquals(guid, api.getHandsetId());

        // A second start without a mode change must read back the same GUID.
        BeaconReceiver.getInstance(app, rec);
        AndroidHost.idle();
        assertEquals("the same GUID on the next start", guid, api.getHandsetId());

        // Switching to IMEI mode and starting again makes the service report the IMEI the host
        // stub supplies.
        BeaconReceiver.getInstance(app, rec).setHandsetIdMode(HandsetId.Type.Imei);
        BeaconReceiver.getInstance(app, rec);
        AndroidHost.idle();
        assertEquals(AndroidHost.IMEI, api.getHandsetId());
    }

    @Test
    public void initializeRefusesAnUnknownActionTypeAndKeepsTheIdsOfAKnownOne() {
        BeaconReceiver receiver = BeaconReceiver.getInstance(app, rec);
        BeaconReceiverService.start(app, rec);
        // Action type 3 is refused with false and the ids never reach the service, whose
        // application id stays 0.
        assertFalse(receiver.initialize(APP_ID, DEVELOPER_ID, 3));
        AndroidHost.idle();
        assertEquals(0, rec.api.getApplicationId());

        assertTrue(receiver.initialize(APP_ID, DEVELOPER_ID, ActionType.Event.getId()));
        // The ids are checked after a further getInstance and idle, so they must survive that
        // restart.
        BeaconReceiver.getInstance(app, rec);
        AndroidHost.idle();
        assertEquals(APP_ID, rec.api.getApplicationId());
        assertEquals(DEVELOPER_ID, rec.api.getDeveloperId());
    }

    @Test
    public void startScanningAuthenticatesDownloadsAndScansPeriodically() throws Exception {
        scan(ALL, receiver -> {
            receiver.setScanPeriod(400);
            receiver.setBetweenScanPeriod(800);
        });
        // Starting a scan first authenticates, then downloads the action list, then its refresh
        // interval, in that order.
        assertEquals(Arrays.asList("AuthApp", "GetActionListApp", "GetActionListRefreshIntervalApp"), server.getCalls());
        assertTrue(rec.api.isActionListAutoRefresh());
        // Seeing the scan stop and then start again shows the 800 ms pause between 400 ms scans
        // and the restart that follows.
        waitUntil(() -> !isLeScanning());
        waitUntil(BeaconReceiverJobsTest::isLeScanning);

        Set<Thread> tasks = serviceTasks();
        // A start while scanning reports success with "Already scanning." and must leave the set
        // of task threads unchanged.
        rec.api.startScanning();
        rec.await("onStartScanning true Already scanning.");
        assertTrue("a start while scanning starts no second task", tasks.containsAll(serviceTasks()));
    }

    @Test
    public void beaconsAreDetectedWithTheirProximityAndLogged() throws Exception {
        scan(ALL, receiver -> receiver.setReceiveBeaconDataPeriod(0));
        // Three packets from minor 2 give three packet callbacks, and their average is detected
        // once as NEAR with the proximity changed.
        batch(2, -60, -61, -59);
        assertEquals(3, rec.count("onIBeaconPacketScanned 2"));
        assertEquals("onDetectBeacon " + STORE_UUID + " 2 NEAR true", rec.await("onDetectBeacon"));
        // The first server log is a BEACON log for beacon 65538 with NEAR and action id 0.
        waitUntil(() -> !server.getLogs().isEmpty());
        JsonObject log = server.getLogs().get(0);
        assertEquals("BEACON", log.get("logType").getAsString());
        assertEquals("NEAR", log.get("triggerDistance").getAsString());
        assertEquals(65538, log.get("beaconID").getAsInt());
        assertEquals(0, log.get("actionID").getAsInt());

        // The same readings again give NEAR with no change, and only now is onReceiveBeaconData
        // expected.
        batch(2, -60, -60, -60);
        assertEquals("onDetectBeacon " + STORE_UUID + " 2 NEAR false", rec.await("onDetectBeacon", 2));
        assertEquals("onReceiveBeaconData 2 NEAR", rec.await("onReceiveBeaconData"));
    }

    @Test
    public void aNearBeaconFiresItsEnterActionsAndAFarOneItsExitAction() throws Exception {
        scan(ALL, receiver -> { });
        // Minor 1 read as NEAR fires enter action 501 as an area event, as text with a 16x8 image
        // and as a key-value event carrying beacon and section fields.
        batch(1, -62, -60, -61);
        assertEquals("onAreaEvent AREA_IN NEAR 501", rec.await("onAreaEvent AREA_IN NEAR 501"));
        assertEquals("onEnterAction Welcome to Tangerine Shibuya | Show this screen at the counter for a free tasting."
                + " | image 16x8 | 501", rec.await("onEnterAction"));
        String event = rec.await("onEnterEvent");
        assertTrue(event, event.startsWith("onEnterEvent coupon-2026-12 "));
        assertTrue(event, event.contains("beaconID=65537") && event.contains("sectionName=1F Entrance"));
        // Taking the action also writes an action log row for beacon 65537 and action 501.
        assertNotNull(new TGRDatabaseHelper(app).getActionLog(65537, 501));

        // Four readings around -80 dBm move minor 1 away, which fires exit action 502 with an 8x8
        // image and a server log with action id 502.
        batch(1, -80, -81, -80, -82);
        assertEquals("onExitAction Thank you for visiting | See you again soon. | image 8x8 | 502",
                rec.await("onExitAction"));
        waitUntil(() -> server.getLogs().stream().anyMatch(log -> log.get("actionID").getAsInt() == 502));
    }

    @Test
    public void stopScanningStopsTheScanItsRestartsAndTheAutoRefresh() throws Exception {
        BeaconReceiver receiver = scan(ALL, r -> r.setScanPeriod(300));
        receiver.stopScanning();
        waitUntil(() -> !isLeScanning());
        assertFalse(rec.api.isScanning());
        assertFalse(rec.api.isActionListAutoRefresh());
        // 700 ms covers more than two 300 ms scan periods, so a restart timer still running would
        // have registered a scan again.
        Thread.sleep(700);
        assertFalse("the restart timer is stopped", isLeScanning());
    }

    @Test
    public void updateActionsDownloadsTheActionListNow() throws Exception {
        BeaconReceiver receiver = connect(ALL, r -> { });
        // updateActions returns true and downloads the list once; the stub list holds four
        // actions.
        assertTrue(receiver.updateActions());
        rec.await("onActionListRefreshed");
        assertEquals(1, calls("GetActionListApp"));
        assertEquals(4, rec.actionList.actions.length);
    }

    @Test
    public void updateUuidsReplacesTheTargetUuids() throws Exception {
        UUID other = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        BeaconReceiver receiver = scan(ALL, r -> { });
        // A beacon with a UUID outside the current targets is still heard as a raw packet before
        // the target list is replaced.
        BeaconDevice.advertise(BeaconDevice.iBeacon(other, 1, 7, -59), -60);
        rec.await("onIBeaconPacketScanned 7");
        receiver.updateUuids();
        waitUntil(() -> calls("GetUuidListApp") == 1);
        // The pause gives the service time after the UUID download before the batch is sent.
        Thread.sleep(500);
        batch(other, 7, -60, -60, -60);
        assertEquals("onDetectBeacon " + other + " 7 NEAR true", rec.await("onDetectBeacon"));
    }

    @Test
    public void actionAndBeaconListsComeFromTheActionList() throws Exception {
        BeaconReceiver receiver = connect(ALL, r -> { });
        receiver.updateActions();
        rec.await("onActionListRefreshed");
        Action[] actions = receiver.getActionList();
        assertEquals(4, actions.length);
        assertEquals("Goodbye", actions[1].getTitle());
        assertEquals("NEAR", actions[1].getType());
        assertEquals("502", actions[1].getEventId());

        Beacon[] beacons = receiver.getBeaconList();
        assertEquals(2, beacons.length);
        // The beacon list's order is not asserted, so the cafe beacon is picked by its id.
        Beacon cafe = beacons[0].getBeaconId() == 65538 ? beacons[0] : beacons[1];
        assertEquals("Tangerine Shibuya", cafe.getSiteName());
        assertEquals("1-2-3 Jinnan, Shibuya, Tokyo", cafe.getSiteAddress());
        assertEquals("2F Cafe", cafe.getSectionName());
        assertEquals(10, cafe.getSiteId());
        assertEquals(101, cafe.getFloorId());
    }

    @Test
    public void sendApplicationLogSendsTheHandsetIdAndLocation() throws Exception {
        // The German locale writes decimals with a comma; the expected "35.500000" requires a dot
        // whatever the default locale.
        Locale.setDefault(Locale.GERMANY);
        BeaconReceiver receiver = connect(ALL, r -> r.setLocationManager(new LocationManager() {
            public double getLatitude() { return 35.5; }
            public double getLongitude() { return 139.25; }
        }));
        receiver.sendApplicationLog("opened");
        waitUntil(() -> !server.getLogs().isEmpty());
        JsonObject log = server.getLogs().get(0);
        assertEquals("APPLICATION", log.get("logType").getAsString());
        assertEquals("opened", log.get("eventID").getAsString());
        assertEquals(AndroidHost.IMEI, log.get("handsetID").getAsString());
        assertEquals("35.500000", log.get("latDevice").getAsString());
        assertEquals("139.250000", log.get("longDevice").getAsString());

        // Without a location manager both coordinates are sent as 0.000000.
        receiver.setLocationManager(null);
        receiver.sendApplicationLog("closed");
        waitUntil(() -> server.getLogs().size() == 2);
        assertEquals("0.000000", server.getLogs().get(1).get("latDevice").getAsString());
    }

    @Test
    public void anExpiredTokenIsRenewedBeforeACall() throws Exception {
        connect(ALL, r -> { });
        rec.api.sendApplicationLog("first", 0, 0);
        String first = rec.accessToken;
        // A token is valid only while the current time is before its expiration, so a date 1 ms in
        // the past makes the next call authenticate first.
        rec.api.setAccessTokenExpirationDate(System.currentTimeMillis() - 1);
        rec.api.sendApplicationLog("second", 0, 0);
        assertEquals(Arrays.asList("AuthApp", "SetLogApp", "AuthApp", "SetLogApp"), server.getCalls());
        assertNotEquals(first, rec.accessToken);
        // The second log must carry the renewed token, not the first one.
        assertEquals(rec.accessToken, server.getLogs().get(1).get("accessToken").getAsString());
    }

    @Test
    public void aTangerineStatusPacketIsParsedAndHandedOn() throws Exception {
        scan(ALL, r -> { });
        byte[] malformed = BeaconDevice.beaconReceiverStatus(1, 2, "xn76urx6", 4, 3, true, 2);
        // Overwriting one byte of the first status packet makes it unparseable; the single
        // callback asserted below shows it was dropped.
        malformed[3] = 26;
        BeaconDevice.advertise(malformed, -70);
        BeaconDevice.advertise(BeaconDevice.beaconReceiverStatus(0x01020304L, 0xA0B0C0D0L, "xn76urx6", 4, 3, true, 2), -70);
        // 0x01020304 prints as 16909060 and 0xA0B0C0D0 as 2695938256, so both ids are read as
        // unsigned 32-bit values.
        assertEquals("onBeaconReceiverPacketScanned 16909060 2695938256 xn76urx6 ACTIVE PERCENTAGE_075 MSEC_400 true",
                rec.await("onBeaconReceiverPacketScanned"));
        assertEquals(1, rec.count("onBeaconReceiverPacketScanned"));
    }

    @Test
    public void theLowLevelApiRestoresATokenAndAnActionList() throws Exception {
        // Uses only the low-level service, without BeaconReceiver, and points its server API at
        // the stub by hand.
        BeaconReceiverService.start(app, rec);
        AndroidHost.idle();
        BeaconReceiverServiceApi api = rec.api;
        api.setDeveloperId(DEVELOPER_ID).setApplicationId(APP_ID);
        api.getServerApi().setHost(server.getUrl());
        api.refreshActionList();
        rec.await("onActionListRefreshed");

        // Starting the host again stands for a new process, so a new service API object connects.
        AndroidHost.start(true, true);
        BeaconReceiverService.start(app, rec);
        AndroidHost.idle();
        assertNotEquals(api, rec.api);
        // The token, its expiration and the action list the recorder kept from the first run are
        // handed to the new service.
        rec.api.setApplicationId(APP_ID).setAccessToken(rec.accessToken).setAccessTokenExpirationDate(rec.expirationDate)
                .setActionList(rec.actionList);
        rec.api.getServerApi().setHost(server.getUrl());
        assertEquals(rec.actionList, rec.api.getActionList());
        String[] received = new String[1];
        rec.api.downloadImage(2, (contentType, data) -> {
            received[0] = contentType + " " + data.length;
            return null;
        });
        // The callback receives the content type and the bytes, whose length must match the stub's
        // image file.
        assertEquals("image/png " + Files.size(Path.of("stubs/goodbye.png")), received[0]);
        // Only the first run authenticated, so the restored token was used for the download.
        assertEquals(1, calls("AuthApp"));

        // A known log tag accepts a level and reports it back, while an unknown tag is refused.
        assertTrue(rec.api.setLogLevel("Tangerine.ServiceTask", Log.DEBUG));
        assertEquals(Log.DEBUG, rec.api.getLogLevel("Tangerine.ServiceTask"));
        assertFalse(rec.api.setLogLevel("Unknown", Log.DEBUG));
        rec.api.setActionListAutoRefresh(false);
        assertFalse(rec.api.isActionListAutoRefresh());
    }

    @Test
    public void theVersionIsTheAppsAndReleaseUnbinds() {
        BeaconReceiver receiver = connect(ALL, r -> { });
        assertEquals(AndroidHost.APP_VERSION, receiver.getTangerineSDKVersion());
        receiver.release();
        AndroidHost.idle();
        // release must unbind exactly one service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
