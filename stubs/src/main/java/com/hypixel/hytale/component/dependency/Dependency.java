// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component.dependency;

/** An ordering wish of a system; the stand-in runs systems in registration order. */
public interface Dependency<ECS_TYPE> {
}
