/*
 * Enumerates the action categories, each with a numeric id and an upper-case name; the example
 * passes All.getId(), which is 0, to initialize.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public enum ActionType {
    All(0, "ALL"),
    Event(1, "EVENT"),
    Action(2, "ACTION")

    ;

    private int mId;
    private String mName;

    private ActionType(int id, String name) {
        this.mId = id;
        this.mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return this.mName;
    }
}
