/*
 * Contract for any source that reports a current latitude and longitude.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public interface LocationManager {

    public abstract double getLatitude();

    public abstract double getLongitude();
}
