/*
 * Runs a background thread that groups received iBeacon sightings into batches, averages the
 * signal strength per beacon, sorts each beacon into a proximity band, and tells the service's
 * listeners about detections, area events and actions. Scan callbacks call handleIBeaconPacket,
 * which drops beacons whose UUID is not a target and readings that jump too far, adds the rest to
 * mDataList and wakes the thread once the batch size is reached. run waits on the same monitor,
 * takes and clears the batch, groups it by identity, averages and offsets the RSSI, then passes
 * the result to checkAreaEvent. Shared state is guarded by this object's monitor. requestStopScan
 * and requestDestory wake the thread so it can end.
 */
package io.tangerine.beaconreceiver.android.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be started by its owner after construction. run, the request methods and
 * handleIBeaconPacket all synchronize on this instance, so they never run at the same time.
 */
public class ServiceTask extends Thread {
    /**
     * Used both as the thread name, through the constructor, and as the log tag checked with
     * isLoggable.
     */
    public static final String TAG = "Tangerine." + ServiceTask.class.getSimpleName();

    /**
     * One shared zero-length array. It serves as the element-type argument to toArray and as the
     * "no batch" value that makes run return.
     */
    private static final Data[] EMPTY_DATA_ARRAY = new Data[0];
    private static final int AREA_EVENT_TRIGGER_COUNT = 1;
    /**
     * Milliseconds, since checkAreaOut subtracts it from System.currentTimeMillis.
     */
    private static final int TIMEOUT_FOR_AREA_OUT = 3000;
    /**
     * Threshold compared in convertEveryDataToEvent after the counter is incremented. At zero, the
     * first differing proximity already meets it.
     */
    private static final int CONSISTENT_CHANGE_COUNT = 0;

