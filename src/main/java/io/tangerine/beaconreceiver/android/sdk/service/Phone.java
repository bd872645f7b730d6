package io.tangerine.beaconreceiver.android.sdk.service;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * A utility class for retrieving information of the Android phone based
 * on the <a
 * href="http://developer.android.com/reference/android/telephony/TelephonyManager.html"
 * >TelephonyManager</a> class.
 *
 */
class Phone
{
  public static String getDeviceId(Context context)
  {
    return getTelephonyManager(context).getDeviceId();
  }



  private static TelephonyManager getTelephonyManager(Context context)
  {
    return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
  }
}
