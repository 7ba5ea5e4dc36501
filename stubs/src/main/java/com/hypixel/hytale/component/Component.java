// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

/** Data attached to an entity of a store. */
public interface Component<ECS_TYPE> {
}