    /**
     * アクションを実行するときの判定基準値
     */
    private static int[] getRSSIDeterminations() {
        // Thresholds in dBm, read by index in getCurrentProximity: [0] is the IMMEDIATE floor, [1]
        // the NEAR floor and [2] the FAR floor. A new array is built on every call.
        int[] RSSI_DETERMINATIONS = {-50, -75, -100};
        return RSSI_DETERMINATIONS;
    }
    /**
     * RSSIの強度値のオフセット
     * @param lastRSSI RSSI値
     */
    private Integer offsetRSSI(int lastRSSI) {
        // Builds an offset and returns it already added to the reading. The base is -5 when the
        // reading is stronger than -70 and 0 otherwise, and each block whose model string matches
        // then changes it. With no matching model, -60 returns -65 and -80 returns -80. Some model
        // strings are tested by more than one block, and every matching block applies in order.
        Integer result = 0;
        if (lastRSSI > -70){
            result = -5;
        }
        // Read once, so every block below compares against the same model string.
        String model = Build.MODEL;
        // MEMO 機種ごとのRSSIのオフセット
        if ("D5833".equals(model)) {
            result = result -1;
        }
        if ("Nexus 5X".equals(model)) {
            result = result -7;
        }
        if ("503SH".equals(model)) {
            result = result -9;
        }
        if ("SC-05G".equals(model)) {
            result = result - 3;
        }
        if ("KYV31".equals(model)) {
            result = result - 8;
        }
        if ("SOL26".equals(model)) {
            result = result -9;
        }
        if ("LGL24".equals(model)) {
            result = result - 2;
        }
        if ("F-05F".equals(model)) {
            result = result - 1;
        }
        if ("F-01H".equals(model)) {
            result = result - 5;
        }
        if ("F-01F".equals(model)) {
            result = result - 9;

        }
        // In this block and the similar ones up to SC-05G below, the strong-signal case replaces
        // result instead of adding to it, so the base -5 is lost. For SO-01G, -55 becomes 2, then
        // -10, so the method returns -65. -70 keeps the base 0, then -12 gives -82.
        if ("SO-01F".equals(model)) {
            if (lastRSSI > -60) {
                result = 8;
            }
            result = result -5;
        }
        if ("SO-01G".equals(model)) {
            if (lastRSSI > -60) {
                result = 2;
            }
            result = result -12;
        }
        if ("SO-02F".equals(model)) {
            if (lastRSSI > -60) {
                result = 8;
            }
            result = result - 5;
        }
        if ("SO-04F".equals(model)) {
            if (lastRSSI > -60) {
                result = 0;
            }
            result = result - 5;
        }
        if ("SO-04G".equals(model)) {
            if (lastRSSI > -60) {
                result = 0;
            }
            result = result - 13;
        }
        if ("SO-02E".equals(model)) {
            if (lastRSSI > -60) {
                result = 3;
            }
            result = result - 5;
        }
        if ("SO-02G".equals(model)) {
            if (lastRSSI > -60) {
                result = 3;
            }
            result = result - 8;
        }
        if ("SO-02H".equals(model)) {
            result = result - 8;
        }
        if ("SC-04G".equals(model)) {
            if (lastRSSI > -70) {
                result = 2;
            }
            result = result - 5;
        }
        if ("SC-04F".equals(model)) {
            if (lastRSSI > -60) {
                result = 10;
            }
            result = result - 2;
        }
        if ("SC-01F".equals(model)) {
            if (lastRSSI > -70) {
                result = 2;
            }
            result = result - 18;
        }
        if ("SC-03E".equals(model)) {
            if (lastRSSI > -70) {
                result = 7;
            }
            result = result - 5;
        }
        if ("SO-03F".equals(model)) {
            if (lastRSSI > -65) {
                result = 8;
            }
            result = result - 5;
        }
        if ("SO-03H".equals(model)) {
            if (lastRSSI > -65) {
                result = 5;
            }
            result = result - 5;
        }
        if ("SO-03G".equals(model)) {
            if (lastRSSI > -65) {
                result = 3;
            }
            result = result - 10;
        }
        // This model string is also matched further up, so its earlier -3 always applies first. At
        // -60 the overwrite discards it: 3 - 2 = 1, returning -59. At -80: 0 - 3 - 2 = -5,
        // returning -85.
        if ("SC-05G".equals(model)) {
            if (lastRSSI > -65) {
                result = 3;
            }
            result = result - 2;
        }
        // From this block to the end, every branch changes result relative to its current value,
        // so the base -5 and any earlier matching block still count.
        if ("SC-01G".equals(model)) {
            if (lastRSSI <= -65) {
                result = result - 5;
            }
        }
        if ("SO-01H".equals(model)) {
            if (lastRSSI > -65) {
                result = result - 8;
            }else{
                result = result - 5;
            }
        }
        if ("SC-04E".equals(model)) {
            if (lastRSSI > -65) {
                result = result - 13;
            }else{
                result = result - 12;
            }
        }
        if ("SC-02E".equals(model)) {
            if (lastRSSI <= -65 ) {
                result = result - 10;
            }
        }
        if ("SH-02H".equals(model)) {
            if (lastRSSI > -65) {
                result = result - 16;
            }else{
                result = result - 12;
            }
        }
        if ("SH-03G".equals(model)) {
            if (lastRSSI > -65) {
                result = result - 19;
            }else{
                result = result - 20;
            }
        }
        if ("F-02H".equals(model)) {
            if (lastRSSI > -65) {
                result = result - 7;
            }else{
                result = result - 15;
            }
        }
        if ("F-02G".equals(model)) {
            if (lastRSSI > -65) {
                result = result + 4;
            }else{
                result = result - 3;
            }
        }
        if ("F-04G".equals(model)) {
            if (lastRSSI > -65) {
                result = result + 0;
            }else{
                result = result - 8;
            }
        }
        if ("SH-04F".equals(model)) {
            if (lastRSSI <= -65 ) {
                result = result - 7;
            }
        }
        if ("SH-01F".equals(model)) {
            if (lastRSSI > -60) {
                result = result - 6;
            }else{
                result = result - 10;
            }
        }
        if ("SH-01G".equals(model)) {
            if (lastRSSI > -65) {
                result = result - 7;
            }else{
                result = result - 12;
            }
        }
        if ("SH-01H".equals(model)) {
            if (lastRSSI > -65) {
                result = result - 14;
            }
        }
        // Second block for this model string. The -1 from the earlier block always applies, so -75
        // gives 0 - 1 - 7 = -8 and the method returns -83.
        if ("F-05F".equals(model)) {
            if (lastRSSI <= -60) {
                result = result - 7;
            }
        }
        if ("HTL22".equals(model)) {
            if (lastRSSI <= -60) {
                result = result - 25;
            }
        }
        if ("LGL22".equals(model)) {
            if (lastRSSI > -56) {
                result = result + 3;
            }else{
                result = result - 9;
            }
        }
        if ("HTV31".equals(model)) {
            if (lastRSSI <= -65) {
                result = result - 5;
            }
        }
        if ("LGV32".equals(model)) {
            if (lastRSSI > -50) {
                result = result - 3;
            }else{
                result = result - 13;
            }
        }
        if ("SCL22".equals(model)) {
            if (lastRSSI > -55) {
                result = result + 5;
            }else{
                result = result - 5;
            }
        }
        if ("SCV31".equals(model)) {
            if (lastRSSI > -50) {
                result = result + 0;
            }else{
                result = result - 9;
            }
        }
        if ("LGL24".equals(model)) {
            if (lastRSSI > -50) {
                result = result + 5;
            }else{
                result = result - 8;
            }
        }
        if ("SCL24".equals(model)) {
            if (lastRSSI <= -60) {
                result = result - 10;
            }
        }
        if ("LGV31".equals(model)) {
            if (lastRSSI > -50) {
                result = result + 4;
            }else{
                result = result - 10;
            }
        }
        if ("SCL23".equals(model)) {
            if (lastRSSI <= -50) {
                result = result - 5;
            }
        }
        if ("HTL23".equals(model)) {
            if (lastRSSI <= -50) {
                result = result - 9;
            }
        }
        if ("SHV31".equals(model)) {
            if (lastRSSI > -50) {
                result = result - 5;
            }else{
                result = result - 18;
            }
        }
        if ("SHV32".equals(model)) {
            if (lastRSSI > -50) {
                result = result - 5;
            }else{
                result = result - 15;
            }
        }
        if ("SHV33".equals(model)) {
            if (lastRSSI > -50) {
                result = result - 9;
            }else{
                result = result - 15;
            }
        }
        if ("SHL25".equals(model)) {
            if (lastRSSI <= -50) {
                result = result - 15;
            }
        }
        if ("SOL24".equals(model)) {
            if (lastRSSI <= -50) {
                result = result - 10;
            }
        }
        if ("SOL23".equals(model)) {
            if (lastRSSI > -60) {
                result = result + 10;
            }else{
                result = result - 9;
            }
        }
        if ("SOL26".equals(model)) {
            if (lastRSSI > -60) {
                result = result + 10;
            }else{
                result = result - 5;
            }
        }
        if ("SOL25".equals(model)) {
            if (lastRSSI > -60) {
                result = result + 3;
            }else{
                result = result - 5;
            }
        }
        if ("SH-04G".equals(model)) {
            if (lastRSSI > -50) {
                result = result - 7;
            }else{
                result = result - 15;
            }
        }
        if ("SOV31".equals(model)) {
            if (lastRSSI <= -60){
                result = result - 5;
            }
        }
        if ("305SH".equals(model)) {
            if (lastRSSI > -60) {
                result = result - 3;
            }else{
                result = result - 12;
            }
        }
        if ("SOV32".equals(model)) {
            if (lastRSSI <= -60) {
                result = result - 5;
            }
        }
        if ("401SO".equals(model)) {
            if (lastRSSI <= -55) {
                result = result - 12;
            }
        }
        if ("403SH".equals(model)) {
            if (lastRSSI > -55) {
                result = result - 3;
            }else{
                result = result - 13;
            }
        }
        if ("402SH".equals(model)) {
            if (lastRSSI > -55) {
                result = result - 4;
            }else{
                result = result - 10;
            }
        }
        if ("402SO".equals(model)) {
            if (lastRSSI > -55) {
                result = result - 3;
            }else{
                result = result - 3;
            }
        }
        if ("404SC".equals(model)) {
            if (lastRSSI > -55) {
                result = result - 3;
            }else{
                result = result - 8;
            }
        }
        if ("501SO".equals(model)) {
            if (lastRSSI > -55) {
                result = result + 3;
            }else{
                result = result - 8;
            }
        }
        if ("502SH".equals(model)) {
            if (lastRSSI > -55) {
                result = result - 11;
            }else{
                result = result - 16;
            }
        }
        if ("503SH".equals(model)) {
            if (lastRSSI > -55) {
                result = result - 3;
            }else{
                result = result - 12;
            }
        }
        if ("Nexus 6".equals(model)) {
            if (lastRSSI <= -69) {
                result = result -4;
            }
        }
        if ("Nexus 6P".equals(model)) {
            if (lastRSSI > -57) {
                result = result +5;
            }else{
                result = result - 8;
            }
        }
        // Auto-unboxes result, adds the raw reading and boxes the sum. Callers receive the
        // adjusted RSSI, not the offset alone.
        return result + lastRSSI;
    }

