// The example: does a Forge server's part on the stand-ins in stubs/ (loads the mod, ticks, posts events) and plays each job once.
package server;

import com.khuongduy.peldavel.PeldaVel;
import com.khuongduy.peldavel.entity.BossEntity;
import com.khuongduy.peldavel.item.WaystoneItem;
import com.khuongduy.peldavel.quest.PlayerQuestData;
import com.khuongduy.peldavel.quest.PlayerQuestProvider;
import com.peldavel.respawn.PeldavelRespawn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers shared by main and the JUnit tests. start() fills the shared registries and loads
 * the mod once per JVM; each other helper acts on whichever server or level it is given.
 */
public final class ExampleServer {
    /**
     * Set to true before any registration runs, so later callers from other test classes return at
     * once, and a start() that throws part-way is not run again.
     */
    private static boolean started;

    private ExampleServer() {
    }

    /**
     * Registers what the game registers, then loads the mod as Forge does: constructs its @Mod
     * class and registers each class subscribed to the FORGE bus under its mod id.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Registers forty boss types and one waystone per boss that carries its number. For
        // example, n = 7 gives the type peldavel:boss_7 and the item peldavel:boss_7_waystone
        // holding WaystoneItem(7). Every type builds a BossEntity, which is why spawn() can cast.
        for (int n = 1; n <= 40; n++) {
            ForgeRegistries.ENTITY_TYPES.register("peldavel:boss_" + n, new EntityType<BossEntity>(BossEntity::new));
            ForgeRegistries.ITEMS.register("peldavel:boss_" + n + "_waystone", new WaystoneItem(n));
        }
        // These are the twenty plain items that the quest tests count as cores 1 to 20.
        for (int n = 1; n <= 20; n++) {
            ForgeRegistries.ITEMS.register("peldavel:da_u_uat_" + n, new Item());
        }
        // These are the four items the starter-kit tests count.
        for (String path : List.of("skinning-table", "skin-library-global", "skin-library", "skin-template")) {
            ForgeRegistries.ITEMS.register("armourers_workshop:" + path, new Item());
        }

        // The walk below resolves com/peldavel under this location, so the classes must sit in a
        // directory of class files; Files.walk throws if that path does not exist.
        Path root = Path.of(PeldavelRespawn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("com/peldavel"))) {
            // Sorting gives the same load order and the same @Mod construction order on every run.
            // The filter keeps nested classes such as Foo$Bar.class too.
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                // For example, com/peldavel/respawn/PeldavelRespawn.class becomes
                // com.peldavel.respawn.PeldavelRespawn.class. The next line cuts the six-character
                // suffix to get the binary name. Class.forName also runs each class's static
                // initialisers.
                String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length())));
            }
        }
        // Each @Mod class is built through its no-argument constructor. Then only the classes
        // whose EventBusSubscriber names that same mod id and the FORGE bus are registered, so
        // MOD-bus subscribers are skipped. They are registered as classes, so their static
        // @SubscribeEvent methods get the events.
        for (Class<?> modClass : classes) {
            Mod mod = modClass.getAnnotation(Mod.class);
            if (mod == null) {
                continue;
            }
            modClass.getDeclaredConstructor().newInstance();
            for (Class<?> subscriber : classes) {
                Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                if (annotation != null && annotation.modid().equals(mod.value()) && annotation.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                    MinecraftForge.EVENT_BUS.register(subscriber);
                }
            }
        }
    }

    public static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    /**
     * Sums the stack sizes in every slot whose item is the registered instance for id, compared by
     * identity. For example, stacks of 16 and 14 templates give 30, and no matching stack gives 0.
     */
    public static int count(ServerPlayer player, String id) {
        Item item = item(id);
        Inventory inventory = player.m_150109_();
        return IntStream.range(0, inventory.m_6643_()).mapToObj(inventory::m_8020_)
                .filter(stack -> stack.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    /** A player joins, with the quest data the game attaches to every player. */
    public static ServerPlayer join(MinecraftServer server, UUID id, PlayerQuestData quest) {
        // The quest data is attached before the player is added, so login handlers can already
        // read it. The tests treat adding to and removing from the m_6846_ list as login and
        // logout.
        ServerPlayer player = new ServerPlayer(server.m_129783_(), id);
        player.attach(PlayerQuestProvider.PLAYER_QUEST, quest);
        server.m_6846_().add(player);
        return player;
    }

    public static BossEntity spawn(ServerLevel level, String typeId, double x, double y, double z) {
        // The position is set before the boss is added to the level, so handlers reacting to the
        // join see this spot. The tests expect the respawn origin to be this point and not where
        // the boss later dies.
        BossEntity boss = (BossEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(typeId)).m_20615_(level);
        boss.m_7678_(x, y, z, 0.0F, 0.0F);
        level.m_7967_(boss);
        return boss;
    }

    public static List<BossEntity> bosses(ServerLevel level) {
        // A box 30 million blocks out on every axis, with an always-true filter, returns every
        // BossEntity the level query covers.
        return level.m_6443_(BossEntity.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7), boss -> true);
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Ticks until a boss stands in the level, for at most two million ticks; null when none came. */
    public static BossEntity tickUntilBoss(MinecraftServer server, ServerLevel level) {
        // The condition is checked before each tick, so a boss already present returns without
        // ticking. Two million ticks is the upper bound of the wait.
        for (int i = 0; i < 2_000_000 && bosses(level).isEmpty(); i++) {
            server.tick();
        }
        // When several bosses stand, this returns whichever the query lists first.
        return bosses(level).isEmpty() ? null : bosses(level).get(0);
    }

    public static void useWaystone(ServerPlayer player, int bossId) {
        // Posts only the right-click event, with a new one-item waystone stack. storeTarget is not
        // called here, so callers do that themselves after a tick.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player,
                new ItemStack(item("peldavel:boss_" + bossId + "_waystone"), 1)));
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Loaded " + PeldavelRespawn.MOD_ID + " and registered its FORGE-bus subscribers.");

        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerLevel overworld = server.m_129783_();
        // The boss is moved after joining, so the printout shows the origin tags taken at 120.5,
        // 70, -35.5 and the later wander spot side by side.
        BossEntity boss = spawn(overworld, "peldavel:boss_1", 120.5, 70.0, -35.5);
        tick(server, 100);
        boss.m_7678_(140.0, 70.0, -10.0, 0.0F, 0.0F);
        System.out.println("Boss respawn: boss_1 joined at (120.5, 70.0, -35.5), origin tags " + boss.getPersistentData()
                + ", wandered to " + boss.m_20182_() + " and died on tick " + overworld.m_46467_());
        boss.die();
        boss = tickUntilBoss(server, overworld);
        System.out.println("  respawned on tick " + overworld.m_46467_() + " at " + boss.m_20182_() + ", motion " + boss.motion
                + ", spawn " + boss.spawnType + ", spawnPosition " + boss.spawnPosition);
        boss.die();
        System.out.println("  died again on tick " + overworld.m_46467_() + "; the world is saved and the server started again on it");
        // Rebuilding the server from save() shows that the respawn schedule outlives a restart.
        server = new MinecraftServer(server.save());
        overworld = server.m_129783_();
        boss = tickUntilBoss(server, overworld);
        System.out.println("  respawned on tick " + overworld.m_46467_() + " at " + boss.m_20182_());

        // A fresh server with empty world data keeps the starter kit and quest runs apart from the
        // boss run above.
        server = new MinecraftServer(new CompoundTag());
        PlayerQuestData quest = new PlayerQuestData();
        ServerPlayer player = join(server, UUID.randomUUID(), quest);
        System.out.println("Starter kit: after the first login the inventory holds " + player.m_150109_() + ", data " + player.getPersistentData());
        // Removing and adding the same player again acts as a second login, so the kit counts
        // should not change.
        server.m_6846_().remove(player);
        server.m_6846_().add(player);
        System.out.println("  after the second login: " + player.m_150109_());

        // Progress 57 with NPC 4 is the value the quest-bonus tests treat as finished. Twenty
        // ticks are enough for the grant.
        quest.setProgress(4, 57);
        tick(server, 20);
        System.out.println("Quest bonus: progress 57 with NPC 4, 20 ticks later cores 1..20 held: "
                + IntStream.rangeClosed(1, 20).mapToObj(n -> count(player, "peldavel:da_u_uat_" + n)).toList());

        // The player is placed at 0, 64, 0 and the boss about 50 blocks away, so the death falls
        // near the tracker.
        player.m_7678_(0.0, 64.0, 0.0, 0.0F, 0.0F);
        boss = spawn(server.m_129783_(), "peldavel:boss_7", 40.5, 64.0, 30.5);
        // This is the order the game uses: the use event, a tick, the stored target, then a tick.
        // The handler has to see the pending use before the target arrives.
        useWaystone(player, 7);
        server.tick();
        ((WaystoneItem) item("peldavel:boss_7_waystone")).storeTarget(player, boss.m_20183_());
        server.tick();
        System.out.println("Boss radar: after using the boss_7 waystone, data " + player.getPersistentData()
                + ", claims " + WaystoneItem.claims(player.m_20148_()));
        boss.die();
        System.out.println("  after boss_7 died: data " + player.getPersistentData() + ", claims " + WaystoneItem.claims(player.m_20148_())
                + ", sent " + PeldaVel.CHANNEL.sentTo(player));
    }
}
