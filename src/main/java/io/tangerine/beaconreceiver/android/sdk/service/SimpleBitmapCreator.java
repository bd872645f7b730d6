package io.tangerine.beaconreceiver.android.sdk.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A bitmap creator that uses the {@link BitmapFactory} class.
 *
 */
public class SimpleBitmapCreator implements BitmapCreator
{
  /**
   * 指定した画像のイメージを持つ {@link Bitmap} を生成します。
   */
  @Override
  public Bitmap create(String contentType, byte[] data)
  {
    return BitmapFactory.decodeByteArray(data, 0, data.length);
  }
}
