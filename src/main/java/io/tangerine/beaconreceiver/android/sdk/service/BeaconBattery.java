/*
 * Maps bits 4 to 6 of an advertised byte to one of four battery levels.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

public enum BeaconBattery {
    PERCENTAGE_025((byte) 0x10),
    PERCENTAGE_050((byte) 0x20),
    PERCENTAGE_075((byte) 0x30),
    PERCENTAGE_100((byte) 0x40),
    ;

    private static final byte MASK = (byte) 0x70;

    private final byte bits;

    BeaconBattery(final byte bits) {
        this.bits = bits;
    }

    /**
     * The 0x70 mask drops the charging bit and the low nibble, so 0xB5 becomes 0x30 and maps to
     * PERCENTAGE_075. The values 0x00, 0x50, 0x60 and 0x70 match no constant and return null.
     */
    static BeaconBattery getByByte(byte bits) {
        bits = (byte) (bits & MASK);
        for (BeaconBattery val : values()) {
            if (val.bits == bits) {
                return val;
            }
        }
        return null;
    }
}
