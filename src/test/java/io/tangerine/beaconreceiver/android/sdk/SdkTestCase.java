package io.tangerine.beaconreceiver.android.sdk;

import android.app.Application;

import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiver;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidHost;
import stubs.BeaconDevice;
import stubs.CloudApiServer;

/** The host, the Cloud API replacement and a fresh app process for each test, as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    static final int APP_ID = 2001;
    static final int DEVELOPER_ID = 1001;
    static final UUID STORE_UUID = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

    CloudApiServer server;
    Application app;
    final Recorder rec = new Recorder();

    @Before
    public void startHostAndServer() throws Exception {
        server = new CloudApiServer("stubs/cloudapi.json");
        // The property points at this test's stub server before the host starts.
        System.setProperty("tangerine.serverUrl", server.getUrl());
        app = AndroidHost.start(true, true);
        // each test is a new app process: no BeaconReceiver instance left from another test
        Field instance = BeaconReceiver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The static singleton is cleared so getInstance builds a new receiver, as in a fresh
        // process.
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        // Each test gets its own stub server and its own recorded calls.
        server.stop();
    }

    /** getInstance as an app calls it, a low-level listener beside it; {@code setup} runs before the connection. */
    BeaconReceiver connect(int actionType, Consumer<BeaconReceiver> setup) {
        BeaconReceiver receiver = BeaconReceiver.getInstance(app, rec);
        // The service is started beside getInstance so that rec also receives
        // onBeaconReceiverConnected and its api.
        BeaconReceiverService.start(app, rec);
        setup.accept(receiver);
        receiver.initialize(APP_ID, DEVELOPER_ID, actionType);
        // Runs the main looper until idle, so binding and initialize have finished when this
        // returns.
        AndroidHost.idle();
        return receiver;
    }

    BeaconReceiver scan(int actionType, Consumer<BeaconReceiver> setup) throws Exception {
        BeaconReceiver receiver = connect(actionType, setup);
        receiver.startScanning();
        // Waits for a successful start only; a failed one fails the test after 10 s.
        rec.await("onStartScanning true");
        return receiver;
    }

    /** The beacon (STORE_UUID, 1, minor) advertises once per RSSI; waits until that batch is detected. */
    void batch(int minor, int... rssis) throws Exception {
        batch(STORE_UUID, minor, rssis);
    }

    void batch(UUID uuid, int minor, int... rssis) throws Exception {
        // Counted before advertising, so the wait is for one detection more than now; measured
        // power is fixed at -59.
        int detected = rec.count("onDetectBeacon");
        for (int rssi : rssis) {
            BeaconDevice.advertise(BeaconDevice.iBeacon(uuid, 1, minor, -59), rssi);
        }
        rec.await("onDetectBeacon", detected + 1);
    }

    int calls(String call) {
        return Collections.frequency(server.getCalls(), call);
    }
}
