// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import org.joml.Vector3i;

public final class UseBlockEvent {
    private UseBlockEvent() {
    }

    /** A player is about to use the block at the target. */
    public static final class Pre extends CancellableEcsEvent {
        private final Vector3i targetBlock;

        public Pre(Vector3i targetBlock) {
            this.targetBlock = targetBlock;
        }

        public Vector3i getTargetBlock() {
            return targetBlock;
        }
    }
}
