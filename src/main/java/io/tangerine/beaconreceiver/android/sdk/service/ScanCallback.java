/*
 * Sorts each Bluetooth LE scan result by trying the iBeacon format first and the Beacon Receiver
 * format second, then passing the first successful parse on. Listeners hear about both kinds, and
 * iBeacon packets also go to the service task. Malformed records are logged and dropped. The only
 * shared state is the service reference, which supplies logging checks, listeners and the task.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.UUID;

class ScanCallback implements BluetoothAdapter.LeScanCallback
{
  public static final String TAG = "Tangerine.ScanCallback";




  public ScanCallback(BeaconReceiverService service)
  {
    mService = service;
  }



  @Override
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    if (mService.isLoggable(TAG, Log.VERBOSE))
      Log.v(TAG, logOnLeScan(device, rssi, scanRecord).toString());

    // A zero rssi is skipped before any parsing, so such results reach no listener.
    if (rssi == 0) return;

    // iBeacon Packetとして解析する
    IBeaconPacket ip = parseAsIBeaconPacket(scanRecord);
    // Returning here means a record that parses as iBeacon is never also reported as a Beacon
    // Receiver packet.
    if (ip != null) {
      handleIBeaconPacket(device, rssi, ip);
      return;
    }

    // Beacon Receiver Packetとして解析する
    BeaconReceiverPacket brp = parseAsBeaconReceiverPacket(scanRecord);
    if (brp != null) {
      handleBeaconReceiverPacket(device, rssi, brp);
      return;
    }
  }



  private final BeaconReceiverService mService;



  /**
   * Builds the verbose log text. It stops early on a null device or a null UUID array; otherwise
   * two UUIDs give "[0]=..., [1]=...".
   */
  private StringBuilder logOnLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    StringBuilder sb = new StringBuilder("onLeScan: ")
      .append("rssi=").append(rssi).append(", ");

    if (device == null) {
      sb.append("'device' is null.");
      return sb;
    }

    if (device.getUuids() == null) {
      sb.append("device.getUuids() is null.");
      return sb;
    }

    int nUUIDs = device.getUuids().length;
    for (int i = 0; i < nUUIDs; i++) {
      if (i != 0) sb.append(", ");

      sb.append("[").append(i).append("]=");

      ParcelUuid pu = device.getUuids()[i];
      if (pu == null) {
        sb.append("null");
        continue;
      }

      UUID uuid = pu.getUuid();
      if (uuid == null) {
        sb.append("null");
        continue;
      }

      sb.append(uuid.toString());
    }

    return sb;
  }



  private IBeaconPacket parseAsIBeaconPacket(byte[] scanRecord)
  {
    // A parse failure is reported as IllegalArgumentException; turning it into null lets onLeScan
    // fall through to the next format, while other exceptions still propagate.
    try {
      return IBeaconPacket.parse(scanRecord);
    } catch (IllegalArgumentException e) {
      if (mService.isLoggable(TAG, Log.ERROR))
        Log.e(TAG, "The advertisement packet is malformed: " + e.getMessage());

      return null;
    }
  }



  private BeaconReceiverPacket parseAsBeaconReceiverPacket(byte[] scanRecord)
  {
    try {
      return BeaconReceiverPacket.parse(scanRecord);
    } catch (IllegalArgumentException e) {
      if (mService.isLoggable(TAG, Log.ERROR))
        Log.e(TAG, "The advertisement packet is malformed: " + e.getMessage());

      return null;
    }
  }



  private void handleIBeaconPacket(BluetoothDevice device, int rssi, IBeaconPacket packet)
  {
    // Listeners are notified before the service task handles the same packet.
    notifyIBeaconPacketScanned(device, rssi, packet);

    mService.getServiceTask().handleIBeaconPacket(device, rssi, packet);
  }



  private void notifyIBeaconPacketScanned(BluetoothDevice device, int rssi, IBeaconPacket packet)
  {
    for (BeaconReceiverServiceListener listener : mService.getListeners()) {
      // Catching Throwable keeps one failing listener from skipping the rest or escaping the scan
      // callback.
      try {
        listener.onIBeaconPacketScanned(device, rssi, packet);
      } catch (Throwable t) {
        // listener failures are ignored
      }
    }
  }



  /**
   * Unlike iBeacon packets, these reach listeners only, not the service task.
   */
  private void handleBeaconReceiverPacket(BluetoothDevice device, int rssi, BeaconReceiverPacket packet)
  {
    notifyBeaconReceiverPacketScanned(device, rssi, packet);
  }



  private void notifyBeaconReceiverPacketScanned(BluetoothDevice device, int rssi, BeaconReceiverPacket packet)
  {
    for (BeaconReceiverServiceListener listener : mService.getListeners()) {
      try {
        listener.onBeaconReceiverPacketScanned(device, rssi, packet);
      } catch (Throwable t) {
        // listener failures are ignored
      }
    }
  }
}
