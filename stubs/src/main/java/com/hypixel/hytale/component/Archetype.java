// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** The set of component types an entity carries; as a query it matches entities that carry all of them. */
public final class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    Archetype(Set<ComponentType<ECS_TYPE, ?>> types) {
        this.types = types;
    }

    public static <ECS_TYPE> Archetype<ECS_TYPE> empty() {
        return new Archetype<>(Set.of());
    }

    public boolean contains(ComponentType<ECS_TYPE, ?> type) {
        return types.contains(type);
    }

    @Override
    public boolean test(Archetype<ECS_TYPE> archetype) {
        return archetype.types.containsAll(types);
    }
}
