// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.common.plugin;

/** A plugin's Group:Name. */
public record PluginIdentifier(String group, String name) {
    @Override
    public String toString() {
        return group + ":" + name;
    }
}