    /**
     * Returns six values per model, read by index in the getters at the end of the class. A fresh
     * array is built on every call, so callers cannot alter the table.
     */
    private static double[] getDeterminations() {
        if("SOL26".equals(Build.MODEL)) {
            return new double[]{0.15, 0.15, 0.2, 2.0, 2.2, 2.4};
        }
        if("Nexus 6".equals(Build.MODEL)) {
            return new double[]{0.15, 0.18, 0.33, 3.7, 4, 4.5};
        }
        if("Nexus 5".equals(Build.MODEL)) {
            return new double[]{0.08, 0.1, 0.3, 1.78, 1.8, 2};
        }
        return new double[]{0.08, 0.1, 0.15, 0.7, 1, 1.8};
    }

    /**
     * One sample or one averaged reading for a beacon. createData makes it with a null proximity,
     * and checkAreaEvent makes it with the averaged RSSI and computed proximity to hand to
     * listeners.
     */
    public class Data {
        public final BeaconIdentity identity;
        public final BeaconProximity proximity;
        public long timestamp;
        public int rssi;
        /**
         * Both creation sites shown pass false.
         */
        final boolean reliable;
        /**
         * only for internal use.
         */
        int count;
        /**
         * Proximity of the previous Data stored for the same identity, or null when there was
         * none. Set by convertEveryDataToEvent.
         */
        BeaconProximity from;
        int consistent_change_count;

