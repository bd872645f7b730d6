package io.tangerine.beaconreceiver.android.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconAction implements Parcelable {
    private String mName;
    private int    mActionId;
    private BeaconAreaEventType mTriggerTiming;
    private BeaconProximity     mTriggerDistance;
    private String mActionDetailHash;
    private String mTriggerCondition;
    
    /**
     * Create a new, empty instance of <code>BeaconAction</code>.
     */
    public BeaconAction() {}
    
    /**
     * Create a new instance of <code>BeaconAction</code>.
     */
    public BeaconAction(
        String name, int actionId,
        BeaconAreaEventType triggerTiming, BeaconProximity triggerDistance,
        String actionDetailHash, String triggerCondition)
    {
        mName = name;
        mActionId = actionId;
        mTriggerTiming = triggerTiming;
        mTriggerDistance = triggerDistance;
        mActionDetailHash = actionDetailHash;
        mTriggerCondition = triggerCondition;
    }
    
    /**
     * Get the name of the beacon action.
     */
    public String getName() {
        return mName;
    }
    
    /**
     * Set the name of the beacon action.
     */
    public void setName(String name) {
        mName = name;
    }
    
    /**
     * Get the action ID of the beacon action.
     */
    public int getActionId() {
        return mActionId;
    }
    
    /**
     * Set the action ID of the beacon action.
     */
    public void setActionId(int actionId) {
        mActionId = actionId;
    }
    
    /**
     * Get the trigger timing of the beacon action.
     */
    public BeaconAreaEventType getTriggerTiming() {
        return mTriggerTiming;
    }
    
    /**
     * Set the trigger timing of the beacon action.
     */
    public void setTriggerTiming(BeaconAreaEventType triggerTiming) {
        mTriggerTiming = triggerTiming;
    }
    
    public void setTriggerTiming(String triggerTiming) {
    	BeaconAreaEventType type;
    	
    	try {
    		type = BeaconAreaEventType.valueOf(triggerTiming);
    	} catch(RuntimeException ex) {
    		type=null;
    	}
    	
        mTriggerTiming = type;
    }
    
    /**
     * Get the distance between a Beacon device to an Android phone when the
     * beacon action is triggered.
     */
    public BeaconProximity getTriggerDistance() {
        return mTriggerDistance;
    }

    /**
     * Set the distance between a Beacon device to an Android phone when the
     * beacon action is triggered.
     */
    public void setTriggerDistance(BeaconProximity triggerDistance) {
        this.mTriggerDistance = triggerDistance;
    }
    
    public void setTriggerDistance(String triggerDistance) {
        BeaconProximity type;
    	
    	try {
    		type = BeaconProximity.valueOf(triggerDistance);
    	} catch(RuntimeException ex) {
    		type=null;
    	}
    	
    	this.mTriggerDistance = type;
    }

    /**
     * Get the hash of the content of the action detail.
     */
    public String getActionDetailHash() {
        return mActionDetailHash;
    }

    /**
     * Set the hash of the content of the action detail.
     */
    public void setActionDetailHash(String b64HashOfActionDetailContents) {
        mActionDetailHash = b64HashOfActionDetailContents;
    }

    /**
     * Get the action type.
     * 
     */
    public String getActionType() {
        return "EVENT";
    }

    /**
     * Get the trigger condition.
     */
    public String getTriggerCondition() {
        return mTriggerCondition;
    }

    /**
     * Set the trigger condition.
     */
    public void setTriggerCondition(String triggerCondition) {
        mTriggerCondition = triggerCondition;
    }
    
    //========================================
    // Parcelable related method
    //========================================
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // mName
        ParcelableUtils.writeStringWithPresenceFlag(out, mName);
        
        // mActionId
        out.writeInt(mActionId);
        
        // mTriggerTiming
        ParcelableUtils.writeEnumWithPresenceFlag(out, mTriggerTiming);
        
        // mTriggerDistance
        ParcelableUtils.writeEnumWithPresenceFlag(out, mTriggerDistance);
        
        // mActionDetailHash
        ParcelableUtils.writeStringWithPresenceFlag(out, mActionDetailHash);
        
        // mTriggerCondition;
        ParcelableUtils.writeStringWithPresenceFlag(out, mTriggerCondition);
    }
    
    /**
     * Creates <code>BeaconAction</code> instances and arrays from parcels.
     */
    public static final Parcelable.Creator<BeaconAction> CREATOR =
            new Parcelable.Creator<BeaconAction>() {
        @Override
        public BeaconAction createFromParcel(Parcel in) {
            return new BeaconAction(in);
        }
        
        @Override
        public BeaconAction[] newArray(int size) {
            return new BeaconAction[size];
        }
    };
    
    /**
     * Create a <code>BeaconAction</code> instance from parcel.
     */
    BeaconAction(Parcel in) {
        // mName
        mName = ParcelableUtils.readStringWithPresenceFlag(in);
        
        // mActionId
        mActionId = in.readInt();
        
        // mTriggerTiming
        mTriggerTiming =
            ParcelableUtils.readEnumWithPresenceFlag(in, BeaconAreaEventType.class);
        
        // mTriggerDistance
        mTriggerDistance =
            ParcelableUtils.readEnumWithPresenceFlag(in, BeaconProximity.class);
        
        // mActionDetailHash
        mActionDetailHash = ParcelableUtils.readStringWithPresenceFlag(in);
        
        // mTriggerCondition
        mTriggerCondition = ParcelableUtils.readStringWithPresenceFlag(in);
        
    }
}
