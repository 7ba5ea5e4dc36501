// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;

/** A kind of block; "Empty" has index 0, and loaded asset packs add their blocks. */
public final class BlockType {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<BlockType>()
            .add("Empty", new BlockType("Empty"))
            .add("Rock_Bedrock", new BlockType("Rock_Bedrock"));

    private final String id;

    public BlockType(String id) {
        this.id = id;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
