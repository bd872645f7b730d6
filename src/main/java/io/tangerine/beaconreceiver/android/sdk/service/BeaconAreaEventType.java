/*
 * Names the two kinds of transition that BeaconAreaEvent.getType returns.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

public enum BeaconAreaEventType {
    AREA_IN,
    AREA_OUT,
}
