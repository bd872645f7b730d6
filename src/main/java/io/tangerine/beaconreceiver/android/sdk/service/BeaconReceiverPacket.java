/*
 * Immutable result of decoding one advertisement. It holds two 32-bit ids widened to unsigned
 * longs, a ten-byte geohash, and the status, battery, interval and charging values. parse hands
 * the scan record to a new BeaconReceiverPacketParser on each call, so no parser state carries
 * over between records.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

public class BeaconReceiverPacket {
    private final long mSerialId;
    private final long mBeaconId;
    private final byte[] mGeoHash;

    private final BeaconStatus mBeaconStatus;
    private final BeaconBattery mBeaconBattery;
    private final BeaconFrequency mBeaconFrequency;
    private final boolean mBeaconBatteryCharging;

    BeaconReceiverPacket(final long serialId, final long beaconId, byte[] geoHash, final BeaconStatus beaconStatus, final BeaconBattery beaconBattery, final BeaconFrequency beaconFrequency, final boolean beaconBatteryCharging) {
        mSerialId = serialId;
        mBeaconId = beaconId;
        mGeoHash = geoHash;
        mBeaconStatus = beaconStatus;
        mBeaconBattery = beaconBattery;
        mBeaconFrequency = beaconFrequency;
        mBeaconBatteryCharging = beaconBatteryCharging;
    }

    public long getSerialId() {
        return mSerialId;
    }

    public long getBeaconId() {
        return mBeaconId;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this packet.
     */
    public byte[] getGeoHash() {
        return mGeoHash;
    }

    public BeaconStatus getBeaconStatus() {
        return mBeaconStatus;
    }

    /**
     * May be null when the battery bits match no level; the same holds for getBeaconFrequency.
     */
    public BeaconBattery getBeaconBattery() {
        return mBeaconBattery;
    }

    public BeaconFrequency getBeaconFrequency() {
        return mBeaconFrequency;
    }

    public boolean isBeaconBatteryCharging() {
        return mBeaconBatteryCharging;
    }

    static BeaconReceiverPacket parse(final byte[] scanRecord) {
        return new BeaconReceiverPacketParser().parse(scanRecord);
    }
}
