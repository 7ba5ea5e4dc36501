// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

/** Runs every world tick for each entity its query matches. */
public abstract class EntityTickingSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    public abstract void tick(float dt, int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
                              CommandBuffer<ECS_TYPE> commandBuffer);
}
