/*
 * Test helpers that stand in for the server. load() wipes the plugin's data folder, writes the
 * chosen JSON files and loads the plugin. The other helpers then create worlds and players, read
 * or change health, deal damage and inspect sent packets. down() and await() poll the shared
 * plugin instance until a condition holds, so load() must run before any helper that calls
 * FenmenexRevive.getInstance().
 */
package de.fenmenex.revive;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/** Plays the server's part in the tests; each test class loads the plugin once, in its own JVM. */
final class TestServer {
    /**
     * Relative, so it resolves against the JVM's working directory.
     */
    static final Path DIR = Path.of("plugins/FenmenexRevive");

    private TestServer() { }

    /** Writes config.json and downed-state.json (null: no file), then loads the plugin as the server does. */
    static FenmenexRevive load(String config, String downedState) throws Exception {
        // Clears anything left by an earlier run, so each load starts from only the files passed
        // in.
        if (Files.exists(DIR)) {
            try (Stream<Path> files = Files.walk(DIR)) {
                // In reverse order a child path sorts before its parent, so each folder is already
                // empty when its own delete runs.
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        // Recreated after the wipe so the writes below have a folder to go into.
        Files.createDirectories(DIR);
        // A null argument writes no file, which lets a test load the plugin with the file absent.
        if (config != null) Files.writeString(DIR.resolve("config.json"), config);
        if (downedState != null) Files.writeString(DIR.resolve("downed-state.json"), downedState);
        // The plugin instance is fetched only after loading, because getInstance() returns
        // whatever the load set up.
        PluginManager.get().loadFromClassPath();
        return FenmenexRevive.getInstance();
    }

    static String read(String file) throws IOException {
        return Files.readString(DIR.resolve(file));
    }

    static World world(String name) {
        World world = Universe.get().getWorld(name);
        return world != null ? world : Universe.get().addWorld(name);
    }

    static PlayerRef join(String name, World world, double x, double y, double z) {
        // A name-based UUID is the same for the same name on every run, so a prepared
        // downed-state.json can refer to a player before that player joins.
        UUID uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        return Universe.get().addPlayer(name, uuid, world, new Vector3d(x, y, z));
    }

    static <T extends Component<EntityStore>> T get(PlayerRef player, ComponentType<EntityStore, T> type) {
        Ref<EntityStore> ref = player.getReference();
        return ref.getStore().getComponent(ref, type);
    }

    static float health(PlayerRef player) {
        return get(player, EntityStatMap.getComponentType()).get(DefaultEntityStatTypes.getHealth()).get();
    }

    static void setHealth(PlayerRef player, float health) {
        get(player, EntityStatMap.getComponentType()).setStatValue(DefaultEntityStatTypes.getHealth(), health);
    }

    static void hit(PlayerRef player, float amount) {
        // The source type "test" is what deathReason() later reads back, so a death caused here
        // gives the reason "test".
        world(player).damage(player.getReference(),
                new Damage(new Damage.EnvironmentSource("test"), DamageCause.getAssetMap().getAsset("Generic"), amount));
    }

    static World world(PlayerRef player) {
        return player.getReference().getStore().getExternalData().getWorld();
    }

    /** A lethal hit; returns once the gravestone stands and the downed page is open. */
    static void down(PlayerRef player) {
        // 1000 damage kills any player whose health is below 1000.
        hit(player, 1000f);
        String uuid = player.getUuid().toString();
        // Both the marker entry, keyed by the UUID string, and the custom page must be present
        // before the call returns.
        await("downed with gravestone and page", () -> FenmenexRevive.getInstance().markerByUuid.containsKey(uuid)
                && get(player, Player.getComponentType()).getPageManager().getCustomPage() != null);
    }

    /** The reason of the player's death, or null while alive. */
    static String deathReason(PlayerRef player) {
        DeathComponent death = get(player, DeathComponent.getComponentType());
        // The cast throws ClassCastException if the death came from a source that is not an
        // EnvironmentSource.
        return death == null ? null : ((Damage.EnvironmentSource) death.getDeathInfo().getSource()).getType();
    }

    /** Particles of that id at that x that the receiver got. */
    static long particles(PlayerRef receiver, String particleId, double x) {
        // Counts every matching packet sent so far, so the total only grows within a test. The x
        // must match exactly as a double.
        return receiver.getPacketHandler().getSent().stream().filter(packet -> packet instanceof SpawnParticleSystem p
                && p.particleSystemId().equals(particleId) && p.position().x() == x).count();
    }

    static int blockIndex(String blockId) {
        return BlockType.getAssetMap().getIndex(blockId);
    }

    static void await(String what, BooleanSupplier condition) {
        // A wall-clock deadline of 10 seconds from the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // fail() throws, so the loop ends here on timeout.
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try {
                // Polls every 20 ms.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked because await declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }
}
