/*
 * Stores a per-entity millisecond countdown as an ECS component, with a codec that saves and loads
 * it under the key TimeLeftMillis.
 */
package de.fenmenex.revive;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class DownedComponent implements Component<EntityStore> {
    public static final BuilderCodec<DownedComponent> CODEC;
    private int timeLeftMillis;

    /**
     * Resolves the registered type through the FenmenexRevive singleton instead of holding it in
     * this class.
     */
    public static ComponentType<EntityStore, DownedComponent> getComponentType() {
        return FenmenexRevive.getInstance().getDownedComponentType();
    }

    public DownedComponent() {
        // The codec builds instances through this no-argument constructor, so a decoded component
        // starts at zero before the stored value is set.
        this(0);
    }

    public DownedComponent(int timeLeftMillis) {
        this.timeLeftMillis = timeLeftMillis;
    }

    public int getTimeLeftMillis() {
        return this.timeLeftMillis;
    }

    public void setTimeLeftMillis(int timeLeftMillis) {
        this.timeLeftMillis = timeLeftMillis;
    }

    @Override
    public Component<EntityStore> clone() {
        // The single field is a primitive int, so a clone's countdown changes independently of the
        // original.
        return new DownedComponent(this.timeLeftMillis);
    }

    static {
        CODEC = BuilderCodec.builder(DownedComponent.class, DownedComponent::new)
                .append(new KeyedCodec<>("TimeLeftMillis", Codec.INTEGER), (c, v) -> c.timeLeftMillis = v, c -> c.timeLeftMillis)
                .add()
                .build();
    }
}
