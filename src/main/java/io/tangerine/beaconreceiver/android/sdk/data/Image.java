/*
 * Read-only record of an image in a details response: its id, file name and order number.
 */
package io.tangerine.beaconreceiver.android.sdk.data;

public class Image {
    private int imageID;
    private String filename;
    private int order;

    public int getImageID() {
        return imageID;
    }

    public String getFilename() {
        return filename;
    }

    public int getOrder() {
        return order;
    }
}
