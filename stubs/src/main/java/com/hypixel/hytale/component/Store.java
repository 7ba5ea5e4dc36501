// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/** The entities of one world, each a map of its components. */
public final class Store<ECS_TYPE> {
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>>> entities =
            new ConcurrentHashMap<>();

    public Store(ECS_TYPE externalData) {
        this.externalData = externalData;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        if (components != null) components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> void tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        if (components != null) components.remove(type);
    }

    /** Host: a new entity without components. */
    public Ref<ECS_TYPE> addEntity() {
        Ref<ECS_TYPE> ref = new Ref<>(this);
        entities.put(ref, new ConcurrentHashMap<>());
        return ref;
    }

    /** Host: removes the entity; its Ref is no longer valid. */
    public void removeEntity(Ref<ECS_TYPE> ref) {
        ref.valid = false;
        entities.remove(ref);
    }

    public Set<Ref<ECS_TYPE>> getRefs() {
        return entities.keySet();
    }

    public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = entities.get(ref);
        return new Archetype<>(components == null ? Set.of() : Set.copyOf(components.keySet()));
    }

    /** Runs a system's call with a fresh command buffer and applies the buffer when it returns. */
    public void withCommandBuffer(Consumer<CommandBuffer<ECS_TYPE>> system) {
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        try {
            system.accept(buffer);
        } finally {
            buffer.commands.forEach(Runnable::run);
        }
    }
}
