/*
 * Process-wide entry point to the beacon controller, exposed as a lazily created singleton with a
 * private constructor. getInstance builds the controller on first use. Each public method below
 * only forwards to the method of the same name in BeaconReceiverController, so the scanning,
 * action and logging behavior lives there.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

import android.content.Context;

public class BeaconReceiver extends BeaconReceiverController {
    private static BeaconReceiver instance;

    public static BeaconReceiver getInstance(Context applicationContext, BeaconReceiverListener beaconReceiverListener) {

        // Only the first call constructs the receiver; later calls keep the same object and pass
        // the new context and listener to start instead.
        if (instance == null) {
            instance = new BeaconReceiver(applicationContext, beaconReceiverListener);
        } else {
            instance.start(applicationContext, beaconReceiverListener);
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a receiver.
     */
    private BeaconReceiver(Context applicationContext, BeaconReceiverListener beaconReceiverListener) {
        super(applicationContext, beaconReceiverListener);
    }

    public void setDoActionPeriod(long doActionPeriod) {
        super.setDoActionPeriod(doActionPeriod);
    }
    public void setNeedCollectBeaconDataCount(long needCollectBeaconDataCount) {
        super.setNeedCollectBeaconDataCount(needCollectBeaconDataCount);
    }
    public void setDebugEnable(boolean debugEnable) {
        super.setDebugEnable(debugEnable);
    }
    public boolean initialize(int applicationId, int developerId, int actionType) {
        return super.initialize(applicationId, developerId, actionType);
    }
    public boolean startScanning() {
        return super.startScanning();
    }
    public void stopScanning() {
        super.stopScanning();
    }
    public boolean updateActions() {
        return super.updateActions();
    }
    public boolean updateUuids() {
        return super.updateUuids();
    }
    public Action[] getActionList() {
        return super.getActionList();
    }
    public void sendApplicationLog(String eventId) {
        super.sendApplicationLog(eventId);
    }
    public void setHandsetIdMode(HandsetId.Type mode) {
        super.setHandsetIdMode(mode);
    }
    public Beacon[] getBeaconList() {
        return super.getBeaconList();
    }
}
