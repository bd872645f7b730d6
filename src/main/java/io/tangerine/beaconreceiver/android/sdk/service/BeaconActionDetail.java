/*
 * Carries one beacon action's display texts, flags, identifiers, URL and image list, and moves
 * them through an Android Parcel. writeToParcel writes the superclass data first, then seven
 * strings, then the image array, and the private Parcel constructor reads them back in exactly
 * that order. Any field added, removed or reordered must change both sides together, or every
 * later read is shifted. Image entries are written inline through their own writeToParcel and read
 * back with their package-private constructor, not through their CREATOR.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconActionDetail extends BeaconAction {
    private String mDisplayTitle;
    private String mDisplayText;
    private String mActive;
    private String mActionType;
    private String mEventId;
    private String mParameter;
    private String mUrl;
    private BeaconActionImageEntry[] mImageEntries;

    public BeaconActionDetail() {
    }

    /**
     * Rebuilds an instance from a Parcel produced by writeToParcel. The super call must come first
     * because the superclass data comes before this class's fields in the stream.
     */
    private BeaconActionDetail(Parcel in) {
        super(in);
        mDisplayTitle = ParcelableUtils.readStringWithPresenceFlag(in);
        mDisplayText = ParcelableUtils.readStringWithPresenceFlag(in);
        mActive = ParcelableUtils.readStringWithPresenceFlag(in);
        mActionType = ParcelableUtils.readStringWithPresenceFlag(in);
        mEventId = ParcelableUtils.readStringWithPresenceFlag(in);
        mParameter = ParcelableUtils.readStringWithPresenceFlag(in);
        mUrl = ParcelableUtils.readStringWithPresenceFlag(in);
        // A count of -1 stands for a null array, while 0 gives back an empty array, so null and
        // empty survive the round trip as distinct values.
        final int size = in.readInt();
        if (size < 0) {
            mImageEntries = null;
        }
        else {
            mImageEntries = new BeaconActionImageEntry[size];
            for (int i = 0; i < size; ++i) {
                // Each entry consumes its own three values from the stream, so entries follow one
                // another with no per-entry length or type marker.
                mImageEntries[i] = new BeaconActionImageEntry(in);
            }
        }
    }

    public String getDisplayTitle() {
        return mDisplayTitle;
    }
    public void setDisplayTitle(String displayTitle) {
        mDisplayTitle = displayTitle;
    }

    public String getDisplayText() {
        return mDisplayText;
    }
    public void setDisplayText(String displayText) {
        mDisplayText = displayText;
    }

    public String getActive() {
        return mActive;
    }
    public void setActive(String active) {
        mActive = active;
    }

    @Override
    public String getActionType() {
        return mActionType;
    }
    public void setActionType(String actionType) {
        mActionType = actionType;
    }

    public String getEventId() {
        return mEventId;
    }
    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public String getParameter() {
        return mParameter;
    }
    public void setParameter(String parameter) {
        mParameter = parameter;
    }

    public String getUrl() {
        return mUrl;
    }
    public void setUrl(String url) {
        mUrl = url;
    }

    public BeaconActionImageEntry[] getImageEntries() {
        return mImageEntries;
    }
    public void setImageEntries(BeaconActionImageEntry[] imageEntries) {
        mImageEntries = imageEntries;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        ParcelableUtils.writeStringWithPresenceFlag(out, mDisplayTitle);
        ParcelableUtils.writeStringWithPresenceFlag(out, mDisplayText);
        ParcelableUtils.writeStringWithPresenceFlag(out, mActive);
        ParcelableUtils.writeStringWithPresenceFlag(out, mActionType);
        ParcelableUtils.writeStringWithPresenceFlag(out, mEventId);
        ParcelableUtils.writeStringWithPresenceFlag(out, mParameter);
        ParcelableUtils.writeStringWithPresenceFlag(out, mUrl);
        // Writes -1 as the null marker that the Parcel constructor detects with size < 0.
        if (mImageEntries == null) {
            out.writeInt(-1);
        }
        else {
            final int size = mImageEntries.length;
            out.writeInt(size);
            for (int i = 0; i < size; ++i) {
                final BeaconActionImageEntry entry = mImageEntries[i];
                // Every element must be non-null; a null slot throws NullPointerException here.
                entry.writeToParcel(out, flags);
            }
        }
    }

    /**
     * Android uses this to recreate instances; newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<BeaconActionDetail> CREATOR = new Parcelable.Creator<BeaconActionDetail>() {
        @Override
        public BeaconActionDetail createFromParcel(Parcel in) {
            return new BeaconActionDetail(in);
        }

        @Override
        public BeaconActionDetail[] newArray(int size) {
            return new BeaconActionDetail[size];
        }
    };

}
