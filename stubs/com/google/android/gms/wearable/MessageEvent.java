// Stand-in for the Wear OS data layer's MessageEvent (play-services-wearable).
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();
}
