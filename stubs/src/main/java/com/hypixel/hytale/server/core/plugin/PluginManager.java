// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/** The loaded plugins by identifier. */
public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private final Map<PluginIdentifier, PluginBase> plugins = new ConcurrentHashMap<>();

    public static PluginManager get() {
        return INSTANCE;
    }

    public PluginBase getPlugin(PluginIdentifier identifier) {
        return plugins.get(identifier);
    }

    /**
     * Host: loads the plugin that manifest.json on the class path names: its asset pack's blocks
     * (Server/Item/Items/*.json beside the manifest), then Main built with a JavaPluginInit.
     */
    public PluginBase loadFromClassPath() throws Exception {
        URL manifestUrl = PluginManager.class.getClassLoader().getResource("manifest.json");
        if (manifestUrl == null) throw new IllegalStateException("no manifest.json on the class path");
        JsonObject manifest;
        try (InputStreamReader reader = new InputStreamReader(manifestUrl.openStream(), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        PluginIdentifier identifier = new PluginIdentifier(
                manifest.get("Group").getAsString(), manifest.get("Name").getAsString());
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) {
            Path items = Path.of(manifestUrl.toURI()).resolveSibling("Server/Item/Items");
            try (Stream<Path> files = Files.list(items)) {
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json"))
                        .map(name -> name.substring(0, name.length() - ".json".length()))
                        .forEach(id -> BlockType.getAssetMap().add(id, new BlockType(id)));
            }
        }
        PluginBase plugin = (PluginBase) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(identifier));
        addPlugin(identifier, plugin);
        return plugin;
    }

    /** Host: sets up and starts a plugin, then counts it as enabled. */
    public void addPlugin(PluginIdentifier identifier, PluginBase plugin) {
        plugins.put(identifier, plugin);
        plugin.setup();
        plugin.start();
        plugin.enabled = true;
    }
}
