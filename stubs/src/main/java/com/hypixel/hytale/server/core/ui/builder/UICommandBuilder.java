// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The documents a page appends and the element values it sets. */
public final class UICommandBuilder {
    private final List<String> documents = new ArrayList<>();
    private final Map<String, String> values = new LinkedHashMap<>();

    public void append(String documentPath) {
        documents.add(documentPath);
    }

    public void set(String selector, String value) {
        values.put(selector, value);
    }

    public List<String> getDocuments() {
        return documents;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
