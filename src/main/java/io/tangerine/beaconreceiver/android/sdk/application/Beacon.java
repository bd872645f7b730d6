/*
 * Holds one beacon's details. The id, site name, address and section name are fixed at
 * construction, while the site and floor ids are set afterward and read as 0 until then.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public class Beacon {
    private int mBeaconId;
    private String mSiteName;
    private String mSiteAddress;
    private String mSectionName;
    private long siteId;
    private long floorId;

    /**
     * Only these four values are taken here; setSiteId and setFloorId must be called separately.
     */
    public Beacon(int beaconId, String siteName, String siteAddress, String sectionName) {
        mBeaconId = beaconId;
        mSiteName = siteName;
        mSiteAddress = siteAddress;
        mSectionName = sectionName;
    }

    public int getBeaconId() {
        return mBeaconId;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getSiteAddress() {
        return mSiteAddress;
    }

    public String getSectionName() {
        return mSectionName;
    }

    public long getFloorId() {
        return floorId;
    }

    public void setFloorId(long floorId) {
        this.floorId = floorId;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

}
