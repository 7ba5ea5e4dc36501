// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.component;

/** A view of one entity, at index 0. */
public final class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final Ref<ECS_TYPE> ref;

    public ArchetypeChunk(Store<ECS_TYPE> store, Ref<ECS_TYPE> ref) {
        this.store = store;
        this.ref = ref;
    }

    public <T extends Component<ECS_TYPE>> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return ref;
    }

    public Archetype<ECS_TYPE> getArchetype() {
        return store.getArchetype(ref);
    }
}
