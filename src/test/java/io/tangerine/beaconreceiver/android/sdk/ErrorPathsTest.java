/*
 * Covers what the app hears when the network, Bluetooth or the server's credentials fail, and how
 * a rejected token is renewed. Each test builds on connect, breaks one condition, then checks the
 * calls' return values, the recorder's onError and onStartScanning lines and the server's call
 * list.
 */
package io.tangerine.beaconreceiver.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import io.tangerine.beaconreceiver.android.sdk.application.ActionType;
import io.tangerine.beaconreceiver.android.sdk.application.BeaconReceiver;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconReceiverService;

import java.util.Arrays;

import org.junit.Test;

import stubs.AndroidHost;

/** What the app hears when the network, Bluetooth or the server's credentials fail, and how a token is renewed. */
public class ErrorPathsTest extends SdkTestCase {
    @Test
    public void withoutNetworkEachCallFailsWithOnError() {
        // The host starts without network, so every call fails before reaching the server.
        app = AndroidHost.start(false, true);
        BeaconReceiver receiver = connect(ActionType.All.getId(), r -> { });
        assertFalse(receiver.startScanning());
        assertFalse(receiver.updateActions());
        receiver.sendApplicationLog("opened");
        // Each failed call must raise exactly one onError of its own type.
        for (String error : Arrays.asList("onError NetworkAuth", "onError NetworkActionList", "onError NetworkLogApp")) {
            assertEquals(error, 1, rec.count(error));
        }
        assertTrue(server.getCalls().isEmpty());
    }

    @Test
    public void withBluetoothOffStartScanningFails() {
        BeaconReceiver receiver = connect(ActionType.All.getId(), r -> { });
        // With Bluetooth off, startScanning returns false and the error is expected under the
        // NetworkAuth type.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(receiver.startScanning());
        assertEquals(1, rec.count("onError NetworkAuth"));
    }

    @Test
    public void refusedCredentialsFailTheScanAndTheListenerHearsOfIt() throws Exception {
        BeaconReceiver receiver = BeaconReceiver.getInstance(app, rec);
        BeaconReceiverService.start(app, rec);
        // Developer id 999 is refused by the stub server, while APP_ID stays valid.
        receiver.initialize(APP_ID, 999, ActionType.All.getId());
        AndroidHost.idle();
        // startScanning still returns true; the failure arrives later through onStartScanning with
        // a message, and no call after AuthApp reaches the server.
        assertTrue(receiver.startScanning());
        rec.await("onStartScanning false Failed to get target UUIDs.");
        assertTrue(server.getCalls().stream().allMatch("AuthApp"::equals));
        assertFalse(rec.api.isScanning());
    }

    @Test
    public void aCallAnsweredInvalidAccessTokenRenewsItOnceAndRetries() throws Exception {
        connect(ActionType.All.getId(), r -> { });
        // The token is valid by date, so only the server can reject it.
        rec.api.setAccessToken("revoked").setAccessTokenExpirationDate(System.currentTimeMillis() + 3600000);
        rec.api.sendApplicationLog("opened", 0, 0);
        // The rejected log call is followed by one authentication and one retry, and only the
        // retried log is stored.
        assertEquals(Arrays.asList("SetLogApp", "AuthApp", "SetLogApp"), server.getCalls());
        assertEquals(1, server.getLogs().size());
        // The service keeps the token that the listener was told about.
        assertEquals(rec.accessToken, rec.api.getAccessToken());
    }
}
