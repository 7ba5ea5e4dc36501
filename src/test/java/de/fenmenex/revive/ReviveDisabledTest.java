/*
 * With reviveByBreak and reviveByInteract both false, bob breaking and then using alice's
 * gravestone at (5, 64, 5) must change nothing. The block must stay, useBlock must return false,
 * and alice must still be downed at 1 HP.
 */
package de.fenmenex.revive;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import org.junit.jupiter.api.Test;

import static de.fenmenex.revive.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

/** Breaking and using the gravestone with reviveByBreak and reviveByInteract false. */
class ReviveDisabledTest {

    @Test
    void theGravestoneCannotBeBrokenAndUsingItDoesNothing() throws Exception {
        TestServer.load("{reviveByBreak: false, reviveByInteract: false}", null);
        World world = world("default");
        PlayerRef alice = join("alice", world, 5.5, 64, 5.5);
        PlayerRef bob = join("bob", world, 8, 64, 8);
        down(alice);

        world.breakBlock(bob, 5, 64, 5);
        boolean used = world.useBlock(bob, 5, 64, 5);

        assertEquals(blockIndex(FenmenexRevive.MARKER_BLOCK_ID), world.getBlock(5, 64, 5));
        assertFalse(used);
        assertNotNull(get(alice, DownedComponent.getComponentType()));
        assertEquals(1f, health(alice));
    }
}
