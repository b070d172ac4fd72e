// Stand-in for the Wear OS data layer's DataItem (play-services-wearable).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
