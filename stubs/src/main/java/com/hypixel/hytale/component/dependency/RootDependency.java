// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

/** Orders a system against all others. */
public record RootDependency<ECS_TYPE>(Order order) implements Dependency<ECS_TYPE> {
    public static <ECS_TYPE> Set<Dependency<ECS_TYPE>> lastSet() {
        return Set.of(new RootDependency<>(Order.AFTER));
    }
}
