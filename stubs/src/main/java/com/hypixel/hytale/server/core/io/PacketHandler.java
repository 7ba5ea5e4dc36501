// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.io;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A player's connection: records and prints each packet written to it. */
public final class PacketHandler {
    private final String username;
    private final List<Object> sent = new CopyOnWriteArrayList<>();

    public PacketHandler(String username) {
        this.username = username;
    }

    public void writeNoCache(Object packet) {
        sent.add(packet);
        System.out.println("[packet → " + username + "] " + packet);
    }

    public List<Object> getSent() {
        return sent;
    }
}
