/*
 * Checks what a lethal hit does and the damage rules around being downed. Protection is one
 * second, and the disabled list holds "arena" and "bedwars-". A lethal hit must leave 1 HP and a
 * DownedComponent, not a DeathComponent. It must also zero the movement values in both the
 * settings and the packet sent, send one chat line, show a death particle to the player and to
 * bob, and add a saved-state entry. A gravestone, a floor at y 317, a teleport onto it and the
 * downed page then follow. Later tests cover the lethal threshold, creative mode and disabled
 * worlds, damage to and from downed players, and protection after a revive.
 */
package de.fenmenex.revive;

import com.google.gson.JsonParser;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static de.fenmenex.revive.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

/** A lethal hit puts the player down, and the damage rules around it. */
class DownedTest {
    static FenmenexRevive plugin;
    static World world;

    @BeforeAll
    static void load() throws Exception {
        plugin = TestServer.load("{disabledWorlds: ['arena', 'bedwars-'], reviveProtectionSeconds: 1}", null);
        world = world("default");
    }

    @Test
    void lethalHitPutsThePlayerDown() throws Exception {
        PlayerRef alice = join("alice", world, -3.2, 64, 7.5);
        PlayerRef bob = join("bob", world, 20, 64, 20);
        String uuid = alice.getUuid().toString();

        // 1000 is far above full health, so the hit is lethal, yet the player must be left at 1 HP
        // rather than dead.
        hit(alice, 1000f);

        assertEquals(1f, health(alice));
        assertNull(get(alice, DeathComponent.getComponentType()));
        // More than 59 000 ms left means the default 60 s timer started only a moment ago.
        assertTrue(get(alice, DownedComponent.getComponentType()).getTimeLeftMillis() > 59_000);
        assertEquals(List.of("[Revive] You are downed. A teammate can revive you by breaking your gravestone."),
                alice.getMessages());
        assertEquals(0f, get(alice, MovementManager.getComponentType()).getSettings().baseSpeed);
        MovementSettings sent = (MovementSettings) alice.getPacketHandler().getSent().stream()
                .filter(packet -> packet instanceof MovementSettings).findFirst().orElseThrow();
        assertEquals(List.of(0f, 0f, 0f, 0f), List.of(sent.baseSpeed, sent.acceleration, sent.jumpForce, sent.swimJumpForce));
        assertEquals(1, particles(alice, "Effect_Death", -3.2));
        assertEquals(1, particles(bob, "Effect_Death", -3.2));
        assertTrue(JsonParser.parseString(read("downed-state.json")).getAsJsonArray().contains(JsonParser.parseString('"' + uuid + '"')));

        // The gravestone goes into the floored cell of (-3.2, 64, 7.5). -3.2 floors to -4, not -3,
        // so the cell is (-4, 64, 7).
        await("gravestone", () -> world.getBlock(-4, 64, 7) == blockIndex(FenmenexRevive.MARKER_BLOCK_ID));
        // A 3×3 bedrock floor at y 317 centred on x -4 and z 7, so it spans x -5..-3 and z 6..8.
        for (int x = -5; x <= -3; x++) {
            for (int z = 6; z <= 8; z++) assertEquals(blockIndex("Rock_Bedrock"), world.getBlock(x, 317, z));
        }
        // The player lands on the block centre of the floor's middle cell: -4 + 0.5 = -3.5 and 7 +
        // 0.5 = 7.5, one above y 317.
        await("teleport", () -> get(alice, TransformComponent.getComponentType()).getPosition().equals(new Vector3d(-3.5, 318, 7.5)));
        PageManager pages = get(alice, Player.getComponentType()).getPageManager();
        await("page", () -> pages.getCustomPage() != null);
        assertEquals("You are downed", pages.getValue("#PageTitle.Text"));
        // Seconds round down: 0m 59s under normal timing, a few seconds less on a slow machine.
        String timer = pages.getValue("#TimerText.Text");
        assertTrue(timer.matches("0m 5\\ds left"), timer);
        assertEquals("A teammate can revive you by breaking your gravestone.", pages.getValue("#HintText.Text"));
    }

