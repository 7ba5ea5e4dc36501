// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.plugin;

/** A plugin loaded from a jar whose manifest.json names its Main class. */
public abstract class JavaPlugin extends PluginBase {
    protected JavaPlugin(JavaPluginInit init) {
        super(init);
    }
}
