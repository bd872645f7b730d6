package io.tangerine.beaconreceiver.android.sdk.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection between client (e.g. Activity) and BeaconReceiverService.<br/>
 * Applications should use {@link BeaconReceiverService#start(android.content.Context, BeaconReceiverServiceListener)} to create this object.
 */
public class BeaconReceiverServiceConnection implements ServiceConnection {
  private final BeaconReceiverServiceListener mListener;
  private ApiImpl mApiImpl;

  BeaconReceiverServiceConnection(BeaconReceiverServiceListener listener) {
    if (listener == null) throw new IllegalArgumentException("listener is null.");
    mListener = listener;
  }

  /**
   * Service connection callback.<br/>
   * Applications must not call this method directly.
   */
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    mApiImpl = ((ServiceBinder) binder).getApiImpl();
    mApiImpl.registerListener(mListener);
    mListener.onBeaconReceiverConnected(mApiImpl);
  }

  /**
   * Service disconnection callback.<br/>
   * Applications must not call this method directly.
   */
  public final void onServiceDisconnected(ComponentName name) {
    mListener.onBeaconReceiverDisconnected();
  }

  void unregisterListener() {
    if (mApiImpl == null) return;
    mApiImpl.unregisterListener(mListener);
  }
}
