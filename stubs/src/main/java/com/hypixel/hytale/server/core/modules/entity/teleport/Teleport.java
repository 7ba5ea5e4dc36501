// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

/** A pending teleport; the world applies it on its next tick and removes it. */
public record Teleport(World world, Vector3d position, Rotation3f rotation) implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>("Teleport");

    public static Teleport createForPlayer(World world, Vector3d position, Rotation3f rotation) {
        return new Teleport(world, new Vector3d(position), rotation);
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }
}
