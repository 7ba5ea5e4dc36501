// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

/** The key of one kind of component; as a query it matches entities that carry it. */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
    private final String name;

    public ComponentType(String name) {
        this.name = name;
    }

    @Override
    public boolean test(Archetype<ECS_TYPE> archetype) {
        return archetype.contains(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