        /**
         * reliable is a Boolean that is unboxed on assignment, so passing null throws
         * NullPointerException.
         */
        public Data(BeaconIdentity identity, BeaconProximity proximity, long timestamp, int rssi, Boolean reliable) {
            this.identity = identity;
            this.proximity = proximity;
            this.timestamp = timestamp;
            this.rssi = rssi;
            this.reliable = reliable;
        }

        @Override
        public String toString() {
            return "beacon=" + identity + "| proximity=" + proximity + "| rssi=" + rssi;
        }
    }

    /**
     * Supplies the batch size, listener list, action manager, logging check and delivery period
     * that this task reads while running.
     */
    private final BeaconReceiverService mService;

    /**
     * The thread is named with TAG, and the service reference is kept for configuration and
     * callbacks.
     */
    ServiceTask(BeaconReceiverService service) {
        super(TAG);
        this.mService = service;
    }

    /**
     * Holds the monitor for the whole loop except while inside wait(). Packet handling and stop
     * requests therefore block while a batch is processed. A batch of ten samples, six for beacon
     * A and four for B, yields two averaged entries that checkAreaEvent handles.
     */
    @Override
    public synchronized void run() {
        while (true) {
            Data[] datas = EMPTY_DATA_ARRAY;
            // Waits only while the list is shorter than the batch size. handleIBeaconPacket,
            // requestStopScan or requestDestory wakes it.
            if (isNeedToWaitCollectData()) {
                try {
                    // A single wait rather than a loop. After waking, the count is checked once
                    // more, and if it is still short (for example, requestStopScan emptied the
                    // list) datas stays empty.
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt is printed and then falls through to the same count check as a
                    // normal wake-up.
                    e.printStackTrace();
                }
            }
            if (isCollectEnoughData()) {
                // Takes a snapshot and clears the list under the monitor, so samples added later
                // start the next batch.
                datas = mDataList.toArray(EMPTY_DATA_ARRAY);
                mDataList.clear();
            }
            // An empty snapshot ends the thread. This is how a stop or destroy wake-up with too
            // few samples terminates run.
            if (datas.length == 0) {
                return;
            }
            HashMap<BeaconIdentity, List<Data>> beaconIdentityAndDatasHashMap = generateBeaconIdentityAndDatasHashMap(datas);
            HashMap<BeaconIdentity, Integer> beaconAndAvgRssiHashMap =
                    generateBeaconAndAvgRssiHashMap(datas, beaconIdentityAndDatasHashMap);
            checkAreaEvent(beaconAndAvgRssiHashMap);
        }
    }

    /**
     * The non-zero guard means an empty list never counts as enough, even if the service asks for
     * zero samples.
     */
    private boolean isCollectEnoughData() {
        return mDataList.size() != 0 && mDataList.size() >= getNeedCollectBeaconDataCount();
    }

    /**
     * The exact opposite of isCollectEnoughData. An empty list always waits.
     */
    private boolean isNeedToWaitCollectData() {
        return mDataList.size() == 0 || mDataList.size() < getNeedCollectBeaconDataCount();
    }

    /**
     * Requests to stop the scan of the beacons.
     */
    synchronized void requestStopScan() {
        // Drops pending samples and per-beacon history, then wakes run, which finds the list empty
        // and returns. lastRSSIs keeps its entries, so the jump filter still compares against
        // readings taken before the stop.
        mIdentityToDataMap.clear();
        mDataList.clear();
        notify();
    }

    /**
     * Requests to destroy.
     */
    synchronized void requestDestory() {
        // The flag makes repeated calls notify only once.
        if ( ! isStopRequested) {
            isStopRequested = true;
            notify();
        }
    }

