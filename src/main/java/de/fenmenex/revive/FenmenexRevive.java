/*
 * Turns a lethal hit on a player into a timed downed state, which then ends by revive, surrender
 * or final death. ReviveDamageHook cancels the killing hit and calls putDowned. That freezes the
 * player, places a gravestone at the death cell, moves them onto a bedrock platform high above and
 * opens a countdown page. Breaking or using the gravestone goes through handleMarkerTrigger to
 * performRevive, or to killDowned when its owner does it, and DownedTickSystem calls killDowned on
 * timeout. Concurrent sets and maps on the plugin carry this state between world threads and the
 * scheduler, and a one-second loop kills players still marked downed from an earlier session.
 */
package de.fenmenex.revive;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.dependency.SystemGroupDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.Position;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.protocol.packets.world.PlaySoundEvent3D;
import com.hypixel.hytale.protocol.packets.world.SpawnParticleSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Holds all plugin state; the nested systems and the page reach it through the plugin reference
 * passed to their constructors, and other code through getInstance.
 */
public class FenmenexRevive extends JavaPlugin {

    /** Verzögerung, nach der die Revive-HP ein zweites Mal gesetzt werden. */
    private static final long HP_REAPPLY_DELAY_MILLIS = 2500L;

    /**
     * Set in the constructor, so getInstance returns null only before the plugin object exists.
     */
    private static FenmenexRevive instance;
    /**
     * Null until setup runs loadConfig; the getters below read it without a null check, while
     * isWorldDisabled checks for null.
     */
    private ReviveConfig config;

    /**
     * Shape of config.json as Gson reads and writes it: each field name is a JSON key, so renaming
     * a field changes the file format and drops the admin's value for it. The boxed fields can
     * come back as null from the file, which loadConfig and the getters turn back into defaults.
     */
    private static class ReviveConfig {
        /**
         * Converted to milliseconds in putDowned; values of zero or below are reset to 60 by
         * loadConfig.
         */
        int downedDurationSeconds = 60;
        /** Kommentar-Felder — Gson schreibt sie als zusätzliche JSON-Keys, Code liest sie nie. */
        String _comment_downedDurationSeconds = "Seconds the player has to be revived before dying for real.";
        /**
         * Read through isReviveByBreak; when false, ReviveBreakBlockSystem cancels every break of
         * a gravestone.
         */
        Boolean reviveByBreak = Boolean.TRUE;
        String _comment_reviveByBreak =
                "Breaking the gravestone revives (self-break = give up). false = break trigger off, gravestone can't be broken.";
        /**
         * Read through isReviveByInteract; when false, using a gravestone is still cancelled but
         * triggers nothing.
         */
        Boolean reviveByInteract = Boolean.TRUE;
        String _comment_reviveByInteract =
                "Interacting with the gravestone (use key) revives (self-interact = give up)."
                        + " Works in worlds that forbid block breaking, e.g. dungeon instances.";
        /**
         * Clamped to 1..100 by loadConfig, so 0 becomes 1 and 150 becomes 100.
         */
        Integer revivedHealthPercent = 25;
        String _comment_revivedHealthPercent = "Percent of max HP a revived player wakes up with (1-100).";
        /**
         * Negative values are raised to 0 by loadConfig; 0 gives a protection deadline equal to
         * the revive time, which the damage hook treats as already expired.
         */
        Integer reviveProtectionSeconds = 3;
        String _comment_reviveProtectionSeconds =
                "Seconds of full damage immunity right after being revived (0 = off).";
        /**
         * Values below -1 become -1 and values above 100 become 100; any value of 0 or more
         * replaces the world's own item-loss percentage in applyDeathLoss.
         */
        Integer deathItemsLossPercent = -1;
        String _comment_deathItemsLossPercent =
                "Percent of stacked items lost on final death (0-100). -1 = use the world's own"
                        + " GameplayConfig death settings (default Hytale behaviour).";
        /**
         * Clamped like deathItemsLossPercent; 0 or more replaces the world's durability-loss
         * percentage in applyDeathLoss.
         */
        Integer deathDurabilityLossPercent = -1;
        String _comment_deathDurabilityLossPercent =
                "Percent of durability lost on final death (0-100). -1 = use the world's own"
                        + " GameplayConfig death settings (default Hytale behaviour).";
        /**
         * Welten in denen FenmenexRevive komplett AUS ist: Stirbt man dort, läuft der normale Tod ab
         * (kein Grabstein, kein Downed-Zustand).
         *
         * <p>Einträge sind Weltnamen ODER Präfixe — ein Eintrag matcht jede Welt, deren Name damit
         * anfängt, also deckt {@code "bedwars-"} alle Arenen in einem Eintrag ab.
         */
        List<String> disabledWorlds = new ArrayList<>(
                Arrays.asList("worldname1", "worldname2"));
        String _comment_disabledWorlds =
                "World names where FenmenexRevive is switched off entirely: players die normally there (no"
                        + " gravestone, no downed state). Intended for minigames that run their own death"
                        + " handling, e.g. BedWars arenas. An entry also matches any world whose name STARTS WITH"
                        + " it, so \"bedwars-\" disables Revive in every BedWars arena at once. Replace the two"
                        + " placeholder names below with your world names (or remove them).";
        String _comment_respawn =
                "Death respawns at Hytale's world spawn — set with: /world config setspawn <x> <y> <z>";
    }

    /** Event-Daten der Downed-Page: nur die Give-Up-Aktion. */
    public static class GiveUpEventData {
        /**
         * Decodes the page event payload: the JSON key Action is copied into action, which
         * handleDataEvent compares with giveUp; it is the same key the page's build method binds
         * on the button.
         */
        public static final BuilderCodec<GiveUpEventData> CODEC = BuilderCodec
                .builder(GiveUpEventData.class, GiveUpEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING),
                        (d, v) -> d.action = v, d -> d.action)
                .add()
                .build();

