/*
 * Returns the server base URL, taken from the system property tangerine.serverUrl when it is set
 * and otherwise from a built-in default.
 */
package io.tangerine.beaconreceiver.android.sdk.application;

public class ServerURL {
    public static String getURL() {
        // for production
        if (true) {
            return System.getProperty("tangerine.serverUrl", "https://api-stg2.beacon-cloud.example:8443/CloudApi");
        }

        // for staging
        return "http://stg2trial-web.beacon-cloud.example:8080/CloudApiV2";
    }
}
