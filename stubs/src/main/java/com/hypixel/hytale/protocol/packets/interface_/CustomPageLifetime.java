// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CantClose
}
