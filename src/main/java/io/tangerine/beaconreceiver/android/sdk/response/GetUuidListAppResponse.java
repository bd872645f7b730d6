/*
 * Carries a string array of UUIDs along with the inherited status fields.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

public class GetUuidListAppResponse extends Response {
    private String[] uuids;

    public String[] getUuids() {
        return uuids;
    }
}
