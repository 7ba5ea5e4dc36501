// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.assetstore;

import java.util.ArrayList;
import java.util.List;

/** Assets of one type by id and by index; indices follow the order of adding. */
public final class AssetMap<T> {
    private final List<String> ids = new ArrayList<>();
    private final List<T> assets = new ArrayList<>();

    /** Server side: adds an asset under the next index. */
    public synchronized AssetMap<T> add(String id, T asset) {
        ids.add(id);
        assets.add(asset);
        return this;
    }

    public synchronized T getAsset(String id) {
        return getAsset(getIndex(id));
    }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    /** The asset's index, or -1 when the id is unknown. */
    public synchronized int getIndex(String id) {
        return ids.indexOf(id);
    }

    public synchronized int getNextIndex() {
        return assets.size();
    }
}
