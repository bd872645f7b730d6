/*
 * Holds one action's title, type and event id as plain mutable strings. The example reads them
 * from each element that BeaconReceiver.getActionList returns after scanning.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public class Action {
    private String mTitle;
    private String mType;
    private String mEventId;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }
}
