/*
 * Binder handed to bound clients, exposing the ApiImpl given at construction.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Binder;

class ServiceBinder extends Binder
{
  ServiceBinder(ApiImpl apiImpl)
  {
    mApiImpl = apiImpl;
  }



  private final ApiImpl mApiImpl;



  ApiImpl getApiImpl() { return mApiImpl; }
}
