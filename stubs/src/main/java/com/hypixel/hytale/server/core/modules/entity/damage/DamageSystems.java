// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DamageSystems {
    private DamageSystems() {
    }

    /** A system that sees each Damage before the world subtracts it from health. */
    public abstract static class ApplyDamage extends EntityEventSystem<EntityStore, Damage> {
        protected ApplyDamage() {
            super(Damage.class);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return Archetype.empty();
        }
    }
}