    @Test
    void onlyALethalHitDownsRoundedOrNot() {
        PlayerRef carol = join("carol", world, 30, 64, 0);
        PlayerRef dave = join("dave", world, 40, 64, 0);
        PlayerRef nora = join("nora", world, 90, 64, 0);
        setHealth(carol, 10f);
        setHealth(dave, 10f);
        setHealth(nora, 0.4f);

        // Carol at 10 taking 9.4 keeps 0.6 and is not downed. Dave taking 9.6 would keep 0.4,
        // which counts as lethal, so he is downed at 1 HP. Nora at 0.4 taking 0.45 would drop
        // below zero, and is downed rather than killed.
        hit(carol, 9.4f);
        hit(dave, 9.6f);
        hit(nora, 0.45f);

        assertEquals(0.6f, health(carol), 0.001f);
        assertNull(get(carol, DownedComponent.getComponentType()));
        assertNotNull(get(dave, DownedComponent.getComponentType()));
        assertEquals(1f, health(dave));
        assertNull(deathReason(nora));
        assertNotNull(get(nora, DownedComponent.getComponentType()));
    }

    @Test
    void creativePlayersAndDisabledWorldsDieTheNormalWay() {
        PlayerRef erin = join("erin", world, 50, 64, 0);
        get(erin, Player.getComponentType()).setGameMode(GameMode.Creative);
        // Frank's "arena" and gina's "bedwars-7" are disabled. Hugo's world "bed" is not matched
        // by the "bedwars-" entry, so he is downed as usual.
        PlayerRef frank = join("frank", world("arena"), 0, 64, 0);
        PlayerRef gina = join("gina", world("bedwars-7"), 0, 64, 0);
        PlayerRef hugo = join("hugo", world("bed"), 0, 64, 0);

        for (PlayerRef player : List.of(erin, frank, gina, hugo)) hit(player, 1000f);

        for (PlayerRef player : List.of(erin, frank, gina)) {
            // These three die with the reason "test" that the plain hit yields here, and carry no
            // DownedComponent.
            assertEquals("test", deathReason(player), player.getUsername());
            assertNull(get(player, DownedComponent.getComponentType()));
        }
        assertNull(deathReason(hugo));
        assertNotNull(get(hugo, DownedComponent.getComponentType()));
    }

    @Test
    void downedPlayersTakeAndDealNoDamage() {
        PlayerRef hank = join("hank", world, 60, 64, 0);
        PlayerRef ivan = join("ivan", world, 61, 64, 0);
        hit(hank, 1000f);

        // Hank is already downed, so the 50 he takes and the 30 he deals to ivan must both be
        // cancelled, leaving 1 and 100.
        hit(hank, 50f);
        world.damage(ivan.getReference(), new Damage(new Damage.EntitySource(hank.getReference()),
                DamageCause.getAssetMap().getAsset("Generic"), 30f));

        assertEquals(1f, health(hank));
        assertEquals(100f, health(ivan));
    }

    @Test
    void protectionAfterAReviveCancelsDamageUntilItEnds() throws Exception {
        PlayerRef jack = join("jack", world, 70, 64, 0);
        PlayerRef kate = join("kate", world, 72, 64, 0);
        down(jack);
        world.breakBlock(kate, 70, 64, 0);
        // Kate's revive gives jack 25 % of 100 HP, that is 25, plus one second of protection.
        assertEquals(25f, health(jack));

        hit(jack, 10f);
        assertEquals(25f, health(jack));

        // 1.1 s is past the one-second protection, so the next 10-point hit lands: 25 - 10 = 15.
        Thread.sleep(1100);
        hit(jack, 10f);
        assertEquals(15f, health(jack));
    }

    @Test
    void thePluginsOwnFinalBlowPassesOnceThroughProtection() {
        PlayerRef lena = join("lena", world, 80, 64, 0);
        PlayerRef mike = join("mike", world, 82, 64, 0);
        down(lena);
        world.breakBlock(mike, 80, 64, 0);

        // Calls killDowned on the world thread while lena is still protected. After health is set
        // to 50, the test expects exactly one of the two 10-point hits to land, ending at 40.
        world.run(() -> plugin.killDowned(lena.getReference(), lena.getReference().getStore(), "test"));
        setHealth(lena, 50f);
        hit(lena, 10f);
        hit(lena, 10f);

        assertEquals(40f, health(lena));
    }
}
