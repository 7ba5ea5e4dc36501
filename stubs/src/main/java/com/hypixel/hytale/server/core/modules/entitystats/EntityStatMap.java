// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** An entity's stats by index; a player starts with health 100 (min 0, max 100). */
public final class EntityStatMap implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>("EntityStatMap");

    private final Map<Integer, EntityStatValue> values =
            Map.of(DefaultEntityStatTypes.getHealth(), new EntityStatValue(100f, 0f, 100f));

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    public EntityStatValue get(int index) {
        return values.get(index);
    }

    /** Sets the stat, clamped to its bounds. */
    public void setStatValue(int index, float value) {
        EntityStatValue stat = values.get(index);
        if (stat != null) stat.value = Math.max(stat.getMin(), Math.min(stat.getMax(), value));
    }
}