    /**
     * Handles iBeacon packet.
     * @param device the device
     * @param rssi the RSSI
     * @param packet the packet
     */
    synchronized void handleIBeaconPacket(BluetoothDevice device, int rssi, IBeaconPacket packet) {
        // Null means the UUID is not a target, and the packet is ignored.
        Data data = createData(device, rssi, packet);
        if (data == null) {
            return;
        }
        // 急激にDistanceが変わった場合は処理しない
        Integer lastRSSI = lastRSSIs.put(data.identity, rssi);
        // A stored 0 is treated the same as having no history.
        if (lastRSSI != null && lastRSSI != 0 && Math.abs(lastRSSI - rssi) >= bigMoveValue){
            return;
        }
        mDataList.add(data);
        // Wakes run as soon as the pending count reaches the batch size. The service's value is
        // read on each call.
        if (mDataList.size() >= getNeedCollectBeaconDataCount()) {
            notify();
        }
    }

    private void checkAreaEvent(HashMap<BeaconIdentity, Integer> beaconAndAvgRssiHashMap) {
        // With closest-only mode on, the beacon with the highest (least negative) averaged RSSI
        // wins: -62 beats -80. The map is never empty here because run returns on an empty batch,
        // so Collections.max does not throw.
        BeaconIdentity closest = mService.isOnlyFireEventClosest()
                ? Collections.max(beaconAndAvgRssiHashMap.entrySet(), Map.Entry.comparingByValue()).getKey() : null;
        for (Map.Entry<BeaconIdentity, Integer> entry : beaconAndAvgRssiHashMap.entrySet()) {
            if (closest != null && !closest.equals(entry.getKey())) {
                continue;
            }
            int avgRSSI = entry.getValue();
            // Taken separately for each beacon, so events from one batch can carry different
            // times.
            long timestamp = System.currentTimeMillis();
            BeaconIdentity identity = entry.getKey();
            BeaconProximity currentProximity = getCurrentProximity(avgRSSI);
            // The listener copy carries the averaged, offset RSSI. Whether it is delivered depends
            // on the period check in pushReceiveBeaconData.
            pushReceiveBeaconData(new Data(entry.getKey(), currentProximity, timestamp, avgRSSI, false));
            // The previous proximity must be read before the put below overwrites it. Otherwise
            // every beacon would look unchanged.
            BeaconProximity lastProximity = getLastProximity(identity);
            boolean isProximityChanged = lastProximity != currentProximity;
            mBeaconAndProximity.put(identity, currentProximity);
            int beaconId = mService.getActionListManager().getBeaconIdByIdentity(identity);
            BeaconAreaEvent event = new BeaconAreaEvent(identity, lastProximity, currentProximity, timestamp, avgRSSI, beaconId);
            // Detection is reported for every processed beacon, changed or not. processAreaEvent
            // then decides which actions apply.
            notifyDetectBeacon(event, isProximityChanged);
            processAreaEvent(event, isProximityChanged);
        }
    }

    /**
     * With thresholds -50/-75/-100: -40 is IMMEDIATE, -60 is NEAR, -90 is FAR and -110 is UNKNOW.
     * An average of exactly 0 fails every branch and stays NONE.
     */
    private BeaconProximity getCurrentProximity(int avgRSSI) {
        int immediate = getRSSIDeterminations()[0];
        int near = getRSSIDeterminations()[1];
        int far = getRSSIDeterminations()[2];
        BeaconProximity currentProximity = BeaconProximity.NONE;
        if (avgRSSI != 0 && avgRSSI >= immediate ) {
            currentProximity = BeaconProximity.IMMEDIATE;
        } else if (avgRSSI < immediate && avgRSSI >= near) {
            currentProximity = BeaconProximity.NEAR;
        } else if (avgRSSI < near && avgRSSI >= far) {
            currentProximity = BeaconProximity.FAR;
        } else if (avgRSSI < far) {
            currentProximity = BeaconProximity.UNKNOW;
        }
        return currentProximity;
    }

    /**
     * A beacon with no stored entry reports NONE. Its first sighting is therefore a change unless
     * it is also classified NONE.
     */
    private BeaconProximity getLastProximity(BeaconIdentity identity) {
        BeaconProximity lastProximity;
        if (mBeaconAndProximity.get(identity) == null) {
            lastProximity = BeaconProximity.NONE;
        } else {
            lastProximity = mBeaconAndProximity.get(identity);
        }
        return lastProximity;
    }

