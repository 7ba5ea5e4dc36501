/*
 * Runs the downed timer at 6 s and checks three things: the countdown text, the death with reason
 * "timeout", and the give-up button ending in a death with reason "by surrender".
 */
package de.fenmenex.revive;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static de.fenmenex.revive.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The countdown and giving up, with a 6 s timer. */
class CountdownTest {
    static World world;

    @BeforeAll
    static void load() throws Exception {
        TestServer.load("{downedDurationSeconds: 6}", null);
        world = world("default");
    }

    @Test
    void theTimerRunsDownToTheFinalDeath() {
        PlayerRef nora = join("nora", world, 1.5, 64, 1.5);
        down(nora);
        PageManager pages = get(nora, Player.getComponentType()).getPageManager();

        // The poll runs far more often than once a second, so a LinkedHashSet keeps each distinct
        // timer text once, in the order first seen. With 6 s the first text is already rounded
        // down to 0m 05s and the last is 0m 00s.
        Set<String> shown = new LinkedHashSet<>();
        await("timeout", () -> {
            shown.add(pages.getValue("#TimerText.Text"));
            return deathReason(nora) != null;
        });

        assertEquals("timeout", deathReason(nora));
        assertEquals(List.of("0m 05s left", "0m 04s left", "0m 03s left", "0m 02s left", "0m 01s left", "0m 00s left"),
                new ArrayList<>(shown));
        // Exactly one "Sleepy" particle is expected for nora at x 1.5 by the time she dies.
        assertEquals(1, particles(nora, "Sleepy", 1.5));
    }

    @Test
    void giveUpEndsInTheFinalDeath() {
        PlayerRef oscar = join("oscar", world, 10, 64, 10);
        down(oscar);

        get(oscar, Player.getComponentType()).getPageManager().click("#GiveUpButton");

        await("surrender", () -> deathReason(oscar) != null);
        assertEquals("by surrender", deathReason(oscar));
    }
}
