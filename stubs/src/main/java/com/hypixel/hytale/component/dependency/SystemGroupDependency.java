// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.SystemGroup;

public record SystemGroupDependency<ECS_TYPE>(Order order, SystemGroup<ECS_TYPE> group) implements Dependency<ECS_TYPE> {
}
