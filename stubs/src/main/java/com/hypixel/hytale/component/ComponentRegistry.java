// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.system.ISystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Component types and systems that plugins register; the systems run in every world. */
public final class ComponentRegistry<ECS_TYPE> {
    private final List<ISystem<ECS_TYPE>> systems = new CopyOnWriteArrayList<>();

    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
            Class<T> type, String id, BuilderCodec<T> codec) {
        return new ComponentType<>(id);
    }

    public void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
    }

    public List<ISystem<ECS_TYPE>> getSystems() {
        return systems;
    }
}
