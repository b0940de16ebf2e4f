// Stand-in for the game server (not the real one), written from what the Music Box plug-in calls.
package com.hypixel.hytale.server.core.asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Loaded assets of one type by id; each id also gets an index, counted from 1 in load order. */
public final class AssetMap<T> {

    private final Map<String, T> assets = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> ids = new ArrayList<>();

    public synchronized void put(String id, T asset) {
        if (!assets.containsKey(id)) ids.add(id);
        assets.put(id, asset);
    }

    public synchronized void clear() {
        assets.clear();
        ids.clear();
    }

    public Map<String, T> getAssetMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(assets));
    }

    public T getAsset(String id) {
        return assets.get(id);
    }

    /** The index of a loaded id, or -1 when the id is not loaded. */
    public synchronized int getIndex(String id) {
        int position = ids.indexOf(id);
        return position < 0 ? -1 : position + 1;
    }

    public synchronized String getId(int index) {
        return index > 0 && index <= ids.size() ? ids.get(index - 1) : null;
    }
}
