/*
 * Finds, in a BLE scan record, the first Manufacturer Specific Data AD Structure whose company ID
 * and format ID bytes match the two-byte values given to the constructor. Subclasses decode the
 * payload that follows. The scan walks the structures one by one and stops at a zero length byte.
 * It returns null when nothing matches and throws IllegalArgumentException for a length that runs
 * past the array or a matching structure of the wrong length.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

abstract class PacketParser<TPacket>
{
  private final byte[] mCompanyId;

  private final byte[] mFormatId;

  /**
   * Compared with the structure's length byte, which counts the AD Type byte and the data but not
   * itself.
   */
  private final int mFormatLength;




  protected PacketParser(byte[] companyId, byte[] formatId, int formatLength)
  {
    mCompanyId = companyId;
    mFormatId = formatId;
    mFormatLength = formatLength;
  }



  /**
   * AD TypeとしてManufacturer Specific Dataを表す定数。
   */
  private static final byte ADTYPE_MANUFACTURER_SPECIFIC_DATA = (byte)0xFF;



  public TPacket parse(byte[] scanRecord)
  {
    if (scanRecord == null)
      return null;

    int adsCount = 0;
    for (int i = 0; i < scanRecord.length; i++) {
      // Masking reads the length as unsigned, 0 to 255.
      int len = scanRecord[i] & 0xFF;
      if (len == 0) break;

      adsCount++;
      String adsCountSuffix = getOrdinalNumberSuffix(adsCount);

      // A structure spans i to i + len, so its last byte must lie inside the array.
      if (scanRecord.length <= i + len)
        throw createException("Length of the %d%s AD Structure is too big: %d", adsCount, adsCountSuffix, len);

      if (scanRecord[i + 1] == ADTYPE_MANUFACTURER_SPECIFIC_DATA) {
        // analyze the AD Data area

        if (scanRecord.length <= i + 3)
          throw createException("The AD Data area of the %d%s AD Structure is too short to hold a company ID.",
              adsCount, adsCountSuffix);

        // Compnay Identifier Code
        if (scanRecord[i + 2] != mCompanyId[0] || scanRecord[i + 3] != mCompanyId[1]) {
          // この AD Structure は目的のパッケージではない。
          // 他の AD Structure の可能性もあるので、その AD Structure の次のバイトを解析する。
          i += len;
          // Together with the loop's i++, this lands on the next length byte; for example, len 3
          // at i = 0 moves to i = 4.
          continue;
        }

        if (scanRecord.length <= i + 5)
          throw createException("The AD Data area of the %d%s AD Structure is too short to hold a format type.",
              adsCount, adsCountSuffix);

        // Format Type
        if (scanRecord[i + 4] != mFormatId[0] || scanRecord[i + 5] != mFormatId[1]) {
          // Anything others were specified.
          i += len;
          continue;
        }

        if (len != mFormatLength)
          throw createException("The length of the %d%s AD Structure is not the expected one.",
              adsCount, adsCountSuffix);

        // This AD Structure holds the expected packet.
        return parsePacket(scanRecord, i + 6);
      }

      // This is other AD Structure
      i += len;
    }

    // There isn't a matching packet.
    return null;
  }



  /**
   * index points just past the two format ID bytes, i + 6.
   */
  protected abstract TPacket parsePacket(byte[] scanRecord, int index);



  private static IllegalArgumentException createException(String format, Object... args)
  {
    return new IllegalArgumentException(String.format(format, args));
  }



  /**
   * Only the last decimal digit picks the suffix.
   */
  private static String getOrdinalNumberSuffix(int n)
  {
    switch (n % 10) {
      case 1: return "st";
      case 2: return "nd";
      case 3: return "rd";
      default: return "th";
    }
  }
}
