// Stand-in for the Wear OS data layer's PutDataRequest (play-services-wearable).
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private byte[] data;

    private PutDataRequest(String path) {
        this.path = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    /** Delivery is immediate here, so urgency changes nothing. */
    public PutDataRequest setUrgent() {
        return this;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
