/*
 * Reports whether the device's active network is connected by looking it up through the
 * ConnectivityManager system service.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class Net {
  
  /**
   * ネットワークの状態のチェック
   * @param context （例: Activity.this）
   * @return true: 接続中、false: オフライン
   */
  public static boolean isConnected(Context context) {
    NetworkInfo ni = getNetworkInfo(context);
    // When no network is active the lookup gives null, which counts as offline instead of being
    // dereferenced.
    if (ni == null) return false;
    return ni.isConnected();
  }

  private static ConnectivityManager getConnectivityManager(Context context) {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  private static NetworkInfo getNetworkInfo(Context context) {
    return getConnectivityManager(context).getActiveNetworkInfo();
  }
}
