import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import org.joml.Vector3d;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays the server's part against the stand-in of stubs/: loads the plugin the way the server does,
 * downs alice with a lethal hit and lets bob revive her by breaking her gravestone. What the players
 * receive is printed by the stand-in.
 */
public final class ReviveExample {

    public static void main(String[] args) throws Exception {
        PluginManager.get().loadFromClassPath();
        World world = Universe.get().addWorld("default");
        PlayerRef alice = Universe.get().addPlayer("alice", UUID.randomUUID(), world, new Vector3d(10.5, 64, -3.2));
        PlayerRef bob = Universe.get().addPlayer("bob", UUID.randomUUID(), world, new Vector3d(12.5, 64, -3.2));
        Player alicePlayer = world.getEntityStore().getStore().getComponent(alice.getReference(), Player.getComponentType());

        System.out.println("--- alice takes a lethal hit");
        world.damage(alice.getReference(), new Damage(new Damage.EnvironmentSource("fall"),
                DamageCause.getAssetMap().getAsset("Generic"), 150f));
        await(() -> alicePlayer.getPageManager().getCustomPage() != null);

        System.out.println("--- bob breaks alice's gravestone at (10, 64, -4)");
        world.breakBlock(bob, 10, 64, -4);
        await(() -> alice.getMessages().stream().anyMatch(m -> m.contains("revived you")));
        Thread.sleep(300);
        System.out.println("--- done");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("timed out");
            Thread.sleep(20);
        }
    }
}
