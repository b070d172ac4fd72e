// Stand-in for the Wear OS data layer's DataClient (play-services-wearable). The data items live in
// this process, one map by path per application; each call returns a completed Task.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class DataClient {
    private static final Map<Context, Map<String, byte[]>> ITEMS = new WeakHashMap<>();
    private final Map<String, byte[]> items;

    DataClient(Context context) {
        synchronized (ITEMS) {
            items = ITEMS.computeIfAbsent(context.getApplicationContext(), app -> new LinkedHashMap<>());
        }
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        synchronized (items) {
            items.put(request.getPath(), request.getData());
        }
        return Tasks.forResult(item(request.getPath(), request.getData()));
    }

    public Task<DataItemBuffer> getDataItems() {
        List<DataItem> list = new ArrayList<>();
        synchronized (items) {
            items.forEach((path, data) -> list.add(item(path, data)));
        }
        return Tasks.forResult(new DataItemBuffer(list));
    }

    /** Deletes the item whose path is the URI's path (literal match; any node). */
    public Task<Integer> deleteDataItems(Uri uri) {
        synchronized (items) {
            return Tasks.forResult(items.remove(uri.getPath()) == null ? 0 : 1);
        }
    }

    private static DataItem item(String path, byte[] data) {
        Uri uri = new Uri.Builder().scheme("wear").path(path).build();
        return new DataItem() {
            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public byte[] getData() {
                return data;
            }
        };
    }
}
