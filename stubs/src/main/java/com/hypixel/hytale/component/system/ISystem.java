// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** A system that runs for the entities its query matches. */
public interface ISystem<ECS_TYPE> {
    Query<ECS_TYPE> getQuery();

    default Set<Dependency<ECS_TYPE>> getDependencies() {
        return Set.of();
    }
}
