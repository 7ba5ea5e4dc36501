// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An amount of damage on its way to an entity; damage systems may change or cancel it. */
public class Damage extends CancellableEcsEvent {
    private final Source source;
    private final DamageCause cause;
    private volatile float amount;

    public Damage(Source source, DamageCause cause, float amount) {
        this.source = source;
        this.cause = cause;
        this.amount = amount;
    }

    public Source getSource() {
        return source;
    }

    public DamageCause getCause() {
        return cause;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    /** Where damage comes from. */
    public interface Source {
    }

    /** Damage dealt by another entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    /** Damage from the environment, named by its type. */
    public static class EnvironmentSource implements Source {
        private final String type;

        public EnvironmentSource(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
