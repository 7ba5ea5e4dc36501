/*
 * Loads a config with out-of-range, null and unknown values, then checks the file written back.
 * The -3 s duration and the null flag fall back to defaults, 150 % health becomes 100, -5
 * protection becomes 0, loss percents below -1 become -1, null worlds get the default list, and
 * unknownKey is dropped.
 */
package de.fenmenex.revive;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** An existing config is read, clamped and written back. */
class ConfigClampTest {

    @Test
    void clampsOutOfRangeAndNullValuesAndWritesThemBack() throws Exception {
        TestServer.load("{downedDurationSeconds: -3, reviveByBreak: null, reviveByInteract: false,"
                + " revivedHealthPercent: 150, reviveProtectionSeconds: -5, deathItemsLossPercent: -7,"
                + " deathDurabilityLossPercent: null, disabledWorlds: null, unknownKey: 1}", null);

        assertEquals(JsonParser.parseString("{downedDurationSeconds: 60, reviveByBreak: true, reviveByInteract: false,"
                        + " revivedHealthPercent: 100, reviveProtectionSeconds: 0, deathItemsLossPercent: -1,"
                        + " deathDurabilityLossPercent: -1, disabledWorlds: ['worldname1', 'worldname2']}"),
                LoadTest.withoutComments(JsonParser.parseString(TestServer.read("config.json")).getAsJsonObject()));
    }
}
