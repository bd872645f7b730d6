/*
 * Stand-in for Bluetooth LE beacons: builds iBeacon advertisements and Tangerine BeaconReceiver status
 * advertisements, and delivers them with an RSSI to the LE scan callbacks registered on Robolectric's
 * BluetoothAdapter, as the phone's radio would while the SDK scans.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class BeaconDevice {
    private static final byte[] FLAGS = {2, 0x01, 0x06};

    /** An iBeacon advertisement: Apple's company id 0x004C, format 0x0215. */
    public static byte[] iBeacon(UUID uuid, int major, int minor, int txPower) {
        return ByteBuffer.allocate(30).put(FLAGS)
                .put(new byte[] {26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower).array();
    }

    /**
     * A BeaconReceiver status advertisement: company id 0xAAAA, format 0x0304; status 0-7, battery quarters 1-4,
     * frequency 0-7 (100 ms to 10 s).
     */
    public static byte[] beaconReceiverStatus(long serialId, long beaconId, String geoHash, int status,
                                              int batteryQuarters, boolean charging, int frequency) {
        return ByteBuffer.allocate(31).put(FLAGS)
                .put(new byte[] {27, (byte) 0xff, (byte) 0xaa, (byte) 0xaa, 0x03, 0x04})
                .putInt((int) serialId).putInt((int) beaconId)
                .put(Arrays.copyOf(geoHash.getBytes(StandardCharsets.US_ASCII), 10))
                .put((byte) ((charging ? 0x80 : 0) | batteryQuarters << 4 | status))
                .put((byte) frequency).array();
    }

    /** Delivers the advertisement to each LE scan running now; waits up to 3 s for a scan to run. */
    public static void advertise(byte[] scanRecord, int rssi) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothAdapter.LeScanCallback> callbacks = shadowOf(adapter).getLeScanCallbacks();
        for (int i = 0; i < 30 && callbacks.isEmpty(); i++) {
            Thread.sleep(100);
            callbacks = shadowOf(adapter).getLeScanCallbacks();
        }
        for (BluetoothAdapter.LeScanCallback callback : callbacks) {
            callback.onLeScan(adapter.getRemoteDevice("F0:0D:5E:A1:B2:C3"), rssi, scanRecord);
        }
    }
}
