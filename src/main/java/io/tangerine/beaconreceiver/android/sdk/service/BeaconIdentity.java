/*
 * Identifies a beacon by UUID, major and minor. The constructor builds a "uuid,major,minor" string
 * once, and equals, hashCode and toString all use that string, so instances behave consistently as
 * map or set keys.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import java.util.UUID;

public class BeaconIdentity {
    private final UUID mUUID;
    private final int mMajor;
    private final int mMinor;

    private final String mString;

    public BeaconIdentity(final UUID uuid, final int major, final int minor) {
        mUUID = uuid;
        mMajor = major;
        mMinor = minor;
        // A null uuid throws NullPointerException here. Two identities are equal exactly when all
        // three parts format to the same text.
        mString = String.format("%s,%d,%d", uuid.toString(), major, minor);
    }

    @Override
    public int hashCode() {
        return mString.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (! (o instanceof BeaconIdentity)) {
            return false;
        }
        return this.mString.equals(((BeaconIdentity)o).mString);
    }

    @Override
    public String toString() {
        return mString;
    }

    public UUID getUUID() {
        return mUUID;
    }
    public int getMajor() {
        return mMajor;
    }
    public int getMinor() {
        return mMinor;
    }

    static BeaconIdentity createByIBeaconPacket(final IBeaconPacket packet) {
        return new BeaconIdentity(packet.getProximityUuid(), packet.getMajor(), packet.getMinor());
    }
}
