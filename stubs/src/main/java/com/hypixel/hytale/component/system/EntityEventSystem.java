// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

/** Handles one event type for the entity the event happens to. */
public abstract class EntityEventSystem<ECS_TYPE, EventType extends CancellableEcsEvent> implements ISystem<ECS_TYPE> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, EventType event);
}