    /**
     * Each list has at least one element because grouping only creates lists with one, so the
     * division is safe. Integer division truncates toward zero: -61 and -62 sum to -123, which
     * gives -61. offsetRSSI is applied to that value.
     */
    private HashMap<BeaconIdentity, Integer> generateBeaconAndAvgRssiHashMap(Data[] datas,
                                                                             HashMap<BeaconIdentity, List<Data>> beaconIdentityAndDatasHashMap) {
        HashMap<BeaconIdentity, Integer> beaconAndAvgRssiHashMap = new HashMap<>();
        for (Map.Entry<BeaconIdentity, List<Data>> entry : beaconIdentityAndDatasHashMap.entrySet()) {
            List<Data> eachDatas = entry.getValue();
            long sum = 0;
            int avgRSSI = 0;
            for(Data d : eachDatas) {
                sum += d.rssi;
            }
            avgRSSI = (int)(sum / eachDatas.size());
            beaconAndAvgRssiHashMap.put(entry.getKey(), offsetRSSI(avgRSSI));
        }
        return beaconAndAvgRssiHashMap;
    }

    /**
     * Keeps arrival order within each identity's list. The put in the else branch stores the same
     * list again and changes nothing.
     */
    private HashMap<BeaconIdentity, List<Data>> generateBeaconIdentityAndDatasHashMap(Data[] datas) {
        HashMap<BeaconIdentity, List<Data>> beaconIdentityAndDatasHashMap = new HashMap<>();
        for (Data data : datas) {
            if (beaconIdentityAndDatasHashMap.get(data.identity) == null) {
                List<Data> eachIdentityDatas = new ArrayList<>();
                eachIdentityDatas.add(data);
                beaconIdentityAndDatasHashMap.put(data.identity, eachIdentityDatas);
            } else {
                List<Data> eachIdentityDatas = beaconIdentityAndDatasHashMap.get(data.identity);
                eachIdentityDatas.add(data);
                beaconIdentityAndDatasHashMap.put(data.identity, eachIdentityDatas);
            }
        }
        return beaconIdentityAndDatasHashMap;
    }

    /**
     * Start of the current delivery window in milliseconds, where 0 means no window is open.
     * Shared by all beacons, not kept per beacon.
     */
    private long receiveBeaconDataStart;
    private boolean isEnoughTimeReceiveBeaconData;

