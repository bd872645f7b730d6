/*
 * Maps the low four bits of an advertised byte to one of eight advertising-interval constants.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

public enum BeaconFrequency {
    MSEC_100((byte)0x0),
    MSEC_200((byte)0x1),
    MSEC_400((byte)0x2),
    MSEC_800((byte)0x3),
    MSEC_1600((byte)0x4),
    MSEC_3200((byte)0x5),
    MSEC_6400((byte)0x6),
    MSEC_10000((byte)0x7)
    ;
    private static final byte MASK = (byte) 0xf;

    private final byte bits;

    BeaconFrequency(final byte bits) {
        this.bits = bits;
    }

    /**
     * Only the low nibble counts, so 0x23 becomes 0x3 and maps to MSEC_800. The values 0x8 to 0xF
     * match no constant and yield null.
     */
    static BeaconFrequency getByByte(byte bits) {
        bits = (byte)(bits & MASK);
        for (BeaconFrequency val : values()) {
            if (val.bits == bits) {
                return val;
            }
        }
        return null;
    }
}
