package de.fenmenex.revive;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A config file that does not parse is kept as it is, and the defaults apply. */
class ConfigBrokenTest {

    @Test
    void keepsABrokenFileAndUsesTheDefaults() throws Exception {
        String broken = "{\"downedDurationSeconds\": 30, \"revivedHealthPercent\": ";
        FenmenexRevive plugin = TestServer.load(broken, null);

        assertEquals(broken, TestServer.read("config.json"));
        assertEquals(60, plugin.getDownedDurationSeconds());
        assertEquals(25, plugin.getRevivedHealthPercent());
    }
}
