/*
 * Holds one image reference of a beacon action: an id, a file name and an order value. It flattens
 * them to a Parcel as int, flagged string, int. Both the package-private constructor and CREATOR
 * read that same layout, which lets BeaconActionDetail embed entries inline.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconActionImageEntry implements Parcelable {
    private int mImageId;
    private String mFileName;
    private int mOrder;

    public BeaconActionImageEntry() {
    }

    /**
     * Reads the three values in the order writeToParcel writes them. Changing either side alone
     * shifts every later read in the enclosing parcel.
     */
    BeaconActionImageEntry(Parcel in) {
        mImageId = in.readInt();
        mFileName = ParcelableUtils.readStringWithPresenceFlag(in);
        mOrder = in.readInt();
    }

    public int getImageId() {
        return mImageId;
    }
    public void setImageId(int imageId) {
        mImageId = imageId;
    }

    public String getFileName() {
        return mFileName;
    }
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public int getOrder() {
        return mOrder;
    }
    public void setOrder(int order) {
        mOrder = order;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mImageId);
        ParcelableUtils.writeStringWithPresenceFlag(out, mFileName);
        out.writeInt(mOrder);
    }

    public static final Parcelable.Creator<BeaconActionImageEntry> CREATOR = new Parcelable.Creator<BeaconActionImageEntry>() {
        @Override
        public BeaconActionImageEntry createFromParcel(Parcel in) {
            return new BeaconActionImageEntry(in);
        }

        @Override
        public BeaconActionImageEntry[] newArray(int size) {
            return new BeaconActionImageEntry[size];
        }
    };

}
