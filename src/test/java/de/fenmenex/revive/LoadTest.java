/*
 * Loads the plugin with no config file and checks what it writes and registers. The written config
 * must hold the default values, plus one "_comment_" key per setting and one for respawn. The test
 * also checks the component type, the exact set of five systems in EntityStore.REGISTRY, the
 * revive sound index and the enabled flag. withoutComments is shared with ConfigClampTest so that
 * only values are compared.
 */
package de.fenmenex.revive;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server loads the plugin with no config file. */
class LoadTest {
    /**
     * Both loss percents default to -1, the same value that ConfigClampTest expects negative
     * inputs to be clamped to.
     */
    static final JsonElement DEFAULTS = JsonParser.parseString("{downedDurationSeconds: 60, reviveByBreak: true,"
            + " reviveByInteract: true, revivedHealthPercent: 25, reviveProtectionSeconds: 3, deathItemsLossPercent: -1,"
            + " deathDurabilityLossPercent: -1, disabledWorlds: ['worldname1', 'worldname2']}");

    @Test
    void writesDefaultConfigAndRegistersItsParts() throws Exception {
        FenmenexRevive plugin = TestServer.load(null, null);

        JsonObject config = JsonParser.parseString(TestServer.read("config.json")).getAsJsonObject();
        assertEquals(DEFAULTS, withoutComments(config));
        // Each comment key is "_comment_" followed by a setting name. "respawn" has a comment but
        // no value key.
        assertEquals(Set.of("downedDurationSeconds", "reviveByBreak", "reviveByInteract", "revivedHealthPercent",
                "reviveProtectionSeconds", "deathItemsLossPercent", "deathDurabilityLossPercent", "disabledWorlds",
                "respawn"), config.keySet().stream().filter(key -> key.startsWith("_comment_"))
                .map(key -> key.substring("_comment_".length())).collect(Collectors.toSet()));

        assertNotNull(DownedComponent.getComponentType());
        // Set equality means no other system is registered.
        assertEquals(Set.of(FenmenexRevive.ReviveDamageHook.class, FenmenexRevive.ReviveBreakBlockSystem.class,
                        FenmenexRevive.ReviveUseBlockSystem.class, FenmenexRevive.DownedTickSystem.class,
                        FenmenexRevive.EngineDeathLossSuppressor.class),
                EntityStore.REGISTRY.getSystems().stream().map(Object::getClass).collect(Collectors.toSet()));
        assertEquals(SoundEvent.getAssetMap().getIndex("SFX_PlayerInteractions_Pickup_Generic"), plugin.getReviveSoundIndex());
        assertTrue(plugin.isEnabled());
    }

    /**
     * Removes the comment keys from a deep copy, leaving the argument unchanged. The keys are read
     * from the original while the copy is changed, so the set being streamed is never modified.
     */
    static JsonObject withoutComments(JsonObject config) {
        JsonObject values = config.deepCopy();
        config.keySet().stream().filter(key -> key.startsWith("_comment_")).forEach(values::remove);
        return values;
    }
}
