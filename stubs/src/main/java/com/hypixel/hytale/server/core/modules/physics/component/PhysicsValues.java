// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An entity's physical values; the stand-in holds none. */
public final class PhysicsValues implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PhysicsValues> TYPE = new ComponentType<>("PhysicsValues");

    public static ComponentType<EntityStore, PhysicsValues> getComponentType() {
        return TYPE;
    }
}
