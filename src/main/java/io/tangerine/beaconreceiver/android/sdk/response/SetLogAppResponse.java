/*
 * Adds no fields, so this reply is read only for its inherited status and message.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

public class SetLogAppResponse extends Response {
}
