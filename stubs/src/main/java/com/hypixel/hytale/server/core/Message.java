// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core;

/** A chat message. */
public record Message(String rawText) {
    public static Message raw(String text) {
        return new Message(text);
    }
}
