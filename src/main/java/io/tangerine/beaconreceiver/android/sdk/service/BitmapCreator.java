package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;

/**
 * Creates a Bitmap object for specified name and data.
 */
public interface BitmapCreator {
  public Bitmap create(String name, byte[] data);
}
