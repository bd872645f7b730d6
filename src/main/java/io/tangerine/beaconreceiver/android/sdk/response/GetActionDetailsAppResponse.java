/*
 * Holds the full details of one action on top of Response's status fields. The trigger timing,
 * distance and condition, the active flag and the action type all arrive as strings, so callers
 * compare text rather than booleans, enums or numbers.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

import io.tangerine.beaconreceiver.android.sdk.data.Image;

import java.util.List;

public class GetActionDetailsAppResponse extends Response {
    private int actionID;
    private String name;
    private String triggerTiming;
    private String triggerDistance;
    private String triggerCondition;
    private String displayTitle;
    private String displayText;
    private String active;
    private String actionType;
    private String eventID;
    private String parameter;
    private String url;
    /**
     * Each element is a data.Image with its own id, file name and order number.
     */
    private List<Image> images;

    public int getActionID() {
        return actionID;
    }

    public String getName() {
        return name;
    }

    public String getTriggerTiming() {
        return triggerTiming;
    }

    public String getTriggerDistance() {
        return triggerDistance;
    }

    public String getTriggerCondition() {
        return triggerCondition;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getActive() {
        return active;
    }

    public String getActionType() {
        return actionType;
    }

    public String getEventID() {
        return eventID;
    }

    public String getParameter() {
        return parameter;
    }

    public String getUrl() {
        return url;
    }

    public List<Image> getImages() {
        return images;
    }
}
