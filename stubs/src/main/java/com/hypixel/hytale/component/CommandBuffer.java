// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

/** Component changes queued by a system; the store applies them when the system returns. */
public final class CommandBuffer<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    final List<Runnable> commands = new ArrayList<>();

    CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        commands.add(() -> store.addComponent(ref, type, component));
    }

    public <T extends Component<ECS_TYPE>> void tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        commands.add(() -> store.tryRemoveComponent(ref, type));
    }
}
