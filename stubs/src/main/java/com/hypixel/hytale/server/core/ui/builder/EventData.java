// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Map;

/** Key/value pairs a UI event sends back. */
public record EventData(Map<String, String> values) {
    public static EventData of(String key, String value) {
        return new EventData(Map.of(key, value));
    }
}
