// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;

import java.util.Arrays;

/** Decides which entities a system sees. */
public interface Query<ECS_TYPE> {
    boolean test(Archetype<ECS_TYPE> archetype);

    @SafeVarargs
    static <ECS_TYPE> Query<ECS_TYPE> and(Query<ECS_TYPE>... queries) {
        return archetype -> Arrays.stream(queries).allMatch(query -> query.test(archetype));
    }
}
