/*
 * Checks how the plugin clears downed state left behind. Three cases must each end in a death with
 * reason "stale (reconnect)": a UUID seeded into the saved downed list before load, a player who
 * leaves and rejoins while downed, and a DownedComponent added with no log entry. A player frozen
 * at speed 0 who is not downed must get speed 5.5 back, but only once the world's own thread is
 * free. An expired revive protection entry must be removed from the plugin's map. All tests share
 * one plugin and world, loaded once with a one-second protection.
 */
package de.fenmenex.revive;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import static de.fenmenex.revive.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The clean-up loop; paul was downed before the restart. */
class CleanupTest {
    static FenmenexRevive plugin;
    static World world;

    @BeforeAll
    static void load() throws Exception {
        UUID paul = UUID.nameUUIDFromBytes("paul".getBytes(StandardCharsets.UTF_8));
        // nameUUIDFromBytes gives the same UUID for the same bytes on every run. That lets the
        // saved list name paul before any player exists, and the first test relies on paul joining
        // under this id.
        plugin = TestServer.load("{reviveProtectionSeconds: 1}", "[\"" + paul + "\"]");
        world = world("default");
    }

    @Test
    void aPlayerDownedBeforeTheRestartDiesStaleOnJoin() {
        PlayerRef paul = join("paul", world, 0, 64, 0);

        await("stale death", () -> "stale (reconnect)".equals(deathReason(paul)));
    }

    @Test
    void aPlayerWhoRejoinsWhileDownedDiesStale() throws Exception {
        down(join("quinn", world, 10, 64, 0));
        Universe.get().removePlayer(Universe.get().getPlayers().stream()
                .filter(player -> player.getUsername().equals("quinn")).findFirst().orElseThrow());
        // Sleeps 1.2 s between leaving and rejoining, longer than the 1 s reviveProtectionSeconds
        // set in load.
        Thread.sleep(1200);

        PlayerRef quinn = join("quinn", world, 10, 64, 0);

        await("stale death", () -> "stale (reconnect)".equals(deathReason(quinn)));
    }

    @Test
    void aDownedComponentWithoutALogEntryDiesStale() {
        PlayerRef rita = join("rita", world, 20, 64, 0);
        Ref<EntityStore> ref = rita.getReference();

        // Adds the component straight on the world thread with 60 000 ms left, skipping the normal
        // down path, so no log entry exists for rita.
        world.run(() -> ref.getStore().addComponent(ref, DownedComponent.getComponentType(), new DownedComponent(60_000)));

        await("stale death", () -> "stale (reconnect)".equals(deathReason(rita)));
    }

    @Test
    void aFrozenPlayerWhoIsNotDownedMovesAgainOnTheWorldsThread() throws Exception {
        World own = world("busy");
        PlayerRef sam = join("sam", own, 30, 64, 0);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the busy world's thread on the latch, so nothing queued for that world can run
        // until release.countDown().
        own.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        get(sam, MovementManager.getComponentType()).getSettings().baseSpeed = 0f;
        // After 1.5 s with the thread still blocked, the speed must still be 0. The restore has to
        // wait for the world's thread and must not be done from another thread.
        Thread.sleep(1500);
        assertEquals(0f, get(sam, MovementManager.getComponentType()).getSettings().baseSpeed);
        release.countDown();

        // 5.5 is the normal base speed that the other tests also expect after a player is back on
        // their feet.
        await("movement back", () -> get(sam, MovementManager.getComponentType()).getSettings().baseSpeed == 5.5f);
    }

    @Test
    void expiredProtectionIsDropped() {
        PlayerRef tom = join("tom", world, 40, 64, 0);
        PlayerRef uma = join("uma", world, 42, 64, 0);
        down(tom);
        // Uma breaking tom's gravestone revives him and starts protection keyed by his UUID
        // string. With 1 s configured, the await below expects the entry to vanish without further
        // calls.
        world.breakBlock(uma, 40, 64, 0);
        assertTrue(plugin.reviveProtectedUntil.containsKey(tom.getUuid().toString()));

        await("protection dropped", () -> !plugin.reviveProtectedUntil.containsKey(tom.getUuid().toString()));
    }
}
