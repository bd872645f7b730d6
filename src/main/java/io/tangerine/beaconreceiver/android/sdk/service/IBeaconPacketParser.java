/*
 * Decodes beacon fields from a scan record. The constructor gives PacketParser a company id, a
 * format id and a payload length of 26. parsePacket then reads, from the given start index, a
 * 16-byte UUID, a big-endian major and minor, and one signed power byte, and packs them into an
 * IBeaconPacket.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.Arrays;
import java.util.UUID;

class IBeaconPacketParser extends PacketParser<IBeaconPacket> {
  private static final byte[] COMPANY_ID = new byte[] { (byte) 0x4c, (byte) 0x00 };
  private static final byte[] FORMAT_ID = new byte[] { (byte) 0x02, (byte) 0x15 };
  private static final int FORMAT_LENGTH = 26;
  
  private static final int PROXIMITY_UUID_OFFSET = 0;
  private static final int MAJOR_OFFSET = 16;
  private static final int MINOR_OFFSET = 18;
  private static final int POWER_OFFSET = 20;
  
  private static final int PROXIMITY_UUID_SIZE = 16;
  
  IBeaconPacketParser() {
    super(COMPANY_ID, FORMAT_ID, FORMAT_LENGTH);
  }
  
  @Override
  protected IBeaconPacket parsePacket(byte[] scanRecord, int startIndex) {
    int uuidStartIndex = startIndex + PROXIMITY_UUID_OFFSET;
    int uuidEndIndex = uuidStartIndex + PROXIMITY_UUID_SIZE;
    // The fixed offsets assume that the 26-byte payload starting at startIndex lies inside
    // scanRecord; bytes startIndex to startIndex+15 form the UUID.
    byte[] uuidByte = Arrays.copyOfRange(scanRecord, uuidStartIndex, uuidEndIndex);
    // The bytes go through the 8-4-4-4-12 hex text form, so UUID.fromString takes them in order
    // with the most significant byte first.
    String uuidStr = convertToUuidName(uuidByte);
    UUID proximityUuid = UUID.fromString(uuidStr);
    int major = parseMajor(scanRecord, startIndex + MAJOR_OFFSET);
    int minor = parseMinor(scanRecord, startIndex + MINOR_OFFSET);
    int power = parsePower(scanRecord, startIndex + POWER_OFFSET);
    return new IBeaconPacket(proximityUuid, major, minor, power);
  }
  
  private int parseMajor(byte[] scanRecord, int startIndex) {
    return parseBE2BytesAsInt(scanRecord, startIndex);
  }
  
  private int parseMinor(byte[] scanRecord, int startIndex) {
    return parseBE2BytesAsInt(scanRecord, startIndex);
  }
  
  private int parsePower(byte[] scanRecord, int startIndex) {
    // The byte is sign-extended, so 0xC5 gives -59 rather than 197.
    return scanRecord[startIndex];
  }
  
  private static int toUInt(byte b) {
    return b & 0xff;
  }
  
  private static int parseBE2BytesAsInt(byte[] b, int startIndex) {
    // For example, bytes 0x01 0x2C give (1 << 8) | 44 = 300; masking with 0xff stops sign
    // extension, so 0xFF 0xFF gives 65535 rather than -1.
    return ((b[startIndex + 0] & 0xff) << 8)
         | ((b[startIndex + 1] & 0xff) << 0);
  }
  
  private static String convertToUuidName(byte[] uuid) {
    return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
      toUInt(uuid[0]), toUInt(uuid[1]), toUInt(uuid[2]), toUInt(uuid[3]),
      toUInt(uuid[4]), toUInt(uuid[5]), toUInt(uuid[6]), toUInt(uuid[7]),
      toUInt(uuid[8]), toUInt(uuid[9]), toUInt(uuid[10]), toUInt(uuid[11]),
      toUInt(uuid[12]), toUInt(uuid[13]), toUInt(uuid[14]), toUInt(uuid[15]));
  }
}