        /**
         * Empty by default, so a payload without Action never matches giveUp.
         */
        public String action = "";
    }

    /**
     * Shared by the config and downed-state reads and writes; pretty printing keeps config.json
     * readable for hand editing.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Set once in setup; while it stays null, putDowned returns before changing anything and the
     * clean-up loop skips its component check.
     */
    private ComponentType<EntityStore, DownedComponent> downedComponentType;

    /** UUIDs, deren nächster Schaden im DamageHook ungehindert durchgeht (finaler Kill). */
    final Set<String> bypassUuids = ConcurrentHashMap.newKeySet();

    /** UUIDs, deren Engine-Death-Loss im EngineDeathLossSuppressor auf NONE gesetzt wird.
     *  Dort verbraucht (remove), sonst nach 5 s entfernt. */
    final Set<String> engineLossSuppressed = ConcurrentHashMap.newKeySet();

    /** Verhindert, dass derselbe Spieler mehrfach hintereinander als stale gekillt wird. */
    final Set<String> staleCleanupSeen = ConcurrentHashMap.newKeySet();

    /** Persistent gespeicherte Downed-UUIDs (überlebt Disconnect und Neustart). */
    final Set<String> downedLog = ConcurrentHashMap.newKeySet();
    /**
     * Relative path, so it resolves against the server's working directory, like CONFIG_FILE.
     */
    private static final String DOWNED_STATE_FILE = "plugins/FenmenexRevive/downed-state.json";

    /** Aktuell downed Spieler in dieser Sitzung — komplementär zum persistenten {@link #downedLog}, ungespeichert. */
    final Set<String> liveDowned = ConcurrentHashMap.newKeySet();

    /**
     * Grabstein-Block. Zwei Maps für Lookup in beide Richtungen:
     *   markerPosToUuid: "world:x,y,z" → UUID
     *   markerByUuid:    UUID → Position
     */
    final ConcurrentHashMap<String, String> markerPosToUuid = new ConcurrentHashMap<>();
    /**
     * Kept in step with markerPosToUuid: both are filled together in placeReviveMarker and cleared
     * together in removeReviveMarker and handleMarkerTrigger.
     */
    final ConcurrentHashMap<String, MarkerLoc> markerByUuid = new ConcurrentHashMap<>();

    /** UUID → Zeitstempel (System.currentTimeMillis), bis zu dem der Spieler nach einem
     *  Revive schadensimmun ist. Im DamageHook geprüft, abgelaufene Einträge werden sekündlich entfernt. */
    final ConcurrentHashMap<String, Long> reviveProtectedUntil = new ConcurrentHashMap<>();

    /** UUID → echte Todesposition, zu der beim Revive aus dem Limbo zurückteleportiert wird. */
    final ConcurrentHashMap<String, Vector3d> deathPosByUuid = new ConcurrentHashMap<>();

    /** UUID → Position des 3x3-Bodens der Limbo-Plattform. Wird bei Revive und beim echten Tod entfernt. */
    final ConcurrentHashMap<String, MarkerLoc> limboFloorByUuid = new ConcurrentHashMap<>();

    /** Y-Koordinate, auf der der Spieler im Limbo steht. */
    private static final int LIMBO_Y = 318;

    /** Block-ID für den 3x3-Boden unter der Limbo-Position. */
    private static final String LIMBO_FLOOR_BLOCK = "Rock_Bedrock";

    /** Block-ID des platzierten Grabsteins. */
    static final String MARKER_BLOCK_ID = "FenmenexRevive_Gravestone";

    /** Welt + Blockposition. */
    static final class MarkerLoc {
        /**
         * Fields are final, so one instance can be shared across threads; the class has no equals,
         * so map comparisons such as realDeathCellByUuid.remove(uuid, cell) match by identity.
         */
        final String worldName;
        final int x;
        final int y;
        final int z;

        MarkerLoc(@Nonnull String worldName, int x, int y, int z) {
            this.worldName = worldName;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Builds the key that both marker lookups use; the block event systems rebuild it with
     * String.format under Locale.ROOT so the digits match this concatenation, e.g. world w at (-3,
     * 64, 10) gives w:-3,64,10.
     */
    static String posKey(@Nonnull String worldName, int x, int y, int z) {
        return worldName + ":" + x + "," + y + "," + z;
    }

    /** UUID -> echte Todeszelle (Welt + Block), beim finalen Tod für 10 s gesetzt. */
    final ConcurrentHashMap<String, MarkerLoc> realDeathCellByUuid = new ConcurrentHashMap<>();
    /** Plugin-Identifier von FenmenexDeadChest; per Reflection abgefragt (keine Compile-Abhängigkeit). */
    private static final PluginIdentifier DEADCHEST_ID = new PluginIdentifier("Fenmenex", "FenmenexDeadChest");

    /** Offene HUDs: UUID → GiveUpPage-Instanz (für doRebuild beim Countdown). */
    private final ConcurrentHashMap<String, GiveUpPage> openPages = new ConcurrentHashMap<>();

    private static final String CONFIG_FILE = "plugins/FenmenexRevive/config.json";

    /** SoundEvent-Index für den Revive-Sound, einmal im start() aufgelöst. {@code -1} = kein Sound. */
    private int reviveSoundIndex = -1;

    /** The one-second clean-up loop started in start(), cancelled in shutdown(). */
    private ScheduledFuture<?> cleanupTask;

    /**
     * Records the instance for getInstance before any lifecycle method runs.
     */
    public FenmenexRevive(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static FenmenexRevive getInstance() { return instance; }

    public ComponentType<EntityStore, DownedComponent> getDownedComponentType() {
        return downedComponentType;
    }

    /**
     * Registers the component before the systems, because the systems read downedComponentType;
     * each registration sits in its own try, so one failure does not stop the rest.
     */
    @Override
    protected void setup() {
        loadConfig();

        try {
            downedComponentType = getEntityStoreRegistry().registerComponent(
                    DownedComponent.class,
                    "FenmenexRevive_DownedComponent",
                    DownedComponent.CODEC);
        } catch (Exception e) {

        }

        // The damage hook is what starts the downed state; without it players die normally and the
        // block systems never find a registered gravestone.
        try { getEntityStoreRegistry().registerSystem(new ReviveDamageHook(this)); }
        catch (Exception e) { }
        // The break and use systems only act on cells registered as gravestones; every other block
        // passes through unchanged.
        try { getEntityStoreRegistry().registerSystem(new ReviveBreakBlockSystem(this)); }
        catch (Exception e) { }
        try { getEntityStoreRegistry().registerSystem(new ReviveUseBlockSystem(this)); }
        catch (Exception e) { }
        // Counts the downed timer down and ends the state by timeout.
        try { getEntityStoreRegistry().registerSystem(new DownedTickSystem(this)); }
        catch (Exception e) { }
        // Setzt den Engine-Death-Loss für plugin-eigene Kills auf NONE, bevor DropPlayerDeathItems läuft.
        try {
            getEntityStoreRegistry().registerSystem(new EngineDeathLossSuppressor(this));
        } catch (Exception e) {
            try {
                getLogger().at(Level.SEVERE).withCause(e)
                        .log("FenmenexRevive: EngineDeathLossSuppressor could not be registered - death item loss will be applied twice (plugin + engine).");
            } catch (Exception suppressed) { /* never fail startup over logging */ }
        }

    }

    /**
     * Runs after setup, so config and the component type are already in place for the clean-up
     * loop started here.
     */
    @Override
    protected void start() {
        // Revive-Sound einmal auflösen; bei Fehler -1, dann kein Sound.
        try {
            reviveSoundIndex = SoundEvent.getAssetMap().getIndex(
                    "SFX_PlayerInteractions_Pickup_Generic");
        } catch (Exception e) {
            reviveSoundIndex = -1;
        }
        // Loads UUIDs downed before a restart into downedLog only, not liveDowned, so the clean-up
        // loop below treats them as stale and kills them once they are online.
        loadDownedState();

        // Sekündlicher Aufräum-Lauf: stale Downed-Spieler killen, hängengebliebene
        // Immobilisierung lösen, abgelaufenen Revive-Schutz entfernen.
        cleanupTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> {
            // The whole pass sits in one try: a failure skips the rest of that second's pass,
            // while the fixed-rate schedule keeps running, since an exception escaping the task
            // would suppress all later runs.
            try {
                // Snapshot aller aktuell Online-Spieler — UUID + PlayerRef in einer Iteration.
                Set<String> onlineUuids = new HashSet<>();
                // UUIDs are handled as strings throughout the plugin, so the snapshot is keyed by
                // the UUID's toString.
                Map<String, PlayerRef> onlineRefs = new HashMap<>();
                for (PlayerRef pr : Universe.get().getPlayers()) {
                    if (pr.getUuid() == null) continue;
                    String uuid = pr.getUuid().toString();
                    onlineUuids.add(uuid);
                    onlineRefs.put(uuid, pr);
                }
                // Drops players who went offline from the session set, so on reconnect they fall
                // into the stale branch below; a player downed, disconnected and back is killed
                // rather than resuming the countdown.
                liveDowned.retainAll(onlineUuids);
                // Spieler, die laut downedLog oder DownedComponent downed sind, aber nicht in
                // dieser Sitzung (liveDowned), sind stale (z. B. nach Reconnect) und sterben endgültig.
                for (Map.Entry<String, PlayerRef> entry : onlineRefs.entrySet()) {
                    String uuid = entry.getKey();
                    PlayerRef pr = entry.getValue();
                    if (liveDowned.contains(uuid)) continue;
                    final boolean logged = downedLog.contains(uuid);
                    final boolean hasComponent;
                    // The store lookup only runs when the log has no entry, so a logged player
                    // counts as stale without touching the store.
                    if (!logged && downedComponentType != null) {
                        boolean found = false;
                        try {
                            Ref<EntityStore> r = pr.getReference();
                            if (r != null && r.isValid()) {
                                found = r.getStore().getComponent(r, downedComponentType) != null;
                            }
                        } catch (Exception e) { }
                        hasComponent = found;
                    } else {
                        hasComponent = false;
                    }
                    if (!logged && !hasComponent) continue;
                    // add returns false while the UUID is still in the set, so one player is
                    // queued for a kill at most once per 10 seconds although this loop runs every
                    // second.
                    if (!staleCleanupSeen.add(uuid)) continue;
                    Ref<EntityStore> ref = pr.getReference();
                    // A player whose entity is not ready yet is released from the seen set, so the
                    // next pass can try again.
                    if (ref == null || !ref.isValid()) {
                        staleCleanupSeen.remove(uuid);
                        continue;
                    }
                    Store<EntityStore> store = ref.getStore();
                    World ownerWorld = store.getExternalData().getWorld();
                    if (ownerWorld == null) {
                        staleCleanupSeen.remove(uuid);
                        continue;
                    }
                    // The kill touches the entity store, so it is queued on the owning world's
                    // thread instead of running on this scheduler thread.
                    ownerWorld.execute(() -> {
                        try {
                            this.killDowned(ref, store, "stale (reconnect)");
                        } catch (Exception e) { }
                    });
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(
                            () -> staleCleanupSeen.remove(uuid),
                            10, TimeUnit.SECONDS);
                }

                // Nicht-downed Spieler mit baseSpeed 0 wieder beweglich machen.
                for (PlayerRef pr : Universe.get().getPlayers()) {
                    Ref<EntityStore> ref = pr.getReference();
                    if (ref == null || !ref.isValid()) continue;
                    Store<EntityStore> store = ref.getStore();
                    String uuid = pr.getUuid() == null ? null : pr.getUuid().toString();
                    World world = store.getExternalData().getWorld();
                    if (uuid == null || world == null) continue;
                    // Like the kill above, the check and the unfreeze run on the owning world's
                    // thread. This scheduler thread only queues them.
                    world.execute(() -> {
                        // Players listed in downedLog are frozen on purpose, so only frozen
                        // players outside a downed state are released here.
                        if (downedLog.contains(uuid)) return;
                        try {
                            MovementManager mm = store.getComponent(ref, MovementManager.getComponentType());
                            if (mm != null) {
                                MovementSettings ms = mm.getSettings();
                                if (ms != null && ms.baseSpeed == 0.0f) {
                                    removeImmobilization(ref, store);
                                }
                            }

                        } catch (Exception e) { }
                    });
                }

                // Drops expired protection entries so the map does not keep every revived player;
                // the damage hook also removes an entry the first time it sees it expired.
                long now = System.currentTimeMillis();
                reviveProtectedUntil.entrySet().removeIf(e ->
                        e.getValue() == null || e.getValue() < now);
            } catch (Exception e) { }
        }, 1, 1, TimeUnit.SECONDS);

    }

    @Override
    protected void shutdown() {
        // cancel(false) lets a pass already running finish but prevents further passes.
        if (cleanupTask != null) cleanupTask.cancel(false);
    }

    /**
     * Seconds as clamped by loadConfig; the value is not re-checked here.
     */
    int getDownedDurationSeconds() { return config.downedDurationSeconds; }

    /** Revive per Abbauen des Grabsteins (null = true). */
    boolean isReviveByBreak() { return config.reviveByBreak == null || config.reviveByBreak; }

    /** Revive per Interaktion mit dem Grabstein (null = true). */
    boolean isReviveByInteract() { return config.reviveByInteract == null || config.reviveByInteract; }

    /** Prozent des Max-Health, mit dem ein revived Spieler aufwacht. Default 25. */
    int getRevivedHealthPercent() {
        // Null falls back to 25; loadConfig has already clamped a loaded value to 1..100.
        return config.revivedHealthPercent == null ? 25 : config.revivedHealthPercent;
    }

    /** Schutzfenster nach Revive in Millisekunden (Config in Sekunden). 0 = deaktiviert. */
    long getReviveProtectionMillis() {
        // Example: 3 seconds gives 3000 ms; multiplying by 1000L keeps the product in long
        // arithmetic.
        int s = config.reviveProtectionSeconds == null ? 3 : config.reviveProtectionSeconds;
        return s * 1000L;
    }

    /** Plugin-eigener Items-Loss beim finalen Tod in %. {@code -1} = Welt-Config verwenden. */
    int getDeathItemsLossPercent() {
        return config.deathItemsLossPercent == null ? -1 : config.deathItemsLossPercent;
    }

    /** Plugin-eigener Durability-Loss beim finalen Tod in %. {@code -1} = Welt-Config verwenden. */
    int getDeathDurabilityLossPercent() {
        return config.deathDurabilityLossPercent == null ? -1 : config.deathDurabilityLossPercent;
    }

    /** SoundEvent-Index für den Revive-Sound, oder {@code -1}. */
    int getReviveSoundIndex() { return reviveSoundIndex; }

    /**
     * On first start the defaults are written out at once, so the admin gets a complete file to
     * edit.
     */
    private void loadConfig() {
        File f = new File(CONFIG_FILE);
        if (!f.exists()) {
            config = new ReviveConfig();
            saveConfig();
            return;
        }
        try (FileReader reader = new FileReader(f)) {
            // Gson returns null for an empty file, which falls back to a default config here.
            ReviveConfig cfg = gson.fromJson(reader, ReviveConfig.class);
            config = cfg != null ? cfg : new ReviveConfig();

            // Values the file gives as null or out of range are repaired here, e.g.
            // revivedHealthPercent 0 becomes 1 and deathItemsLossPercent -7 becomes -1; saveConfig
            // then writes the repaired values back.
            if (config.downedDurationSeconds <= 0) config.downedDurationSeconds = 60;
            if (config.reviveByBreak == null) config.reviveByBreak = true;
            if (config.reviveByInteract == null) config.reviveByInteract = true;
            if (config.revivedHealthPercent == null) config.revivedHealthPercent = 25;
            if (config.revivedHealthPercent < 1) config.revivedHealthPercent = 1;
            if (config.revivedHealthPercent > 100) config.revivedHealthPercent = 100;
            if (config.reviveProtectionSeconds == null) config.reviveProtectionSeconds = 3;
            if (config.reviveProtectionSeconds < 0) config.reviveProtectionSeconds = 0;
            if (config.deathItemsLossPercent == null || config.deathItemsLossPercent < -1) config.deathItemsLossPercent = -1;
            if (config.deathItemsLossPercent > 100) config.deathItemsLossPercent = 100;
            if (config.deathDurabilityLossPercent == null || config.deathDurabilityLossPercent < -1) config.deathDurabilityLossPercent = -1;
            if (config.deathDurabilityLossPercent > 100) config.deathDurabilityLossPercent = 100;
            if (config.disabledWorlds == null) {
                config.disabledWorlds = new ArrayList<>(
                        Arrays.asList("worldname1", "worldname2"));
            }
        } catch (Exception e) {
            // On any read or parse error, defaults are used for this run. The file is left as it
            // is, so the admin's settings are not lost and can be mended.
            config = new ReviveConfig();
            try {
                getLogger().at(Level.SEVERE).withCause(e)
                        .log("FenmenexRevive: " + CONFIG_FILE + " could not be read - using the defaults, the file is left unchanged.");
            } catch (Exception suppressed) { /* never fail startup over logging */ }
            return;
        }
        // Config-Datei neu schreiben: unbekannte Felder fallen weg, fehlende bekommen Defaults.
        saveConfig();
    }

    /** {@code true} wenn FenmenexRevive in dieser Welt abgeschaltet ist (exakter Name oder Präfix). */
    boolean isWorldDisabled(@Nullable String worldName) {
        // Without a loaded config or a world name, revive stays active.
        if (worldName == null || config == null || config.disabledWorlds == null) return false;
        for (String entry : config.disabledWorlds) {
            // Blank entries are skipped, because an empty prefix would match every world name.
            if (entry == null || entry.isEmpty()) continue;
            // Exakter Name ODER Praefix: "bedwars-" deckt jede Arena ab, die so anfaengt.
            if (worldName.equals(entry) || worldName.startsWith(entry)) return true;
        }
        return false;
    }

    private void saveConfig() {
        try {
            File f = new File(CONFIG_FILE);
            // Creates the plugin folder on first save; failures are swallowed, so an unwritable
            // directory only costs persistence.
            f.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(f)) {
                gson.toJson(config, writer);
            }
        } catch (Exception ignored) {}
    }

    /** Lädt die persistierten Downed-UUIDs. {@link #DOWNED_STATE_FILE} ist ein JSON-Array von UUID-Strings. */
    private void loadDownedState() {
        File f = new File(DOWNED_STATE_FILE);
        if (!f.exists()) return;
        try (FileReader reader = new FileReader(f)) {
            @SuppressWarnings("unchecked")
            List<String> list = gson.fromJson(reader, List.class);
            if (list != null) downedLog.addAll(list);
        } catch (Exception ignored) {}
    }

    /**
     * synchronized so that markDowned and unmarkDowned calls from different threads write the file
     * one after another; each write snapshots downedLog into a new list first.
     */
    private synchronized void saveDownedState() {
        try {
            File f = new File(DOWNED_STATE_FILE);
            f.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(f)) {
                gson.toJson(new ArrayList<>(downedLog), writer);
            }
        } catch (Exception ignored) {}
    }

    /** Markiert den Spieler als downed (persistent + live) und speichert. */
    void markDowned(@Nonnull String uuid) {
        // Both sets are updated before saving, so the file written includes this change.
        downedLog.add(uuid);
        liveDowned.add(uuid);
        saveDownedState();
    }

    /** Entfernt die Downed-Markierung (persistent + live) und speichert. */
    void unmarkDowned(@Nonnull String uuid) {
        downedLog.remove(uuid);
        liveDowned.remove(uuid);
        saveDownedState();
    }

    /** Öffnet die Downed-Page, falls für den Spieler noch keine offen ist. */
    void openGiveUpHud(@Nonnull PlayerRef player, @Nonnull Player pl,
                       @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        try {
            String uuid = player.getUuid().toString();
            // One page per UUID: a second call while the entry exists does nothing, and only
            // closeGiveUpHud clears the entry.
            if (openPages.containsKey(uuid)) return;
            GiveUpPage page = new GiveUpPage(player, this);
            openPages.put(uuid, page);
            pl.getPageManager().openCustomPage(ref, store, page);
        } catch (Exception ignored) {}
    }

    /** Vergisst die Page des Spielers. */
    void closeGiveUpHud(@Nonnull PlayerRef player) {
        // Only forgets the page; killDowned and performRevive close it on the client by setting
        // Page.None.
        openPages.remove(player.getUuid().toString());
    }

    /** Prüft ob die Page des Spielers in den letzten 3 s neu aufgebaut wurde. */
    boolean isHudActive(@Nonnull String uuid) {
        GiveUpPage p = openPages.get(uuid);
        if (p == null) return false;
        // Example: a rebuild 2.5 s ago counts as active, one 3 s or more ago does not;
        // DownedTickSystem rebuilds about once a second while the timer runs.
        return System.currentTimeMillis() - p.lastRebuildMs < 3000;
    }

    /** Platziert den Grabstein an der Position des Spielers; wird von
     *  {@link #removeReviveMarker} beim Revive oder echten Tod wieder entfernt. */
    void placeReviveMarker(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String uuid) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) return;
        Vector3d pos = t.getPosition();
        // Math.floor rather than an int cast, so negative coordinates land in the right cell: x =
        // -0.3 gives block -1, where a cast would give 0.
        final int bx = (int) Math.floor(pos.x);
        final int by = (int) Math.floor(pos.y);
        final int bz = (int) Math.floor(pos.z);
        final String worldName = world.getName();
        // The block is set 50 ms later on the world thread, and the maps are filled only after
        // setBlock returns, so the gravestone cannot be triggered before it exists.
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            world.execute(() -> {
                try {
                    BlockAccess.setBlock(world, bx, by, bz, MARKER_BLOCK_ID, 0);
                    markerPosToUuid.put(posKey(worldName, bx, by, bz), uuid);
                    markerByUuid.put(uuid, new MarkerLoc(worldName, bx, by, bz));
                } catch (Exception ignored) {}
            });
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** Entfernt den Grabstein des Spielers aus den Maps und aus der Welt. */
    void removeReviveMarker(@Nonnull String uuid) {
        // The map entries are removed first and unconditionally, so a later trigger at that cell
        // is ignored even if the block change below fails.
        MarkerLoc loc = markerByUuid.remove(uuid);
        if (loc == null) return;
        markerPosToUuid.remove(posKey(loc.worldName, loc.x, loc.y, loc.z));
        try {
            World world = Universe.get().getWorld(loc.worldName);
            if (world == null) return;

            world.execute(() -> {
                try {
                    // Nur leeren, wenn dort noch der Grabstein steht — fremde Blöcke bleiben.
                    String blockId = null;
                    try {
                        blockId = BlockAccess.getBlockType(world, loc.x, loc.y, loc.z).getId();
                    } catch (Exception ignored) {}
                    if (!MARKER_BLOCK_ID.equals(blockId)) return;
                    try {
                        BlockAccess.setBlock(world, loc.x, loc.y, loc.z, "Empty", 0);
                    } catch (Exception ignored) {}
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Merkt die Todesposition in {@link #deathPosByUuid}, baut über ihr auf {@link #LIMBO_Y}
     *  einen 3x3-Boden aus {@link #LIMBO_FLOOR_BLOCK}, teleportiert den Spieler dorthin und
     *  öffnet nach 500 ms die Downed-Page. */
    void teleportToLimbo(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String uuid) {
        try {
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            if (t == null) return;
            // A copy is kept, so later changes to the transform's position do not alter the stored
            // death point.
            Vector3d death = new Vector3d(t.getPosition().x, t.getPosition().y, t.getPosition().z);
            deathPosByUuid.put(uuid, death);
            World world = store.getExternalData().getWorld();
            if (world == null) return;
            final String worldName = world.getName();
            // Example: a death at (12.7, 64, -3.2) gives floor cells x 11..13, z -5..-3 at y
            // LIMBO_Y - 1, and the player lands at (12.5, LIMBO_Y, -3.5).
            final int floorX = (int) Math.floor(death.x);
            final int floorZ = (int) Math.floor(death.z);
            // Boden + Teleport im World-Thread.
            world.execute(() -> placeLimboFloorAndTeleport(world, store, ref, uuid, worldName, floorX, floorZ, 0));
            // The page opens 500 ms after scheduling, however many floor retries run; the
            // components are read again on the world thread, as the entity may have changed by
            // then.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                world.execute(() -> {
                    try {
                        Player pl = store.getComponent(ref, Player.getComponentType());
                        PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
                        if (pl != null && pr != null) openGiveUpHud(pr, pl, ref, store);
                    } catch (Exception ignored) {}
                });
            }, 500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    /**
     * Setzt den Limbo-Boden und teleportiert erst danach, damit der Spieler nie ohne Plattform
     * im Limbo steht.
     *
     * <p>Ist der Mittelblock danach noch nicht gesetzt, wird bis zu 4× im Abstand von 100 ms
     * erneut versucht.
     */
    private void placeLimboFloorAndTeleport(@Nonnull World world, @Nonnull Store<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref, @Nonnull String uuid,
                                             @Nonnull String worldName, int fx, int fz, int attempt) {
        try {
            // 3x3-Boden auf LIMBO_Y-1, der Spieler steht auf LIMBO_Y. Only empty cells are set, so
            // blocks already there, such as another downed player's floor, stay as they are.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    try {
                        if (BlockAccess.getBlock(world, fx + dx, LIMBO_Y - 1, fz + dz) != 0) continue;
                        BlockAccess.setBlock(world, fx + dx, LIMBO_Y - 1, fz + dz, LIMBO_FLOOR_BLOCK, 0);
                    } catch (Exception ignored) {}
                }
            }
            // Prüfen, ob der Mittelblock gesetzt ist.
            int check = -1;
            try {
                // -1 stays when the read throws, so a failed read counts as an unset centre and is
                // retried too.
                check = BlockAccess.getBlock(world, fx, LIMBO_Y - 1, fz);
            } catch (Exception ignored) {}
            // Attempts 0 to 3 reschedule, so there are at most five tries about 100 ms apart; on
            // the fifth the code falls through and teleports even if the centre is still empty.
            if (check <= 0 && attempt < 4) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(
                        () -> world.execute(() -> placeLimboFloorAndTeleport(world, store, ref, uuid, worldName, fx, fz, attempt + 1)),
                        100, TimeUnit.MILLISECONDS);
                return;
            }
            // Recorded only here, just before the teleport, so removeLimboFloor knows which cells
            // to clear; the stored y is the floor level LIMBO_Y - 1.
            limboFloorByUuid.put(uuid, new MarkerLoc(worldName, fx, LIMBO_Y - 1, fz));
            Teleport tp = Teleport.createForPlayer(world, new Vector3d(fx + 0.5, LIMBO_Y, fz + 0.5),
                    new Rotation3f(0f, 0f, 0f));
            // The Teleport component carries the target position; fx + 0.5 and fz + 0.5 put the
            // player in the middle of the centre block.
            store.addComponent(ref, Teleport.getComponentType(), tp);
        } catch (Exception ignored) {}
    }

    /** Entfernt den Limbo-Boden der UUID. Idempotent. */
    void removeLimboFloor(@Nonnull String uuid) {
        // Removing the entry first makes repeat calls return here, and keeps this floor out of the
        // overlap test below.
        MarkerLoc loc = limboFloorByUuid.remove(uuid);
        if (loc == null) return;
        try {
            World world = Universe.get().getWorld(loc.worldName);
            if (world == null) return;
            world.execute(() -> {
                try {
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            final int cx = loc.x + dx;
                            final int cz = loc.z + dz;
                            try {
                                // Only cells that still hold the floor block and that no other
                                // downed player's floor covers are cleared.
                                if (!LIMBO_FLOOR_BLOCK.equals(BlockAccess.getBlockType(world, cx, loc.y, cz).getId())
                                        || limboFloorByUuid.values().stream().anyMatch(o -> o.worldName.equals(loc.worldName)
                                                && Math.abs(o.x - cx) <= 1 && Math.abs(o.z - cz) <= 1)) continue;
                                // Example: floors centred at x 10 and x 12 in the same world share
                                // column 11; when the first is removed, column 11 lies within 1 of
                                // the second centre and stays, while columns 9 and 10 are cleared.
                                BlockAccess.setBlock(world, loc.x + dx, loc.y, loc.z + dz, "Empty", 0);
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }

    /** Bei Revive: Spieler zur gemerkten Todesposition zurückteleportieren und den Limbo-Boden abbauen. */
    void restoreFromLimbo(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String uuid) {
        // Removing the stored position means a second call only clears the floor.
        Vector3d death = deathPosByUuid.remove(uuid);
        if (death == null) {
            removeLimboFloor(uuid);
            return;
        }
        try {
            World world = store.getExternalData().getWorld();
            // The floor is removed on every path, whether or not the teleport back could be
            // queued.
            if (world == null) { removeLimboFloor(uuid); return; }
            world.execute(() -> {
                try {
                    Teleport tp = Teleport.createForPlayer(world, death,
                            new Rotation3f(0f, 0f, 0f));
                    store.addComponent(ref, Teleport.getComponentType(), tp);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
        removeLimboFloor(uuid);
    }

    /** Baut die Downed-Page neu auf (Timer-Update). */
    void refreshGiveUpHud(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Does nothing when no page was opened for this player, e.g. in the first 500 ms after
        // teleportToLimbo.
        try {
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (pr == null || pr.getUuid() == null) return;
            GiveUpPage p = openPages.get(pr.getUuid().toString());
            if (p == null) return;
            p.doRebuild();
        } catch (Exception ignored) {}
    }

    void putDowned(@Nonnull Ref<EntityStore> ref,
                   @Nonnull Store<EntityStore> store,
                   @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        try {
            // Without a registered component type the player cannot be marked downed, so nothing
            // changes.
            if (downedComponentType == null) return;
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            Player pl = store.getComponent(ref, Player.getComponentType());
            String uuid = (playerRef != null && playerRef.getUuid() != null)
                    ? playerRef.getUuid().toString() : null;
            // Bereits downed → nichts tun.
            if (uuid != null && liveDowned.contains(uuid)) return;
            if (store.getComponent(ref, downedComponentType) != null) return;
            EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
            if (stats != null) {
                // Health is pinned at 1 because the lethal hit was cancelled; the downed player
                // stays alive at minimum health while the hook cancels further damage.
                stats.setStatValue(DefaultEntityStatTypes.getHealth(), 1f);
            }

            // Example: the default 60 seconds gives 60000 ms on the component, which
            // DownedTickSystem counts down.
            int durationMs = config.downedDurationSeconds * 1000;
            // Erst über den CommandBuffer, bei Fehler direkt am Store.
            try {
                commandBuffer.addComponent(ref, downedComponentType, new DownedComponent(durationMs));
            } catch (Throwable t1) {
                try {
                    store.addComponent(ref, downedComponentType, new DownedComponent(durationMs));
                } catch (Throwable t2) {
                }
            }
            if (pl != null && playerRef != null) {
                try {
                    playerRef.sendMessage(Message.raw(
                            "[Revive] You are downed. A teammate can revive you by breaking your gravestone."));
                } catch (Exception ignored) {}
            }
            // The clean-up loop skips players in downedLog, so it does not undo this freeze while
            // the player is downed.
            applyImmobilization(ref, store);
            try {
                TransformComponent tDead = store.getComponent(ref, TransformComponent.getComponentType());
                // The particles go out at the death spot before teleportToLimbo moves the player
                // away.
                if (tDead != null) spawnParticleAt("Effect_Death",
                        tDead.getPosition().x, tDead.getPosition().y + 0.5, tDead.getPosition().z);
            } catch (Exception ignored) {}
            // The gravestone, limbo and persisted entry need a UUID; without one the player keeps
            // the component and frozen movement but gets no gravestone.
            if (playerRef != null && playerRef.getUuid() != null) {
                // markDowned also writes the downed-state file, so a restart from here on leads to
                // a stale kill on reconnect.
                markDowned(uuid);
                try { placeReviveMarker(ref, store, uuid); }
                catch (Exception ignored) {}
                try { teleportToLimbo(ref, store, uuid); }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /** Setzt BaseSpeed, Beschleunigung und Sprungkraft auf 0 und schickt die Settings an den Client. */
    void applyImmobilization(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        try {
            MovementManager mm = store.getComponent(ref, MovementManager.getComponentType());
            PhysicsValues pv = store.getComponent(ref, PhysicsValues.getComponentType());
            Player pl = store.getComponent(ref, Player.getComponentType());
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (mm == null || pv == null || pl == null || pr == null) return;
            // Defaults are rebuilt from the BuiltinDefault asset for the current game mode and
            // physics, then only the four movement values are zeroed; update sends the result to
            // the client.
            MovementConfig base = MovementConfig.getAssetMap().getAsset("BuiltinDefault");
            if (base == null) return;
            mm.setDefaultSettings(base, pv, pl.getGameMode());
            MovementSettings settings = mm.getDefaultSettings();
            settings.baseSpeed = 0f;
            settings.acceleration = 0f;
            settings.jumpForce = 0f;
            settings.swimJumpForce = 0f;
            // Applies the altered defaults to the player's active settings; baseSpeed 0 there is
            // what the clean-up loop looks for.
            mm.applyDefaultSettings();
            try { mm.update(pr.getPacketHandler()); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /** Stellt die normalen Movement-Settings wieder her. */
    void removeImmobilization(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        try {
            MovementManager mm = store.getComponent(ref, MovementManager.getComponentType());
            PhysicsValues pv = store.getComponent(ref, PhysicsValues.getComponentType());
            Player pl = store.getComponent(ref, Player.getComponentType());
            PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
            if (mm == null || pv == null || pl == null || pr == null) return;
            MovementConfig base = MovementConfig.getAssetMap().getAsset("BuiltinDefault");
            if (base == null) return;
            // Same rebuild as applyImmobilization without the zeroing, so any other customised
            // movement values are reset to the asset defaults as well.
            mm.setDefaultSettings(base, pv, pl.getGameMode());
            mm.applyDefaultSettings();
            try { mm.update(pr.getPacketHandler()); } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /** Schickt ein Partikelsystem an der Position an alle Online-Spieler. */
    void spawnParticleAt(@Nonnull String particleId, double x, double y, double z) {
        try {
            Position pos = new Position(x, y, z);
            // Sent to every online player, regardless of world or distance.
            SpawnParticleSystem pkt = new SpawnParticleSystem(
                    particleId, pos, null, 1.0f, null, 0.0f);
            for (PlayerRef pr : Universe.get().getPlayers()) {
                try { pr.getPacketHandler().writeNoCache(pkt); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /** Wendet beim finalen Tod den Item- und Durability-Verlust auf Rüstung, Hotbar, Utility
     *  und Storage an. Basis ist die DeathConfig der Welt:
     *
     *  <pre>
     *   ALL   → 100% Items und Durability
     *   NONE  → kein Verlust
     *   sonst → Prozentwerte aus der DeathConfig
     *  </pre>
     *
     *  Ein Plugin-Wert {@code >= 0} ersetzt den jeweiligen Welt-Wert.
     *  Stacks verlieren Menge, Einzelitems mit Haltbarkeit verlieren Durability.
     */
    private void applyDeathLoss(@Nonnull Player player, @Nonnull World world) {
        try {
            double itemsLossPercentage = 0.0;
            double durabilityLossPercentage = 0.0;

            // Without a world DeathConfig both percentages stay 0, so only plugin values can cause
            // a loss.
            DeathConfig cfg = world.getDeathConfig();
            if (cfg != null) {
                DeathConfig.ItemsLossMode mode = cfg.getItemsLossMode();
                // ALL counts as a full loss of both amount and durability.
                if (mode == DeathConfig.ItemsLossMode.ALL) {
                    itemsLossPercentage = 100.0;
                    durabilityLossPercentage = 100.0;
                } else if (mode != DeathConfig.ItemsLossMode.NONE) {
                    itemsLossPercentage = cfg.getItemsAmountLossPercentage();
                    durabilityLossPercentage = cfg.getItemsDurabilityLossPercentage();
                }
            }

            // Plugin-eigener Override ersetzt den Welt-Wert. -1 = nicht gesetzt.
            int pluginItems = getDeathItemsLossPercent();
            int pluginDur   = getDeathDurabilityLossPercent();
            // Example: with the world at 50% items, plugin -1 gives 50 and plugin 20 gives 20;
            // plugin 0 turns item loss off even when the world sets ALL.
            double effItems = pluginItems >= 0 ? pluginItems : itemsLossPercentage;
            double effDur   = pluginDur   >= 0 ? pluginDur   : durabilityLossPercentage;
            // Returns before touching the inventory when both effective values are zero or less.
            if (effItems <= 0.0 && effDur <= 0.0) return;

            Inventory inventory = player.getInventory();
            if (inventory == null) return;
            CombinedItemContainer combined = inventory.getCombinedArmorHotbarUtilityStorage();
            if (combined == null) return;

            short capacity = combined.getCapacity();
            for (short i = 0; i < capacity; i++) {
                ItemStack itemStack = combined.getItemStack(i);
                if (itemStack == null || itemStack.isEmpty()) continue;

                int quantity = itemStack.getQuantity();
                // Only stacks of two or more lose quantity; a single item is never removed, it can
                // only lose durability.
                if (quantity > 1) {
                    // Example: 7 items at 50% remove Math.round(3.5) = 4 and leave 3; 1% of 7
                    // rounds to 0 and removes nothing.
                    int quantityToRemove = (int) Math.round(quantity * effItems / 100.0);
                    // A full loss clears the slot instead of removing a count.
                    if (quantityToRemove >= quantity) {
                        try { combined.removeItemStackFromSlot(i); } catch (Exception ignored) {}
                    } else if (quantityToRemove > 0) {
                        try { combined.removeItemStackFromSlot(i, quantityToRemove); } catch (Exception ignored) {}
                    }
                } else if (effDur > 0.0 && itemStack.getMaxDurability() > 0.0) {
                    double durability = itemStack.getDurability();
                    // The value computed is the new durability: 80 at a 25% loss gives 60, and a
                    // 100% loss gives 0.
                    double durabilityToRemove = durability * (1.0 - effDur / 100.0);
                    if (durabilityToRemove < 0.0) durabilityToRemove = 0.0;
                    try { combined.setItemStackForSlot(i, itemStack.withDurability(durabilityToRemove)); }
                    catch (Exception ignored) {}
                }
            }
        } catch (Exception ignored) {}
    }

    /** Echte Todeszelle ({x,y,z}) des Spielers, falls sie in dieser Welt liegt, sonst null. */
    public int[] getRealDeathCell(String uuid, String worldName) {
        // A null uuid or a death cell in another world yields null; a new array is built on each
        // call, so callers cannot change the stored cell.
        MarkerLoc l = uuid != null ? realDeathCellByUuid.get(uuid) : null;
        return (l != null && l.worldName.equals(worldName))
                ? new int[]{ l.x, l.y, l.z } : null;
    }

    /** True wenn FenmenexDeadChest geladen/enabled ist und den Tod in dieser Welt übernimmt
     *  (per Reflection auf {@code handlesDeathIn(World)}). Jeder Fehler → false. */
    private boolean deadChestHandlesDeath(@Nullable World world) {
        if (world == null) return false;
        try {
            // Looked up on each call, so the result follows that plugin being enabled or disabled
            // while the server runs.
            PluginBase pl = PluginManager.get().getPlugin(DEADCHEST_ID);
            if (pl == null || !pl.isEnabled()) return false;
            // Invoked by reflection, so this plugin needs nothing of the other at compile time; a
            // missing method, a non-true result or any throwable counts as not handled.
            Object handles = pl.getClass().getMethod("handlesDeathIn", World.class).invoke(pl, world);
            return Boolean.TRUE.equals(handles);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Wie {@link #killDowned(Ref, Store, CommandBuffer, String)} ohne CommandBuffer. */
    void killDowned(@Nonnull Ref<EntityStore> ref,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull String reason) {
        // Passing null makes the component removal go straight to the store.
        killDowned(ref, store, null, reason);
    }

    /**
     * UUIDs with a final death in progress; entries expire after 10 seconds, so a later downing
     * can be killed again.
     */
    private final Set<String> killing = ConcurrentHashMap.newKeySet();

    /** Lässt einen downed Spieler endgültig sterben. Ohne CommandBuffer wird die
     *  DownedComponent direkt am Store entfernt. */
    void killDowned(@Nonnull Ref<EntityStore> ref,
                    @Nonnull Store<EntityStore> store,
                    @Nullable CommandBuffer<EntityStore> commandBuffer,
                    @Nonnull String reason) {
        try {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            String uuid = (playerRef != null && playerRef.getUuid() != null) ? playerRef.getUuid().toString() : null;
            if (uuid != null) {
                // Doppelten Kill (z. B. Timeout + Give Up gleichzeitig) verhindern.
                if (!killing.add(uuid)) return;
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> killing.remove(uuid), 10, TimeUnit.SECONDS);
                // Der finale Schaden soll im DamageHook durchgehen.
                bypassUuids.add(uuid);
                // The bypass lasts 3 seconds and is also consumed by the first damage the hook
                // sees, so only the next hit inside that window passes untouched.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> bypassUuids.remove(uuid), 3, TimeUnit.SECONDS);
                closeGiveUpHud(playerRef);
                // The death cell comes from the gravestone if one was placed, otherwise from the
                // stored death position, never from the limbo spot the player stands on.
                MarkerLoc loc = markerByUuid.get(uuid);
                if (loc == null) {
                    Vector3d death = deathPosByUuid.get(uuid);
                    World deathWorld = store.getExternalData().getWorld();
                    if (death != null && deathWorld != null) {
                        loc = new MarkerLoc(deathWorld.getName(), (int) Math.floor(death.x),
                                (int) Math.floor(death.y), (int) Math.floor(death.z));
                    }
                }
                if (loc != null) {
                    final MarkerLoc cell = loc;
                    // Kept for 10 seconds for getRealDeathCell; remove(uuid, cell) deletes only
                    // this exact instance, so a cell stored by a later death in that window
                    // survives.
                    realDeathCellByUuid.put(uuid, cell);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> realDeathCellByUuid.remove(uuid, cell),
                            10, TimeUnit.SECONDS);
                }
                // Clearing the gravestone, log, floor and death position here means any later
                // revive or trigger for this UUID finds nothing.
                removeReviveMarker(uuid);
                unmarkDowned(uuid);
                removeLimboFloor(uuid);
                deathPosByUuid.remove(uuid);
            }
            try {
                Player pl = store.getComponent(ref, Player.getComponentType());
                // Page.None closes the CantClose page, which the player cannot close themselves.
                if (pl != null) pl.getPageManager().setPage(ref, store, Page.None);
            } catch (Exception e) { }
            // Eigenen Death-Loss nur anwenden, wenn FenmenexDeadChest den Tod in dieser Welt nicht übernimmt.
            try {
                Player pl = store.getComponent(ref, Player.getComponentType());
                World w = store.getExternalData().getWorld();
                // The loss is applied before the DeathComponent is added, while the inventory is
                // still in place.
                if (pl != null && w != null && !deadChestHandlesDeath(w)) {
                    applyDeathLoss(pl, w);
                }
            } catch (Exception e) { }
            // Movement is restored before the death, so the respawned player is not left frozen.
            removeImmobilization(ref, store);
            if (commandBuffer != null) {
                try { commandBuffer.tryRemoveComponent(ref, downedComponentType); }
                catch (Exception t1) { }
            } else {
                try { store.tryRemoveComponent(ref, downedComponentType); }
                catch (Exception t1) { }
            }

            // Health 0 matches the death record added below.
            EntityStatMap healthStats = store.getComponent(ref, EntityStatMap.getComponentType());
            if (healthStats != null) {
                healthStats.setStatValue(DefaultEntityStatTypes.getHealth(), 0f);
            }

            // Generic is preferred; otherwise the lowest-indexed non-null cause in the asset map
            // is used, and with none the player is left at 0 health without a DeathComponent.
            DamageCause cause = DamageCause.getAssetMap().getAsset("Generic");
            if (cause == null) {
                for (int i = 0; i < DamageCause.getAssetMap().getNextIndex(); i++) {
                    DamageCause c = DamageCause.getAssetMap().getAsset(i);
                    if (c != null) { cause = c; break; }
                }
            }
            if (cause != null) {
                // Engine-Death-Loss für diesen Tod unterdrücken (der Plugin-Loss wurde oben angewendet).
                if (uuid != null) {
                    // Flagged before the DeathComponent is added, so EngineDeathLossSuppressor can
                    // consume the flag for this death; the 5-second expiry clears it if no death
                    // follows.
                    engineLossSuppressed.add(uuid);
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(
                            () -> engineLossSuppressed.remove(uuid), 5, TimeUnit.SECONDS);
                }
                // The reason string, e.g. timeout or by surrender, becomes the environment source
                // of the damage, and 9999 is the amount on the death record.
                DeathComponent.tryAddComponent(store, ref,
                        new Damage(new Damage.EnvironmentSource(reason), cause, 9999f));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Revive eines downed Spielers durch einen anderen Spieler.
     *
     *  @param downedPlayerRef PlayerRef des downed Spielers
     *  @param position Position, an der der Revive-Sound abgespielt wird
     */
    void performRevive(@Nonnull Ref<EntityStore> reviverRef,
                                  @Nonnull Player reviver,
                                  @Nonnull PlayerRef reviverPlayer,
                                  @Nonnull Ref<EntityStore> downedRef,
                                  @Nonnull Player downedPlayer,
                                  @Nonnull PlayerRef downedPlayerRef,
                                  @Nonnull Store<EntityStore> store,
                                  @Nullable CommandBuffer<EntityStore> commandBuffer,
                                  int healthPercent,
                                  @Nonnull Vector3d position) {
        // Removal goes through the command buffer when the caller runs inside a system, otherwise
        // straight to the store.
        if (commandBuffer != null) {
            try { commandBuffer.tryRemoveComponent(downedRef, getDownedComponentType()); } catch (Exception ignored) {}
        } else {
            try { store.tryRemoveComponent(downedRef, getDownedComponentType()); } catch (Exception ignored) {}
        }
        closeGiveUpHud(downedPlayerRef);
        try {
            downedPlayer.getPageManager().setPage(downedRef, store, Page.None);
        } catch (Exception ignored) {}
        removeImmobilization(downedRef, store);
        // The gravestone, log entry, limbo and protection window all need the UUID; without it
        // only the component, page and movement are reset.
        if (downedPlayerRef.getUuid() != null) {
            String uuid = downedPlayerRef.getUuid().toString();
            removeReviveMarker(uuid);
            unmarkDowned(uuid);
            // Spieler aus Limbo zurück in die echte Todesposition, dann Boden abbauen.
            restoreFromLimbo(downedRef, store, uuid);
            // Schutzfenster nach dem Revive.
            reviveProtectedUntil.put(uuid,
                    System.currentTimeMillis() + getReviveProtectionMillis());
        }
        // Health auf healthPercent % des Max-Health setzen (mindestens 1).
        try {
            EntityStatMap stats = store.getComponent(downedRef, EntityStatMap.getComponentType());
            if (stats != null) {
                int healthIdx = DefaultEntityStatTypes.getHealth();
                var hv = stats.get(healthIdx);
                if (hv != null) {
                    // Example: max 100 at 25% gives 25; max 3 at 25% gives 0.75, which is raised
                    // to 1.
                    float restorePoint = hv.getMax() * (healthPercent / 100f);
                    if (restorePoint < 1f) restorePoint = 1f;
                    stats.setStatValue(healthIdx, restorePoint);
                }
            }
        } catch (Exception ignored) {}

        // Dieselbe Health nach kurzer Verzögerung im World-Thread erneut setzen.
        final World world = store.getExternalData().getWorld();
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                // The second pass is skipped when the world is missing or the player's entity is
                // no longer valid, e.g. after a disconnect.
                if (world == null || downedRef == null || !downedRef.isValid()) return;
                world.execute(() -> {
                    try {
                        // Reads through downedRef.getStore() at run time instead of the captured
                        // store.
                        var s = downedRef.getStore().getComponent(downedRef, EntityStatMap.getComponentType());
                        if (s == null) return;
                        int hIdx = DefaultEntityStatTypes.getHealth();
                        var hv = s.get(hIdx);
                        if (hv == null) return;
                        float pt = hv.getMax() * (healthPercent / 100f);
                        if (pt < 1f) pt = 1f;
                        s.setStatValue(hIdx, pt);
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }, HP_REAPPLY_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        // Chat-Bestätigungen mit Usernames.
        try {
            // A failing name lookup falls back to ?, so both messages are still sent.
            String reviverName = "?";
            try { reviverName = reviverPlayer.getUsername(); } catch (Exception ignored) {}
            String downedName = "?";
            try { downedName = downedPlayerRef.getUsername(); } catch (Exception ignored) {}
            downedPlayerRef.sendMessage(Message.raw(
                    "[Revive] " + reviverName + " revived you with " + healthPercent + "% HP."));
            reviverPlayer.sendMessage(Message.raw(
                    "[Revive] You revived " + downedName + " with " + healthPercent + "% HP."));
        } catch (Exception ignored) {}
        // Revive-Sound (3D) an Reviver und Revived.
        int soundIndex = getReviveSoundIndex();
        // A -1 from the failed asset lookup in start means no sound is played.
        if (soundIndex >= 0) {
            try {
                // One block above the given position, which handleMarkerTrigger takes from the
                // downed player's transform or the gravestone cell.
                Position pos = new Position(position.x, position.y + 1.0, position.z);
                PlaySoundEvent3D packet = new PlaySoundEvent3D(
                        soundIndex,
                        SoundCategory.SFX,
                        pos,
                        32f,
                        1f);
                // Sent only to the two players involved, not to bystanders.
                try { reviverPlayer.getPacketHandler().writeNoCache(packet); }
                catch (Exception ignored) {}
                try { downedPlayerRef.getPacketHandler().writeNoCache(packet); }
                catch (Exception ignored) {}
            } catch (Exception ignored) {}
        }
    }

    // ==== ECS Systems ====

    /**
     * Fängt ECS-Schaden ab, bevor er Health tatsächlich abzieht.
     *
     * <p>Wäre der Treffer tödlich und ist noch kein DeathComponent angehängt, wird der
     * Schaden gecancelt und der Spieler stattdessen downed.
     */
    public static class ReviveDamageHook extends DamageSystems.ApplyDamage {
        /** Läuft nach Gather- und Filter-Gruppe, aber vor ApplyDamage. */
        private static final Set<Dependency<EntityStore>> DEPS = Set.of(
                new SystemDependency<>(Order.BEFORE, DamageSystems.ApplyDamage.class),
                new SystemGroupDependency<>(Order.AFTER, DamageModule.get().getGatherDamageGroup()),
                new SystemGroupDependency<>(Order.AFTER, DamageModule.get().getFilterDamageGroup())
        );

        private final FenmenexRevive plugin;

        public ReviveDamageHook(FenmenexRevive plugin) {
            this.plugin = plugin;
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return DEPS;
        }

        @Override
        public void handle(
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull Damage damage) {
            try {
                // In deaktivierten Welten bleibt der Tod ganz vanilla.
                {
                    World dWorld = store.getExternalData().getWorld();
                    // Returns before any other check, so in disabled worlds even downed attackers
                    // and protected players deal and take normal damage.
                    if (dWorld != null && plugin.isWorldDisabled(dWorld.getName())) return;
                }

                // Downed Spieler können keinen Schaden austeilen.
                Damage.Source src = damage.getSource();
                // Applies to any target, player or not: damage whose source entity carries
                // DownedComponent is dropped.
                if (src instanceof Damage.EntitySource) {
                    Ref<EntityStore> srcRef = ((Damage.EntitySource) src).getRef();
                    if (srcRef != null && srcRef.isValid()) {
                        DownedComponent srcDowned = store.getComponent(srcRef, DownedComponent.getComponentType());
                        if (srcDowned != null) {
                            damage.setCancelled(true);
                            damage.setAmount(0f);
                            return;
                        }
                    }
                }
                // From here on, non-players are left to the normal damage flow.
                Player player = archChunk.getComponent(index, Player.getComponentType());
                PlayerRef playerRef = archChunk.getComponent(index, PlayerRef.getComponentType());
                if (player == null || playerRef == null) return;

                // Creative players take damage as usual and are never downed.
                if (player.getGameMode() == GameMode.Creative) return;

                // Finaler Kill aus killDowned: einmal durchlassen.
                String downUuid = playerRef.getUuid() != null ? playerRef.getUuid().toString() : null;
                // The bypass is consumed on first use, so it lets exactly one damage through.
                if (downUuid != null && plugin.bypassUuids.contains(downUuid)) {
                    plugin.bypassUuids.remove(downUuid);
                    return;
                }
                // Schutzfenster nach Revive.
                if (downUuid != null) {
                    Long until = plugin.reviveProtectedUntil.get(downUuid);
                    if (until != null) {
                        // Example: revived at t with 3000 ms protection, a hit at t + 2000 is
                        // cancelled, while one at t + 3500 removes the entry and goes on to the
                        // checks below.
                        if (System.currentTimeMillis() < until) {
                            damage.setCancelled(true);
                            damage.setAmount(0f);
                            return;
                        }
                        plugin.reviveProtectedUntil.remove(downUuid);
                    }
                }

                // Bereits downed → jeden Schaden canceln.
                DownedComponent downedComp = archChunk.getComponent(index, DownedComponent.getComponentType());
                // Checked both by component and by liveDowned, so a player already marked but
                // whose component is not attached yet still counts as downed.
                if (downedComp != null) {
                    damage.setCancelled(true);
                    damage.setAmount(0f);
                    return;
                }
                if (downUuid != null && plugin.liveDowned.contains(downUuid)) {
                    damage.setCancelled(true);
                    damage.setAmount(0f);
                    return;
                }

                // Tod läuft bereits.
                if (archChunk.getArchetype().contains(DeathComponent.getComponentType())) {
                    return;
                }

                EntityStatMap statMap = archChunk.getComponent(index, EntityStatMap.getComponentType());
                if (statMap == null) return;

                int healthIdx = DefaultEntityStatTypes.getHealth();
                EntityStatValue health = statMap.get(healthIdx);
                if (health == null) return;

                // Nur tödliche Treffer (gerundeter Schaden) führen zum Downed-Zustand.
                float rawDmg = damage.getAmount();
                float dmgCheck = Math.max(rawDmg, Math.round(rawDmg));
                // Rounding applies only to this lethality test, not to the damage itself. With a
                // minimum of 0 and 10 health, a 9.6 hit rounds to 10 and downs the player, while a
                // 9.4 hit rounds to 9 and passes through, leaving about 0.6 health. A hit that
                // rounds down but still kills, such as 0.45 at 0.4 health, downs the player too.
                if (health.get() - dmgCheck > health.getMin()) return;

                // Cancelled before putDowned, so the hit never reaches ApplyDamage even if
                // putDowned fails.
                damage.setCancelled(true);
                damage.setAmount(0f);
                Ref<EntityStore> downedRef = archChunk.getReferenceTo(index);
                plugin.putDowned(downedRef, store, commandBuffer);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Interaktion mit einem Grabstein: wird immer gecancelt; bei aktivem reviveByInteract
     * löst sie Revive bzw. (beim eigenen Grabstein) Aufgeben aus.
     */
    public static class ReviveUseBlockSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {
        private final FenmenexRevive plugin;

        public ReviveUseBlockSystem(FenmenexRevive plugin) {
            super(UseBlockEvent.Pre.class);
            this.plugin = plugin;
        }

        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> archChunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull UseBlockEvent.Pre event) {
            try {
                Vector3i pos = event.getTargetBlock();
                if (pos == null) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                // Same format as posKey under Locale.ROOT, so this key matches the one
                // placeReviveMarker stored.
                String key = String.format(java.util.Locale.ROOT, "%s:%d,%d,%d",
                        world.getName(), pos.x, pos.y, pos.z);
                if (!plugin.markerPosToUuid.containsKey(key)) return;  // kein Gravestone

                // Cancelled for every gravestone, so the block's own use action never runs,
                // whether or not interaction revives.
                event.setCancelled(true);

                if (!plugin.isReviveByInteract()) {
                    return;
                }
                // self-interact is the kill reason used when the owner uses their own gravestone.
                plugin.handleMarkerTrigger(key, archChunk, index, store, commandBuffer, pos, "self-interact");
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    /**
     * Abbauen eines Grabsteins: bei deaktiviertem reviveByBreak gecancelt, sonst Revive bzw.
     * (beim eigenen Grabstein) Aufgeben.
     */
    public static class ReviveBreakBlockSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {
        private final FenmenexRevive plugin;

        public ReviveBreakBlockSystem(FenmenexRevive plugin) {
            super(BreakBlockEvent.class);
            this.plugin = plugin;
        }

        @Override
        public void handle(int index,
                           @Nonnull ArchetypeChunk<EntityStore> archChunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull BreakBlockEvent event) {
            try {
                Vector3i pos = event.getTargetBlock();
                if (pos == null) return;
                World world = store.getExternalData().getWorld();
                if (world == null) return;
                String key = String.format(java.util.Locale.ROOT, "%s:%d,%d,%d",
                        world.getName(), pos.x, pos.y, pos.z);
                if (!plugin.markerPosToUuid.containsKey(key)) return;  // kein Gravestone

                // With break revives off the gravestone cannot be broken at all; with them on, the
                // break is not cancelled and the block is removed.
                if (!plugin.isReviveByBreak()) {
                    event.setCancelled(true);
                    return;
                }

                plugin.handleMarkerTrigger(key, archChunk, index, store, commandBuffer, pos, "self-break");
            } catch (Exception ignored) {}
        }

        @Nullable @Override public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }
    }

    /** Gemeinsamer Ablauf für Abbauen und Interagieren am Grabstein: eigener Grabstein → Aufgeben,
     *  fremder Grabstein eines online downed Spielers → Revive, sonst werden die Marker-Einträge verworfen. */
    void handleMarkerTrigger(@Nonnull String key,
                             @Nonnull ArchetypeChunk<EntityStore> archChunk,
                             int index,
                             @Nonnull Store<EntityStore> store,
                             @Nullable CommandBuffer<EntityStore> commandBuffer,
                             @Nonnull Vector3i pos,
                             @Nonnull String killReason) {
        try {
            // Read again here, since the entry may have gone between the caller's containsKey and
            // this call; null returns quietly.
            String ownerUuid = markerPosToUuid.get(key);
            if (ownerUuid == null) return;
            Player breaker = archChunk.getComponent(index, Player.getComponentType());
            PlayerRef breakerPlayerRef = archChunk.getComponent(index, PlayerRef.getComponentType());
            if (breaker == null || breakerPlayerRef == null || breakerPlayerRef.getUuid() == null) return;
            // Owner and breaker are the same player: touching one's own gravestone means giving
            // up.
            if (ownerUuid.equals(breakerPlayerRef.getUuid().toString())) {
                killDowned(archChunk.getReferenceTo(index), store, commandBuffer, killReason);
                return;
            }
            // Besitzer des Grabsteins unter den Online-Spielern suchen.
            Ref<EntityStore> ownerRef = null;
            PlayerRef ownerPlayerRef = null;
            // Stops at the first UUID match even if its entity is not valid, leaving ownerRef
            // null.
            for (PlayerRef pr : Universe.get().getPlayers()) {
                if (pr.getUuid() == null || !ownerUuid.equals(pr.getUuid().toString())) continue;
                Ref<EntityStore> o = pr.getReference();
                if (o != null && o.isValid()) { ownerRef = o; ownerPlayerRef = pr; }
                break;
            }
            // In both discard branches only the map entries are dropped; the block in the world is
            // not touched here.
            if (ownerRef == null || ownerPlayerRef == null) {
                // Besitzer nicht online → Marker-Einträge verwerfen.
                markerPosToUuid.remove(key);
                markerByUuid.remove(ownerUuid);
                return;
            }
            Store<EntityStore> ownerStore = ownerRef.getStore();
            Player owner = ownerStore.getComponent(ownerRef, Player.getComponentType());
            if (owner == null) return;
            // Besitzer nicht mehr downed → Marker-Einträge verwerfen.
            if (ownerStore.getComponent(ownerRef, getDownedComponentType()) == null) {
                markerPosToUuid.remove(key);
                markerByUuid.remove(ownerUuid);
                return;
            }
            // Passed on to performRevive, which also shows it in both chat messages.
            int healthPercent = getRevivedHealthPercent();
            Ref<EntityStore> breakerRef = archChunk.getReferenceTo(index);
            TransformComponent ownerT = ownerStore.getComponent(ownerRef, TransformComponent.getComponentType());
            // The sound plays at the owner's current position, normally still the limbo platform
            // at this point, or at the gravestone cell when the transform is missing.
            Vector3d soundPos = ownerT != null
                    ? ownerT.getPosition()
                    : new Vector3d(pos.x, pos.y, pos.z);
            performRevive(breakerRef, breaker, breakerPlayerRef,
                    ownerRef, owner, ownerPlayerRef,
                    ownerStore, commandBuffer, healthPercent, soundPos);
        } catch (Exception ignored) {}
    }

    /**
     * Zählt die Downed-Zeit herunter, spawnt alle 5 s Partikel, aktualisiert die Page jede
     * Sekunde und lässt den Spieler nach Ablauf sterben.
     */
    public static class DownedTickSystem extends EntityTickingSystem<EntityStore> {
        private final FenmenexRevive plugin;

        public DownedTickSystem(FenmenexRevive plugin) {
            this.plugin = plugin;
        }

        @Override
        public void tick(float dt, int index,
                @Nonnull ArchetypeChunk<EntityStore> archChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            try {
                DownedComponent comp = archChunk.getComponent(index, DownedComponent.getComponentType());
                if (comp == null) return;
                // Nur Spieler, die in dieser Sitzung downed sind; stale Fälle räumt der Scheduler auf.
                PlayerRef pr = archChunk.getComponent(index, PlayerRef.getComponentType());
                if (pr != null && pr.getUuid() != null
                        && !plugin.liveDowned.contains(pr.getUuid().toString())) return;
                int before = comp.getTimeLeftMillis();
                // dt is in seconds, so a 0.05 s tick subtracts 50 ms.
                int left = before - (int)(dt * 1000f);

                // Alle 5 s Partikel über dem Spieler.
                if ((before / 5000) != (left / 5000)) {
                    try {
                        TransformComponent t = archChunk.getComponent(index, TransformComponent.getComponentType());
                        if (t != null) {
                            Vector3d pos = t.getPosition();
                            plugin.spawnParticleAt("Sleepy", pos.x, pos.y + 1.4, pos.z);
                        }
                    } catch (Exception ignored) {}
                }

                if (left <= 0) {
                    // Timer parken, damit der Kill nur einmal eingeplant wird; Kill danach im World-Thread.
                    comp.setTimeLeftMillis(Integer.MAX_VALUE);
                    Ref<EntityStore> ref = archChunk.getReferenceTo(index);
                    World world = store.getExternalData().getWorld();
                    // The kill runs 50 ms later on the world thread, outside this tick, with no
                    // command buffer, so killDowned removes the component on the store directly.
                    HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                        if (world == null) return;
                        world.execute(() -> {
                            try {
                                plugin.killDowned(ref, store, null, "timeout");
                            } catch (Exception ignored) {}
                        });
                    }, 50, TimeUnit.MILLISECONDS);
                } else {
                    comp.setTimeLeftMillis(left);
                    // Page einmal pro Sekunde neu aufbauen.
                    if ((before / 1000) != (left / 1000)) {
                        plugin.refreshGiveUpHud(archChunk.getReferenceTo(index), store);
                    }
                }
            } catch (Exception ignored) {}
        }

        @Nullable @Override
        public Query<EntityStore> getQuery() {
            // Only players carrying the downed component are ticked.
            return Query.and(Player.getComponentType(), DownedComponent.getComponentType());
        }
    }

    /**
     * Verhindert doppelten Item-Verlust: bei plugin-eigenen Kills (siehe {@link #engineLossSuppressed})
     * wird der Death-Loss der Engine auf NONE / 0% gesetzt, da killDowned ihn bereits angewendet hat.
     */
    public static class EngineDeathLossSuppressor extends DeathSystems.OnDeathSystem {
        private final FenmenexRevive plugin;

        public EngineDeathLossSuppressor(FenmenexRevive plugin) {
            this.plugin = plugin;
        }

        /** Nach PlayerDropItemsConfig (Werte gesetzt), vor DropPlayerDeathItems (Werte angewendet). */
        private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
                new SystemDependency<>(Order.AFTER, DeathSystems.PlayerDropItemsConfig.class),
                new SystemDependency<>(Order.BEFORE, DeathSystems.DropPlayerDeathItems.class)
        );

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(Player.getComponentType(), PlayerRef.getComponentType());
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return DEPENDENCIES;
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                      @Nonnull DeathComponent component,
                                      @Nonnull Store<EntityStore> store,
                                      @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            try {
                PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
                if (pr == null || pr.getUuid() == null) return;
                String uuid = pr.getUuid().toString();
                // remove both tests and consumes the flag, so one plugin kill suppresses the
                // engine loss for a single death only.
                if (!plugin.engineLossSuppressed.remove(uuid)) return;  // kein plugin-eigener Kill
                // All three values are reset because killDowned has already applied its own loss
                // or left it to the other plugin.
                component.setItemsLossMode(DeathConfig.ItemsLossMode.NONE);
                component.setItemsAmountLossPercentage(0.0);
                component.setItemsDurabilityLossPercentage(0.0);
            } catch (Exception ignored) {}
        }
    }

    // ---- GiveUpPage ----

    /**
     * Downed-Page — zeigt Restzeit, Hinweis und den "Give up"-Button. Nicht schließbar.
     */
    public static class GiveUpPage extends InteractiveCustomUIPage<GiveUpEventData> {

        private final FenmenexRevive plugin;
        /**
         * Starts at construction time, so isHudActive counts a new page as active for its first 3
         * seconds.
         */
        volatile long lastRebuildMs = System.currentTimeMillis();

        public GiveUpPage(@Nonnull PlayerRef playerRef, @Nonnull FenmenexRevive plugin) {
            // CantClose keeps the page up until the server sets another page.
            super(playerRef, CustomPageLifetime.CantClose, GiveUpEventData.CODEC);
            this.plugin = plugin;
        }

        @Override
        public void build(@Nonnull Ref<EntityStore> ref,
                          @Nonnull UICommandBuilder cmd,
                          @Nonnull UIEventBuilder events,
                          @Nonnull Store<EntityStore> store) {
            cmd.append("Pages/FenmenexReviveDownedPage.ui");
            // Example: 75000 ms left shows as 1m 15s left; a missing component shows 0m 00s left.
            DownedComponent comp = store.getComponent(ref, plugin.getDownedComponentType());
            int secs = comp != null ? Math.max(0, comp.getTimeLeftMillis() / 1000) : 0;
            int m = secs / 60;
            int s = secs % 60;
            cmd.set("#PageTitle.Text", "You are downed");
            cmd.set("#TimerText.Text", String.format("%dm %02ds left", m, s));
            cmd.set("#HintText.Text", "A teammate can revive you by breaking your gravestone.");
            // Activating #GiveUpButton sends Action = giveUp, which GiveUpEventData.CODEC decodes
            // for handleDataEvent.
            events.addEventBinding(CustomUIEventBindingType.Activating, "#GiveUpButton",
                    EventData.of("Action", "giveUp"), false);
        }

        @Override
        public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                    @Nonnull Store<EntityStore> store,
                                    @Nonnull GiveUpEventData data) {
            if ("giveUp".equals(data.action)) {
                // Kill im World-Thread; killDowned schließt die Page selbst und hebt die Immobilisierung auf.
                World world = store.getExternalData().getWorld();
                // Runs 50 ms later on the world thread, outside the page event handling.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    if (world == null) return;
                    world.execute(() -> {
                        try {
                            plugin.killDowned(ref, store, "by surrender");
                        } catch (Exception ignored) {}
                    });
                }, 50, TimeUnit.MILLISECONDS);
            }
        }

        public void doRebuild() {
            // lastRebuildMs is stamped only after rebuild returns, so a rebuild that throws leaves
            // the old time in place.
            rebuild();
            lastRebuildMs = System.currentTimeMillis();
        }
    }

    }
