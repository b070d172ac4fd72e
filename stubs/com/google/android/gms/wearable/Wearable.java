// Stand-in for the Wear OS data layer (com.google.android.gms:play-services-wearable): the entry
// point to the data client.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    public static DataClient getDataClient(Context context) {
        return new DataClient(context);
    }
}
