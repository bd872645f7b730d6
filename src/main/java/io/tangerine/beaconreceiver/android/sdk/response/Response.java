/*
 * Base of every response type here. The status string is checked through StatusCode.getByCode, and
 * the message is what gets reported when that check fails.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

public class Response {
    private String status;
    private String statusMessage;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
