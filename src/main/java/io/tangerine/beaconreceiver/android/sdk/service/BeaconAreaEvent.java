/*
 * Records one proximity transition of an identified beacon, with its timestamp, signal strength
 * and id, and classifies it as entering or leaving an area. The classification relies on the
 * declared order of BeaconProximity, so reordering those constants changes the results.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

public class BeaconAreaEvent {
    private final BeaconIdentity mIdentity;
    private final BeaconProximity mFrom, mTo;
    private final long mTimestamp;
    private final int mRssi;
    private final int mBeaconId;

    BeaconAreaEvent(final BeaconIdentity identity, final BeaconProximity from, final BeaconProximity to, final long timestamp, final int rssi, final int beaconId) {
        mIdentity = identity;
        mTimestamp = timestamp;
        mRssi = rssi;
        mBeaconId = beaconId;
        // A null proximity on either side is stored as NONE, so getFrom and getTo never return
        // null.
        if (from == null) {
            mFrom = BeaconProximity.valueOf("NONE");
        } else {
            mFrom = from;
        }
        if (to == null) {
            mTo = BeaconProximity.valueOf("NONE");
        } else {
            mTo = to;
        }
    }

    public BeaconIdentity getIdentity() {
        return mIdentity;
    }
    public BeaconProximity getFrom() {
        return mFrom;
    }
    public BeaconProximity getTo() {
        return mTo;
    }
    public long getTimestamp() {
        return mTimestamp;
    }
    public int getRssi() {
        return mRssi;
    }
    public int getBeaconId() {
        return mBeaconId;
    }

    /**
     * A transition from NONE counts as in, and a move to UNKNOW does not. Otherwise any move to an
     * equal or closer constant counts as in; for example, FAR to NEAR compares ordinal 3 with 2
     * and returns true.
     */
    public boolean isAreaIn() {
        if (mFrom == BeaconProximity.NONE) {
            return true;
        }

        if (mTo == BeaconProximity.UNKNOW) {
            return false;
        }

        if (mFrom.compareTo(mTo) >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns true exactly when isAreaIn returns false, checked case by case. For example, NEAR to
     * FAR gives a negative comparison and counts as out.
     */
    public boolean isAreaOut() {
        if (mFrom == BeaconProximity.NONE) {
            return false;
        }

        if (mTo == BeaconProximity.UNKNOW) {
            return true;
        }

        if (mFrom.compareTo(mTo) < 0) {
            return true;
        }
        return false;
    }

    public BeaconAreaEventType getType() {
        if (isAreaIn()) {
            return BeaconAreaEventType.AREA_IN;
        }

        if (isAreaOut()) {
            return BeaconAreaEventType.AREA_OUT;
        }

        return null;
    }

}
