// Stand-in for the Hytale server API, written from the plugin's calls; used only to build and try the plugin here.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import org.joml.Vector3i;

/** A player breaks the block at the target; unless cancelled, the block becomes Empty. */
public final class BreakBlockEvent extends CancellableEcsEvent {
    private final Vector3i targetBlock;

    public BreakBlockEvent(Vector3i targetBlock) {
        this.targetBlock = targetBlock;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }
}
