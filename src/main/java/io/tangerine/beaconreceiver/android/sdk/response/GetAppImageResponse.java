/*
 * Holds a fetched image as raw bytes plus its content type. Unlike the other responses it has
 * setters, so its fields can be filled in after the object is created.
 */
package io.tangerine.beaconreceiver.android.sdk.response;

public class GetAppImageResponse extends Response {
    private byte[] imageData;
    private String contentType;

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
