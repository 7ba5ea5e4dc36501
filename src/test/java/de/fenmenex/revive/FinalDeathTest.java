/*
 * Checks the final death and the item loss that comes with it. Giving up must clear the
 * gravestone, the floor, the saved entry, the page, the component and the frozen movement. It must
 * leave 0 HP and a death with cause Generic. The plugin applies the loss itself, while the
 * engine's DeathComponent is set to lose nothing. The loss amount follows each world's
 * DeathConfig, but in a world claimed by the registered dead-chest plugin nothing is lost.
 * Creative deaths the engine handles keep the world's own settings. The last two tests cover a
 * gravestone replaced by another block and the real death cell, which is kept for ten seconds per
 * world.
 */
package de.fenmenex.revive;

import com.google.gson.JsonParser;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static de.fenmenex.revive.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

/** The final death and its item loss, and the real death cell. The plugin's durability loss is 50 %. */
class FinalDeathTest {
    static FenmenexRevive plugin;
    static World world;

    /** A dead-chest plugin that handles deaths in the world "chests". */
    public static class DeadChest extends JavaPlugin {
        public DeadChest(JavaPluginInit init) {
            super(init);
        }

        /**
         * Claims only the world named "chests", where the test expects neither amount nor
         * durability loss.
         */
        public boolean handlesDeathIn(World world) {
            return world.getName().equals("chests");
        }
    }

    @BeforeAll
    static void load() throws Exception {
        plugin = TestServer.load("{deathDurabilityLossPercent: 50}", null);
        world = world("default");
        // The default world uses CONFIGURED mode with 25 % amount and 10 % durability. The
        // plugin's 50 % durability setting takes the place of the 10 %, as the sword at 100 of 200
        // shows.
        world.setDeathConfig(new DeathConfig(DeathConfig.ItemsLossMode.CONFIGURED, 25, 10));
        world("all").setDeathConfig(new DeathConfig(DeathConfig.ItemsLossMode.ALL, 0, 0));
        world("none").setDeathConfig(new DeathConfig(DeathConfig.ItemsLossMode.NONE, 0, 0));
        world("chests").setDeathConfig(new DeathConfig(DeathConfig.ItemsLossMode.ALL, 0, 0));
        PluginIdentifier deadChest = new PluginIdentifier("Fenmenex", "FenmenexDeadChest");
        // Registered once before any test, so it is present when the kill in "chests" happens.
        PluginManager.get().addPlugin(deadChest, new DeadChest(new JavaPluginInit(deadChest)));
    }

    /** Slot 0: ten stones; slot 1: a sword at 200 of 200 durability. */
    static CombinedItemContainer equip(PlayerRef player) {
        CombinedItemContainer items = get(player, Player.getComponentType()).getInventory().getCombinedArmorHotbarUtilityStorage();
        items.setItemStackForSlot((short) 0, new ItemStack("Stone", 10, 0, 0));
        items.setItemStackForSlot((short) 1, new ItemStack("Sword", 1, 200, 200));
        return items;
    }

    static void kill(PlayerRef player) {
        // Calls killDowned on the player's own world thread with reason "test".
        world(player).run(() -> plugin.killDowned(player.getReference(), player.getReference().getStore(), "test"));
    }

