/*
 * Covers reviving through the gravestone. Another player breaking or using it must revive at 25 %
 * HP, with a message to each side, a sound for both and a return to the death position. The revive
 * must also remove the floor, the marker map entries and the saved entry, and give three seconds
 * of protection. Reviving one player must leave cells of a neighbour's overlapping floor in place.
 * Breaking or using one's own gravestone is the final death. A gravestone whose owner is offline
 * or no longer downed revives nobody, but its marker entries still go.
 */
package de.fenmenex.revive;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static de.fenmenex.revive.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

/** Revive by breaking or using the gravestone, one's own gravestone, a gravestone without a downed owner. */
class ReviveTest {
    static FenmenexRevive plugin;
    static World world;

    @BeforeAll
    static void load() throws Exception {
        plugin = TestServer.load(null, null);
        world = world("default");
    }

    @Test
    void breakingTheGravestoneRevives() throws Exception {
        PlayerRef alice = join("alice", world, 5.5, 64, 5.5);
        PlayerRef bob = join("bob", world, 8, 64, 8);
        String uuid = alice.getUuid().toString();
        down(alice);
        // Waits until alice stands on the floor at y 318, so the revive below has a teleport back
        // to undo.
        await("limbo", () -> get(alice, TransformComponent.getComponentType()).getPosition().y == 318);

        world.breakBlock(bob, 5, 64, 5);

        assertNull(get(alice, DownedComponent.getComponentType()));
        assertNull(get(alice, Player.getComponentType()).getPageManager().getCustomPage());
        assertEquals(5.5f, get(alice, MovementManager.getComponentType()).getSettings().baseSpeed);
        // The UUID must be gone both as a key of markerByUuid and as a value of markerPosToUuid.
        assertFalse(plugin.markerByUuid.containsKey(uuid) || plugin.markerPosToUuid.containsValue(uuid));
        assertFalse(JsonParser.parseString(read("downed-state.json")).getAsJsonArray().contains(JsonParser.parseString('"' + uuid + '"')));
        assertEquals(25f, health(alice));
        // Index 1, because index 0 holds the downed message.
        assertEquals("[Revive] bob revived you with 25% HP.", alice.getMessages().get(1));
        assertEquals(List.of("[Revive] You revived alice with 25% HP."), bob.getMessages());
        for (PlayerRef player : List.of(alice, bob)) {
            assertTrue(player.getPacketHandler().getSent().stream().anyMatch(packet -> packet instanceof PlaySoundEvent3D sound
                    && sound.soundEventIndex() == plugin.getReviveSoundIndex()));
        }
        // She must return to exactly (5.5, 64, 5.5), the position she was downed at.
        await("back at the death position", () -> get(alice, TransformComponent.getComponentType()).getPosition()
                .equals(new Vector3d(5.5, 64, 5.5)));
        // Cells (5, 317, 5) and (4, 317, 6) both lie in the 3×3 floor around x 5, z 5.
        await("limbo floor gone", () -> world.getBlock(5, 317, 5) == 0 && world.getBlock(4, 317, 6) == 0);

        // Within the default three-second protection the hit must be cancelled.
        hit(alice, 10f);
        assertEquals(25f, health(alice));
        // The test expects health to go back to 25 afterwards, overriding this 80.
        setHealth(alice, 80f);
        await("health set again", () -> health(alice) == 25f);
    }

    @Test
    void aReviveLeavesTheLimboFloorOfAnotherDownedPlayer() {
        PlayerRef olga = join("olga", world, 70.5, 64, 0.5);
        PlayerRef pete = join("pete", world, 72.5, 64, 0.5);
        PlayerRef rosa = join("rosa", world, 80, 64, 0);
        down(olga);
        down(pete);

        // Olga at 70.5 floors to cell 70, so her floor spans x 69..71. Pete at 72.5 floors to cell
        // 72, spanning 71..73. Reviving olga must clear cell 69, but 71 is shared with pete, so
        // 71..73 stay bedrock.
        world.breakBlock(rosa, 70, 64, 0);

        await("olga's own floor cells gone", () -> world.getBlock(69, 317, 0) == 0);
        for (int x = 71; x <= 73; x++) assertEquals(blockIndex("Rock_Bedrock"), world.getBlock(x, 317, 0));
    }

    @Test
    void usingTheGravestoneRevivesAndIsCancelled() {
        PlayerRef carol = join("carol", world, 20.5, 64, 0.5);
        PlayerRef dave = join("dave", world, 22, 64, 0);
        down(carol);

        // useBlock must return false: the use is cancelled while it triggers the revive.
        assertFalse(world.useBlock(dave, 20, 64, 0));

        assertNull(get(carol, DownedComponent.getComponentType()));
        assertEquals(25f, health(carol));
        assertEquals("[Revive] dave revived you with 25% HP.", carol.getMessages().get(1));
        await("gravestone cleared", () -> world.getBlock(20, 64, 0) == 0);
    }

    @Test
    void ownGravestoneBrokenOrUsedIsTheFinalDeath() {
        PlayerRef erin = join("erin", world, 30, 64, 0);
        PlayerRef frank = join("frank", world, 40, 64, 0);
        down(erin);
        down(frank);

        // Erin breaks her own gravestone and frank uses his own. Each must die with a reason
        // naming the way it happened.
        world.breakBlock(erin, 30, 64, 0);
        world.useBlock(frank, 40, 64, 0);

        assertEquals("self-break", deathReason(erin));
        assertEquals("self-interact", deathReason(frank));
    }

    @Test
    void aGravestoneWithoutADownedOwnerOnlineRevivesNobody() {
        PlayerRef gina = join("gina", world, 50, 64, 0);
        PlayerRef hugo = join("hugo", world, 52, 64, 0);
        PlayerRef ivan = join("ivan", world, 60, 64, 0);
        down(gina);
        down(ivan);
        // Gina goes offline and ivan loses his component without a revive, so neither gravestone
        // has a downed owner online.
        Universe.get().removePlayer(gina);
        Ref<EntityStore> ivanRef = ivan.getReference();
        world.run(() -> ivanRef.getStore().tryRemoveComponent(ivanRef, DownedComponent.getComponentType()));

        world.breakBlock(hugo, 50, 64, 0);
        world.useBlock(hugo, 60, 64, 0);

        for (PlayerRef owner : List.of(gina, ivan)) {
            assertFalse(plugin.markerByUuid.containsKey(owner.getUuid().toString()));
            assertFalse(plugin.markerPosToUuid.containsValue(owner.getUuid().toString()));
        }
        // Ivan keeps his 1 HP and hugo gets no message, so no revive took place.
        assertEquals(1f, health(ivan));
        assertEquals(List.of(), hugo.getMessages());
    }
}
