/*
 * Proximity levels; BeaconAreaEvent compares their declaration order to decide between entry and
 * exit.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

public enum BeaconProximity {
    NONE,
    IMMEDIATE,
    NEAR,
    FAR,
    UNKNOW;
}
