// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entitystats;

/** One stat's value and bounds. */
public final class EntityStatValue {
    volatile float value;
    private final float min;
    private final float max;

    EntityStatValue(float value, float min, float max) {
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public float get() {
        return value;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
