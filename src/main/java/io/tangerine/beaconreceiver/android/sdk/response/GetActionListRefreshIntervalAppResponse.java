/*
 * Carries one integer interval value from the server along with the inherited status.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

public class GetActionListRefreshIntervalAppResponse extends Response {
    private int intervalTime;

    public int getIntervalTime() {
        return intervalTime;
    }
}
