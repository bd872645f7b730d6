/*
 * Maps response status strings to named codes: getByCode scans values in order and returns null
 * for any other input. For example, "500" or a null status matches neither "200" nor "401".
 */
package io.tangerine.beaconreceiver.android.sdk.response;

public enum StatusCode {
    OK("200"),
    INVALID_ACCESS_TOKEN("401"),
    ;

    private String mCode;

    private StatusCode(String code) {
        this.mCode = code;
    }

    public static StatusCode getByCode(String code) {
        for (StatusCode statusCode : values()) {
            if (statusCode.mCode.equals(code)) {
                return statusCode;
            }
        }
        // A caller that tests != StatusCode.OK, as AccessTokenManager.refresh does, therefore
        // treats an unknown or missing status as a failure.
        return null;
    }
}
