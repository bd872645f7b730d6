/*
 * Names beacon status codes 0 to 7; getByByte keeps a byte's low four bits and returns the
 * constant with that code.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

public enum BeaconStatus {
  NOT_PROVISIONED((byte) 0),
  
  PROVISIONED((byte) 1),
  
  INITIALIZED((byte) 2),
  
  REINITIALIZED((byte) 3),
  
  ACTIVE((byte) 4),
  
  INACTIVE((byte) 5),
  
  REMOVED((byte) 6),
  
  TERMINATED((byte) 7),
  ;

  private static final byte MASK = 0x0f;

  private final byte bits;

  private BeaconStatus(byte bits) {
    this.bits = bits;
  }

  /**
   * Returns the status for the lower 4 bits, or null if none matches.
   */
  static BeaconStatus getByByte(byte bits) {
    // For example, 0x24 masks to 4 and gives ACTIVE; the codes 8 to 15 match no constant and give
    // null.
    bits &= MASK;
    for (BeaconStatus value : values()) {
      if (value.bits == bits) return value;
    }
    return null;
  }
}
