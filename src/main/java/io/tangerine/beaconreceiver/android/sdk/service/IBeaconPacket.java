/*
 * Immutable value holding the proximity UUID, major, minor and power read from a scan record;
 * parse builds one by handing the raw bytes to a new IBeaconPacketParser.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.UUID;

public class IBeaconPacket {
  private final UUID mProximityUuid;
  private final int mMajor;
  private final int mMinor;
  /**
   * Power is kept signed, so a byte 0xC5 is stored as -59.
   */
  private final int mPower;

  IBeaconPacket(UUID proximityUuid, int major, int minor, int power) {
    mProximityUuid = proximityUuid;
    mMajor = major;
    mMinor = minor;
    mPower = power;
  }

  public UUID getProximityUuid() {
    return mProximityUuid;
  }

  public int getMajor() {
    return mMajor;
  }

  public int getMinor() {
    return mMinor;
  }

  public int getPower() {
    return mPower;
  }

  static IBeaconPacket parse(byte[] scanRecord) {
    return new IBeaconPacketParser().parse(scanRecord);
  }
}
