package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;

class ParcelableUtils
{
  static void writeStringWithPresenceFlag(Parcel out, String value)
  {
    if (value == null) {
      // there isn't a value
      out.writeInt(0);
    } else {
      // there is a value
      out.writeInt(1);
      out.writeString(value);
    }
  }



  static void writeEnumWithPresenceFlag(Parcel out, Enum<?> value)
  {
    writeStringWithPresenceFlag(out, value == null ? null : value.name());
  }



  static String readStringWithPresenceFlag(Parcel in)
  {
    return in.readInt() == 0 // there is a value?
      ? null // no
      : in.readString(); // yes
  }



  static <TEnum extends Enum<TEnum>> TEnum readEnumWithPresenceFlag(Parcel in, Class<TEnum> enumClass)
  {
    if (in.readInt() == 0) // there is a value?
      return null; // no

    String name = in.readString();

    return Enum.valueOf(enumClass, name);
  }
}
