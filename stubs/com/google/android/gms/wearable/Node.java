// Stand-in for the Wear OS data layer's Node (play-services-wearable): a connected peer.
package com.google.android.gms.wearable;

public interface Node {
}
