// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

/** A named group of systems that dependencies can order against. */
public final class SystemGroup<ECS_TYPE> {
}