    /**
     * The first call opens a window and delivers nothing. A later call delivers once the period
     * has passed, then resets the start to 0, so the next call opens a new window without
     * delivering. With a 5000 ms period, calls at 0, 2000 and 5100 deliver only at 5100. In the
     * same batch, the next beacon reopens the window and is not delivered.
     */
    private void pushReceiveBeaconData(Data data) {
        if (receiveBeaconDataStart == 0) {
            receiveBeaconDataStart = Calendar.getInstance().getTimeInMillis();
            isEnoughTimeReceiveBeaconData = false;
        } else {
            long receiveBeaconDataEnd = Calendar.getInstance().getTimeInMillis();
            long receiveBeaconDataTime = receiveBeaconDataEnd - receiveBeaconDataStart;
            if (receiveBeaconDataTime >= mService.getReceiveBeaconDataPeriod()) {
                receiveBeaconDataStart = 0;
                isEnoughTimeReceiveBeaconData = true;
            }
        }
        if (isEnoughTimeReceiveBeaconData) {
            for (BeaconReceiverServiceListener listener : mService.getListeners()) {
                try {
                    listener.onReceiveBeaconData(data);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return;
        }
    }

    /**
     * Pending raw samples, read and cleared only under this object's monitor.
     */
    private final List<Data> mDataList = new ArrayList<>();

    /**
     * Access order (the true argument) moves an entry to the end on each get or put. Iteration
     * therefore starts at the least recently touched identity, which checkAreaOut relies on when
     * it stops early.
     */
    private final LinkedHashMap<BeaconIdentity, Data> mIdentityToDataMap = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Re-entrant, because its only caller already holds the same monitor.
     */
    private synchronized Data createData(BluetoothDevice device, int rssi, IBeaconPacket packet) {
        BeaconIdentity identity = new BeaconIdentity(packet.getProximityUuid(), packet.getMajor(), packet.getMinor());
        if (!isTargetIdentity(identity)) {
            return null;
        }
        long timestamp = System.currentTimeMillis();
        // Proximity stays null until the batch is averaged. Only identity, time and raw RSSI
        // matter at this stage.
        Data data = new Data(identity, null, timestamp, rssi, false);
        return data;
    }

    private boolean isTargetIdentity(BeaconIdentity identity) {
        return mService.getActionListManager().isTargetUuid(identity.getUUID());
    }

    /**
     * Compares each sample with the stored one for its identity. A first sighting only stores the
     * sample. Later ones record the previous proximity in from and queue an event built from the
     * previous stored Data, not the new one.
     */
    private void convertEveryDataToEvent(Data[] datas) {
        for (final Data data : datas) {
            Data existing = mIdentityToDataMap.get(data.identity);
            if (existing == null) {
                data.from = null;
            } else {
                data.from = existing.proximity;
                if (existing.proximity != data.proximity) {
                    ++data.consistent_change_count;
                    // The new Data starts its counter at 0, so after the increment it holds 1 and
                    // meets the threshold at once.
                    if (data.consistent_change_count >= CONSISTENT_CHANGE_COUNT) {
                        data.consistent_change_count = 0;
                        addAreaEvent(existing);
                    }
                } else {
                    // no change.
                    addAreaEvent(existing);
                }
            }
            // Storing after the comparison keeps the previous sample readable above and moves the
            // identity to the end of the access order.
            mIdentityToDataMap.put(data.identity, data);
        }
    }

    private void addAreaEvent(Data data) {
        addAreaEvent(data.identity, data.from, data.proximity, data.timestamp, data.rssi);
    }

    /**
     * Looks up the beacon id for the identity and queues the event in mAreaEventList. Nothing here
     * notifies listeners.
     */
    private void addAreaEvent(BeaconIdentity identity, BeaconProximity fromProximity, BeaconProximity toProximity, long timestamp, int rssi) {
        int beaconId = mService.getActionListManager().getBeaconIdByIdentity(identity);
        BeaconAreaEvent event = new BeaconAreaEvent(identity, fromProximity, toProximity, timestamp, rssi, beaconId);
        mAreaEventList.add(event);
    }

    /**
     * Emits an out event, with a null target proximity, for each identity not updated within the
     * timeout, oldest first. It stops at the first recent one. At time 10000 with entries at 6500,
     * 6900 and 8000, the first two are emitted and removed.
     */
    private void checkAreaOut() {
        long timestamp = System.currentTimeMillis();
        long timeoutTimestamp = timestamp - TIMEOUT_FOR_AREA_OUT;
        List<BeaconIdentity> removes = new ArrayList<>();
        for (Map.Entry<BeaconIdentity, Data> entry : mIdentityToDataMap.entrySet()) {
            Data data = entry.getValue();
            if (timeoutTimestamp < data.timestamp) {
                break;
            }
            addAreaEvent(data.identity, data.proximity, null, timestamp, data.rssi);
            removes.add(entry.getKey());
        }
        // Removal happens after iteration, because removing inside the entry loop would throw
        // ConcurrentModificationException.
        for (BeaconIdentity remove : removes) {
            mIdentityToDataMap.remove(remove);
        }
    }

    private List<BeaconAreaEvent> mAreaEventList = new ArrayList<>();
    /**
     * Last computed proximity per identity, written only by checkAreaEvent. It is not cleared by
     * requestStopScan.
     */
    private HashMap<BeaconIdentity, BeaconProximity> mBeaconAndProximity = new HashMap<>();

    /**
     * A null action list means nothing is bound to this beacon. For each matching action,
     * onAreaEvent fires every time, while onTakeAction also depends on the interval check in
     * takeAction.
     */
    private void processAreaEvent(BeaconAreaEvent event, boolean isProximityChanged) {
        List<BeaconAction> actionList = mService.getActionListManager().getActionsByIdentity(
                event.getIdentity());
        if (actionList == null) {
            return;
        }
        for (BeaconAction action : actionList) {
            if (shouldTakeAction(event, action)) {
                notifyAreaEvent(event, action);
                takeAction(event, action, isProximityChanged);
            }
        }
    }

    /**
     * Catching Throwable keeps one failing listener from skipping the rest or ending the thread.
     */
    private void notifyDetectBeacon(BeaconAreaEvent event, boolean isProximityChanged) {
        for (BeaconReceiverServiceListener listener : mService.getListeners()) {
            try {
                listener.onDetectBeacon(event, isProximityChanged);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
    private void notifyAreaEvent(BeaconAreaEvent event, BeaconAction action) {
        for (BeaconReceiverServiceListener listener : mService.getListeners()) {
            try {
                listener.onAreaEvent(event, action);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * An area-in action matches when its distance equals the event's target proximity. An area-out
     * action matches when it equals the source proximity. Any other pairing returns false.
     */
    private boolean shouldTakeAction(BeaconAreaEvent event, BeaconAction action) {
        BeaconAreaEventType bindingTiming = action.getTriggerTiming();
        BeaconProximity bindingDistance = action.getTriggerDistance();
        if (event.isAreaIn() && bindingTiming == BeaconAreaEventType.AREA_IN) {
            if (bindingDistance == event.getTo()) {
                return true;
            }
        } else if (event.isAreaOut() && bindingTiming == BeaconAreaEventType.AREA_OUT) {
            if (bindingDistance == event.getFrom()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The interval is in seconds and comes from the trigger condition. A non-positive or
     * unparseable value, or an action that has never run (timestamp 0), always passes. Interval 30
     * with last run at 100000 and now 120000 gives 20000 < 30000, so the action is skipped and
     * logged at debug level.
     */
    private boolean hasElapsedEnough(BeaconAction action) {
        int interval = getInterval(action);
        if (interval <= 0) {
            return true;
        }
        long lastTimestamp = getActionTimestamp(action);
        if (lastTimestamp == 0) {
            return true;
        }
        long currentTimestamp = System.currentTimeMillis();
        long elapsed = currentTimestamp - lastTimestamp;
        long interval_ms = convertIntervalToMilliseconds(interval);
        boolean elapsedEnough = interval_ms <= elapsed;
        if (mService.isLoggable(TAG, Log.DEBUG) && ! elapsedEnough) {
            String fmt = "Skipped invocation of the action. ID=%d, last=%d, current=%d, elapsed=%d, interval_ms=%d";
            String message = String.format(fmt, action.getActionId(), lastTimestamp, currentTimestamp, elapsed, interval_ms);
            Log.d(TAG, message);
        }
        return elapsedEnough;
    }

    /**
     * Any parse failure, including a null condition, logs a warning and yields 0, which
     * hasElapsedEnough treats as no limit.
     */
    private int getInterval(BeaconAction action) {
        try {
            return Integer.parseInt(action.getTriggerCondition());
        } catch (Exception e) {
            if (mService.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Failed to parse the trigger condition as int. triggerCondition=" + action.getTriggerCondition());
            }
        }
        return 0;
    }

    private long convertIntervalToMilliseconds(int interval) {
        // The 1000L literal makes the multiplication long, so large second counts do not overflow
        // int.
        return interval * 1000L;
    }

    private long getActionTimestamp(BeaconAction action) {
        return mService.getActionListManager().getActionTimestamp(action.getActionId());
    }

    /**
     * Recorded per action id in the action manager, so the limit is shared with anything else that
     * reads that timestamp.
     */
    private void updateActionTimestamp(BeaconAction action) {
        mService.getActionListManager().setActionTimestamp(action.getActionId(),
                System.currentTimeMillis());
    }

    /**
     * Set once by requestDestory under the monitor.
     */
    private boolean isStopRequested;

    /**
     * The timestamp is written before listeners run, so the next interval is measured from this
     * moment even if a listener throws.
     */
    private void takeAction(BeaconAreaEvent event, BeaconAction action, boolean isProximityChanged) {
        if (!hasElapsedEnough(action)) {
            return;
        }
        updateActionTimestamp(action);
        notifyTakeAction(event, action, isProximityChanged);
    }

    private void notifyTakeAction(BeaconAreaEvent event, BeaconAction action, boolean isProximityChanged) {
        for (BeaconReceiverServiceListener listener : mService.getListeners()) {
            try {
                listener.onTakeAction(event, action, isProximityChanged);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Index map for getDeterminations: [0] immediate reliable upper, [1] immediate upper, [2] near
     * reliable lower, [3] near reliable upper, [4] near upper, [5] far reliable lower. Each getter
     * rebuilds the array.
     */
    private static double getImmediateUpper() {
        double[] determinations = getDeterminations();
        return determinations[1];
    }

    private static double getImmediateReliableUpper() {
        double[] determinations = getDeterminations();
        return determinations[0];
    }

    private static double getNearUpper() {
        double[] determinations = getDeterminations();
        return determinations[4];
    }

    private static double getNearReliableLower() {
        double[] determinations = getDeterminations();
        return determinations[2];
    }

    private static double getNearReliableUpper() {
        double[] determinations = getDeterminations();
        return determinations[3];
    }

    private static double getFarReliableLower() {
        double[] determinations = getDeterminations();
        return determinations[5];
    }

    /**
     * 急激な距離の変化を検知するパラメータ
     */
    private int bigMoveValue = 10;
    /**
     * Last raw reading per identity, written for every target packet, including ones the jump
     * filter then drops.
     */
    private final HashMap<BeaconIdentity, Integer> lastRSSIs = new HashMap<>();

    /**
     * Delegates to the service on every call, so a changed batch size applies from the next
     * comparison.
     */
    public long getNeedCollectBeaconDataCount() {
        return mService.getNeedCollectBeaconDataCount();
    }
}
