/*
 * Checks how averaged RSSI maps to a proximity, that a sudden jump is dropped and that only the
 * closest beacon is handled when that option is on. The tests send batches or single packets and
 * read the proximity field of the onDetectBeacon lines.
 */
package io.tangerine.beaconreceiver.android.sdk;

import static org.junit.Assert.assertEquals;

import io.tangerine.beaconreceiver.android.sdk.application.ActionType;

import org.junit.Test;

import stubs.BeaconDevice;

/** Averaged RSSI to proximity, the dropped jump, and only the closest beacon when asked. */
public class ProximityTest extends SdkTestCase {
    private String proximity(int n) throws InterruptedException {
        // The proximity is the fourth space-separated field of the recorder's detection line.
        return rec.await("onDetectBeacon", n).split(" ")[3];
    }

    @Test
    public void theAverageRssiGivesTheProximity() throws Exception {
        scan(ActionType.All.getId(), r -> { });
        // Each batch repeats one value, so the average is that value: -45 gives IMMEDIATE, -46 to
        // -75 NEAR, -76 to -100 FAR and -101 "UNKNOW" as the SDK spells it.
        batch(2, -45, -45, -45);
        assertEquals("IMMEDIATE", proximity(1));
        batch(2, -46, -46, -46);
        assertEquals("NEAR", proximity(2));
        batch(2, -75, -75, -75, -75);
        assertEquals("NEAR", proximity(3));
        batch(2, -76, -76, -76);
        assertEquals("FAR", proximity(4));
        batch(2, -100, -100, -100, -100);
        assertEquals("FAR", proximity(5));
        batch(2, -101, -101, -101);
        assertEquals("UNKNOW", proximity(6));
    }

    @Test
    public void aJumpOfTenDbmOrMoreIsDropped() throws Exception {
        scan(ActionType.All.getId(), r -> { });
        batch(2, -46, -46, -46);
        // -20 is 26 dBm above the last -46, so it is dropped and the average stays NEAR.
        batch(2, -46, -20, -46, -46, -46);
        assertEquals("NEAR", proximity(2));

        BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 1, -59), -80);
        BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 2, -59), -46);
        // Between the two -80 packets from minor 1 comes -46 from minor 2; minor 1 must still read
        // FAR, so the jump is measured against its own last reading.
        BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 1, -59), -80);
        assertEquals("a jump is from the same beacon's last RSSI",
                "onDetectBeacon " + STORE_UUID + " 1 FAR true", rec.await("onDetectBeacon " + STORE_UUID + " 1"));
    }

    @Test
    public void onlyTheClosestBeaconIsHandledWhenAsked() throws Exception {
        scan(ActionType.All.getId(), r -> r.setOnlyFireEventClosest(true));
        // Minor 1 at -66 is weaker than minor 2 at -60, so only minor 2 should ever be detected.
        BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 1, -59), -66);
        BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 2, -59), -60);
        BeaconDevice.advertise(BeaconDevice.iBeacon(STORE_UUID, 1, 1, -59), -66);
        rec.await("onDetectBeacon");
        batch(2, -60, -60, -60);
        assertEquals(0, rec.count("onDetectBeacon " + STORE_UUID + " 1"));
        assertEquals(2, rec.count("onDetectBeacon " + STORE_UUID + " 2"));
    }
}
