package de.fenmenex.revive;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J1: a config file that does not parse is replaced by the defaults. */
class ConfigBrokenTest {

    @Test
    void writesDefaultsOverABrokenFile() throws Exception {
        TestServer.load("{\"downedDurationSeconds\": 30, \"revivedHealthPercent\": ", null);

        assertEquals(LoadTest.DEFAULTS,
                LoadTest.withoutComments(JsonParser.parseString(TestServer.read("config.json")).getAsJsonObject()));
    }
}
