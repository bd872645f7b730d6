/*
 * Decodes this receiver's advertisement format. The constructor gives the base PacketParser the
 * expected company bytes, format bytes and length. parsePacket then adds defectMatchOffset to each
 * fixed field offset: two big-endian 4-byte ids, a 10-byte geohash, a byte at 18 that feeds the
 * status, battery level and charging flag, and the interval byte at 19.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.Arrays;

class BeaconReceiverPacketParser extends PacketParser<BeaconReceiverPacket> {
    private static final byte[] COMPANY_ID = new byte[] {(byte) 0xaa, (byte) 0xaa};
    private static final byte[] FORMAT_ID = new byte[] {(byte) 0x03, (byte) 0x04};
    private static final int FORMAT_LENGTH = 27;

    private static final int SERIAL_ID_OFFSET = 0;
    private static final int BEACON_ID_OFFSET = 4;
    private static final int GEO_HASH_OFFSET = 8;
    private static final int BEACON_STATUS_OFFSET = 18;
    /**
     * Same byte as the status: the battery level uses bits 4 to 6 through its mask, and the
     * charging flag uses bit 7.
     */
    private static final int BEACON_BATTERY_OFFSET = 18;
    private static final int BEACON_FREQUENCY_OFFSET = 19;

    private static final int GEO_HASH_SIZE = 10;

    private static final byte BEACON_BATTERY_CHARGING_MASK = (byte) 0x80;

    BeaconReceiverPacketParser() {
        super(COMPANY_ID, FORMAT_ID, FORMAT_LENGTH);

    }

    @Override
    protected BeaconReceiverPacket parsePacket(byte[] data, final int defectMatchOffset) {
        long serialId = parseSerialId(data, defectMatchOffset + SERIAL_ID_OFFSET);
        long beaconId = parseBeaconId(data, defectMatchOffset + BEACON_ID_OFFSET);
        // Copies the ten bytes so the packet does not share the scan buffer; the end index of the
        // range is exclusive.
        byte[] geoHash = Arrays.copyOfRange(data, defectMatchOffset + GEO_HASH_OFFSET, defectMatchOffset + GEO_HASH_OFFSET + GEO_HASH_SIZE);
        BeaconStatus beaconStatus = BeaconStatus.getByByte(data[defectMatchOffset + BEACON_STATUS_OFFSET]);
        BeaconBattery beaconBattery = BeaconBattery.getByByte(data[defectMatchOffset + BEACON_BATTERY_OFFSET]);
        BeaconFrequency beaconFrequency = BeaconFrequency.getByByte(data[defectMatchOffset + BEACON_FREQUENCY_OFFSET]);
        // the top bit of the battery byte flags charging
        boolean beaconBatteryCharging = ((data[defectMatchOffset + BEACON_BATTERY_OFFSET] & BEACON_BATTERY_CHARGING_MASK) != 0);

        return new BeaconReceiverPacket(serialId, beaconId, geoHash, beaconStatus, beaconBattery, beaconFrequency, beaconBatteryCharging);
    }

    private static long parseSerialId(byte[] data, int offset) {
        return parseBE4BytesAsLong(data, offset);
    }

    private static long parseBeaconId(byte[] data, int offset) {
        return parseBE4BytesAsLong(data, offset);
    }

    /**
     * Masking each byte with 0xff before widening stops sign extension. So 0xFF 0xFF 0xFF 0xFF
     * yields 4294967295 rather than -1, and the bytes 01 02 03 04 give 16909060.
     */
    private static long parseBE4BytesAsLong(byte[] data, int offset) {
        return
                ((long)(data[offset + 0] & 0xff) << 24) |
                        ((long)(data[offset + 1] & 0xff) << 16) |
                        ((long)(data[offset + 2] & 0xff) << 8) |
                        ((long)(data[offset + 3] & 0xff) << 0);
    }
}
