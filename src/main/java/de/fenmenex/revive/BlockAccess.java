package de.fenmenex.revive;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Reads and writes single blocks of a world. Call it on the world's thread. */
final class BlockAccess {

    private BlockAccess() { }

    /** Sets the cell to the block type with this id. */
    static void setBlock(@Nonnull World world, int x, int y, int z, @Nonnull String blockId, int settings) {
        world.setBlock(x, y, z, blockId, settings);
    }

    /** Index of the block type in the cell; 0 is empty. */
    static int getBlock(@Nonnull World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    /** Block type in the cell. */
    @Nullable
    static BlockType getBlockType(@Nonnull World world, int x, int y, int z) {
        return BlockType.getAssetMap().getAsset(world.getBlock(x, y, z));
    }
}
