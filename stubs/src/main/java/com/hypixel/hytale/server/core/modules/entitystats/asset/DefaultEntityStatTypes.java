// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

public final class DefaultEntityStatTypes {
    private DefaultEntityStatTypes() {
    }

    public static int getHealth() {
        return 0;
    }
}
