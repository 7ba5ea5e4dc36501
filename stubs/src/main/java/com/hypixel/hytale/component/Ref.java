// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

/** A handle to one entity; invalid once the entity is removed. */
public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }
}