    @Test
    void giveUpIsTheFinalDeath() throws Exception {
        PlayerRef alice = join("alice", world, 3.5, 64, 3.5);
        String uuid = alice.getUuid().toString();
        CombinedItemContainer items = equip(alice);
        down(alice);

        get(alice, Player.getComponentType()).getPageManager().click("#GiveUpButton");
        await("death", () -> deathReason(alice) != null);

        // Both the gravestone cell (3, 64, 3) and the floor cell at y 317 must become empty (index
        // 0), which can happen after the death itself, hence the await.
        await("gravestone and limbo floor gone", () -> world.getBlock(3, 64, 3) == 0 && world.getBlock(3, 317, 3) == 0);
        assertFalse(JsonParser.parseString(read("downed-state.json")).getAsJsonArray().contains(JsonParser.parseString('"' + uuid + '"')));
        assertNull(get(alice, Player.getComponentType()).getPageManager().getCustomPage());
        assertNull(get(alice, DownedComponent.getComponentType()));
        assertEquals(5.5f, get(alice, MovementManager.getComponentType()).getSettings().baseSpeed);
        assertEquals(0f, health(alice));
        DeathComponent death = get(alice, DeathComponent.getComponentType());
        assertEquals("Generic", death.getDeathInfo().getCause().getId());
        // 25 % of 10 stones is 2.5, and 7 left means 3 were removed.
        assertEquals(7, items.getItemStack((short) 0).getQuantity());
        // Half of the 200 durability is lost, following the plugin's 50 % and not the world's 10
        // %.
        assertEquals(100.0, items.getItemStack((short) 1).getDurability());
        // The engine's component is told to lose nothing, so no second loss is applied on top of
        // the plugin's.
        assertEquals(List.of(DeathConfig.ItemsLossMode.NONE, 0.0, 0.0), List.of(death.getItemsLossMode(),
                death.getItemsAmountLossPercentage(), death.getItemsDurabilityLossPercentage()));
    }

    @Test
    void lossFollowsTheWorldTheDeadChestAndTheEngineKeepsItsOwnForOtherDeaths() {
        PlayerRef all = join("bob", world("all"), 0, 64, 0);
        PlayerRef none = join("carol", world("none"), 0, 64, 0);
        PlayerRef chests = join("dave", world("chests"), 0, 64, 0);
        PlayerRef creative = join("erin", world, 40, 64, 0);
        get(creative, Player.getComponentType()).setGameMode(GameMode.Creative);
        List<CombinedItemContainer> items = List.of(equip(all), equip(none), equip(chests));

        for (PlayerRef player : List.of(all, none, chests)) kill(player);
        // Erin in creative dies the engine's way, and her DeathComponent keeps the default world's
        // CONFIGURED 25 and 10.
        hit(creative, 1000f);

        // "all" removes the stones and leaves the sword at 100. "none" keeps the stones, but the
        // sword is still at 100 from the 50 % durability loss. "chests" leaves both untouched.
        assertNull(items.get(0).getItemStack((short) 0));
        assertEquals(100.0, items.get(0).getItemStack((short) 1).getDurability());
        assertEquals(10, items.get(1).getItemStack((short) 0).getQuantity());
        assertEquals(100.0, items.get(1).getItemStack((short) 1).getDurability());
        assertEquals(10, items.get(2).getItemStack((short) 0).getQuantity());
        assertEquals(200.0, items.get(2).getItemStack((short) 1).getDurability());
        DeathComponent death = get(creative, DeathComponent.getComponentType());
        assertEquals(List.of(DeathConfig.ItemsLossMode.CONFIGURED, 25.0, 10.0), List.of(death.getItemsLossMode(),
                death.getItemsAmountLossPercentage(), death.getItemsDurabilityLossPercentage()));
    }

    @Test
    void aBlockThatReplacedTheGravestoneStays() {
        PlayerRef frank = join("frank", world, 50, 64, 0);
        down(frank);
        world.run(() -> world.setBlock(50, 64, 0, "Rock_Bedrock", 0));

        kill(frank);

        // Runs an empty task on the world thread so that work queued before it has had its turn
        // before the check.
        world.run(() -> { });
        // The clean-up must leave a cell that no longer holds the gravestone.
        assertEquals(blockIndex("Rock_Bedrock"), world.getBlock(50, 64, 0));
    }

    @Test
    void theRealDeathCellIsKeptForTenSecondsInItsWorld() throws Exception {
        PlayerRef gina = join("gina", world, -0.5, 70, 60.2);
        String uuid = gina.getUuid().toString();
        down(gina);

        kill(gina);

        // (-0.5, 70, 60.2) floors to the cell (-1, 70, 60). The lookup takes the UUID and a world
        // name, so the world "all" gives null.
        assertArrayEquals(new int[]{-1, 70, 60}, plugin.getRealDeathCell(uuid, "default"));
        assertNull(plugin.getRealDeathCell(uuid, "all"));
        // 10.1 s is just past the ten-second keep time, after which the cell must be gone.
        Thread.sleep(10_100);
        assertNull(plugin.getRealDeathCell(uuid, "default"));
    }
}
