// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;

/** What the server hands a plugin's constructor. */
public record JavaPluginInit(PluginIdentifier identifier) {
}
