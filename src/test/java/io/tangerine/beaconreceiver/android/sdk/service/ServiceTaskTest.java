/*
 * Checks under Robolectric that a ServiceTask handed one matching iBeacon packet before its thread
 * starts keeps running while its batch is still short.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BeaconDevice;

/** The task that turns scanned packets into detections. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTaskTest {
    private static final UUID UUID_A = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

    @Test
    public void aPacketScannedBeforeTheTaskRunsDoesNotEndIt() throws Exception {
        BeaconReceiverService service = Robolectric.buildService(BeaconReceiverService.class).create().get();
        service.getActionListManager().setUuids(new String[] {UUID_A.toString()});
        // A batch of three is needed, and only one packet is handed in, so two are still missing.
        service.setNeedCollectBeaconDataCount(3);
        ServiceTask task = new ServiceTask(service);
        task.handleIBeaconPacket(null, -60, IBeaconPacket.parse(BeaconDevice.iBeacon(UUID_A, 1, 1, -59)));
        task.start();
        // join gives up after 1000 ms, so a thread that had ended by then fails the check below.
        task.join(1000);
        assertTrue("the task waits for the rest of the batch", task.isAlive());
        task.requestDestory();
    }
}
