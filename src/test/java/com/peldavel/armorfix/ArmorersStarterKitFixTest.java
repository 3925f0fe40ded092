/*
 * Checks the starter-kit handler through real joins. The first login gives one skinning table, one
 * of each skin library and 30 skin templates, sets the V4 granted flag under PlayerPersisted, and
 * sets peldavel_received_starter_kit. A relog gives nothing more. If one kit item is not
 * registered, nothing is given, the granted flag stays false and the next login grants the kit. A
 * separate bus run checks that the original flag is set before normal-priority listeners see the
 * login.
 */
package com.peldavel.armorfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.ExampleServer.count;
import static server.ExampleServer.join;

import com.khuongduy.peldavel.quest.PlayerQuestData;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import server.ExampleServer;

public class ArmorersStarterKitFixTest {
    private static final String TABLE = "armourers_workshop:skinning-table";
    /**
     * Kept as a Boolean so that null means onLogin never ran, which the TRUE assertion tells apart
     * from false.
     */
    private static Boolean flagSeenAtNormalPriority;

    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    /**
     * The order is table, global library, library, template, matching the List.of(1, 1, 1, 30)
     * assertions.
     */
    private static List<Integer> kit(ServerPlayer player) {
        return List.of(count(player, TABLE), count(player, "armourers_workshop:skin-library-global"),
                count(player, "armourers_workshop:skin-library"), count(player, "armourers_workshop:skin-template"));
    }

    private static boolean granted(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_("NicelightArmorersStarterKitGrantedV4");
    }

    /**
     * The same player object is kept, so its persistent data carries across the relog.
     */
    private static void relog(MinecraftServer server, ServerPlayer player) {
        server.m_6846_().remove(player);
        server.m_6846_().add(player);
    }

    @Test
    void firstLoginGivesTheKitOnce() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerPlayer player = join(server, UUID.randomUUID(), new PlayerQuestData());
        assertEquals(List.of(1, 1, 1, 30), kit(player));
        assertTrue(granted(player));
        assertTrue(player.getPersistentData().m_128471_("peldavel_received_starter_kit"));

        relog(server, player);
        assertEquals(List.of(1, 1, 1, 30), kit(player));
    }

    @Test
    void missingItemGivesNothingAndTheNextLoginTriesAgain() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        Item table = ExampleServer.item(TABLE);
        // The table is removed before the join, so the grant finds it missing. The finally block
        // puts the same Item back even if join throws, because the registry is static and shared
        // with the other tests.
        ForgeRegistries.ITEMS.unregister(TABLE);
        ServerPlayer player;
        try {
            player = join(server, UUID.randomUUID(), new PlayerQuestData());
        } finally {
            ForgeRegistries.ITEMS.register(TABLE, table);
        }
        assertEquals(List.of(0, 0, 0, 0), kit(player));
        assertFalse(granted(player));
        // The original flag is set even though nothing was given, so the retry on the next login
        // is decided by the V4 granted flag, not by this one.
        assertTrue(player.getPersistentData().m_128471_("peldavel_received_starter_kit"));

        relog(server, player);
        assertEquals(List.of(1, 1, 1, 30), kit(player));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Records the original flag as a default-priority listener sees it during the login event.
        flagSeenAtNormalPriority = event.getEntity().getPersistentData().m_128471_("peldavel_received_starter_kit");
    }

    @Test
    void originalFlagIsSetBeforeNormalPriorityListenersRun() {
        // A private bus holds only these two classes, so the global bus's handlers play no part.
        // The test class is registered first, so a pass shows that priority, not registration
        // order, runs the fix first.
        EventBus bus = new EventBus();
        bus.register(ArmorersStarterKitFixTest.class);
        bus.register(ArmorersStarterKitFix.class);
        bus.post(new PlayerEvent.PlayerLoggedInEvent(
                new ServerPlayer(new MinecraftServer(new CompoundTag()).m_129783_(), UUID.randomUUID())));
        assertEquals(Boolean.TRUE, flagSeenAtNormalPriority);
    }
}
