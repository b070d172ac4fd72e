// Stand-in for the Wear OS data layer's DataEvent (play-services-wearable): type 1 is a changed
// item, 2 a deleted one.
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
