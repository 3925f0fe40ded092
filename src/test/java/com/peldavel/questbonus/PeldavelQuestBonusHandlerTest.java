/*
 * Checks the quest bonus handler. With progress 57 for NPC 4, one each of cores 1 to 19 arrives
 * within 20 ticks, and only once; core 20 is never given. Progress 56 gives nothing. Extra core 20
 * items are taken only in a short window after the grant. A missing core item holds back the whole
 * grant until it is registered again. The reward is remembered by a server restarted on the saved
 * world.
 */
package com.peldavel.questbonus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static server.ExampleServer.count;
import static server.ExampleServer.join;
import static server.ExampleServer.tick;

import com.khuongduy.peldavel.quest.PlayerQuestData;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import server.ExampleServer;

class PeldavelQuestBonusHandlerTest {
    private static final String CORE_20 = "peldavel:da_u_uat_20";

    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    private static PlayerQuestData progress(int value) {
        PlayerQuestData quest = new PlayerQuestData();
        quest.setProgress(4, value);
        return quest;
    }

    private static List<Integer> cores(ServerPlayer player) {
        return IntStream.rangeClosed(1, 20).mapToObj(n -> count(player, "peldavel:da_u_uat_" + n)).toList();
    }

    /**
     * Gives the expected per-core counts. For example, granted(2) is nineteen 1s followed by 2 for
     * core 20.
     */
    private static List<Integer> granted(int coreTwenty) {
        return IntStream.rangeClosed(1, 20).mapToObj(n -> n < 20 ? 1 : coreTwenty).toList();
    }

    @Test
    void finishedQuestGivesCoresOneToNineteenOnce() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerPlayer player = join(server, UUID.randomUUID(), progress(57));
        tick(server, 20);
        assertEquals(granted(0), cores(player));
        // Sixty more ticks with no change show the grant does not repeat.
        tick(server, 60);
        assertEquals(granted(0), cores(player));
    }

    @Test
    void progressBelowFiftySevenGivesNothing() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        // 56 is one below the threshold, and 40 ticks is twice the time the grant needs at 57.
        ServerPlayer player = join(server, UUID.randomUUID(), progress(56));
        tick(server, 40);
        assertEquals(0, cores(player).stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    void surplusCoreTwentyIsTakenOnlyDuringTheEightTicksAfterTheGrant() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        // The player holds 2 core 20 items before the grant; the test expects these to survive.
        ServerPlayer player = join(server, UUID.randomUUID(), progress(57));
        Item coreTwenty = ExampleServer.item(CORE_20);
        ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(coreTwenty, 2));
        // Stops on the tick the grant lands, found by core 1 appearing, and waits at most 20
        // ticks.
        for (int i = 0; i < 20 && count(player, "peldavel:da_u_uat_1") == 0; i++) {
            server.tick();
        }
        tick(server, 7);
        ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(coreTwenty, 3));
        server.tick();
        assertEquals(granted(2), cores(player));

        ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(coreTwenty, 1));
        server.tick();
        assertEquals(granted(3), cores(player));
    }

    @Test
    void missingCoreGivesNothingAndIsTriedAgain() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        Item core7 = ExampleServer.item("peldavel:da_u_uat_7");
        // With only core 7 missing, not even core 1 arrives, so the grant is all or nothing. The
        // same Item is registered again in finally because the registry is shared.
        ForgeRegistries.ITEMS.unregister("peldavel:da_u_uat_7");
        ServerPlayer player;
        try {
            player = join(server, UUID.randomUUID(), progress(57));
            tick(server, 20);
            assertEquals(0, count(player, "peldavel:da_u_uat_1"));
        } finally {
            ForgeRegistries.ITEMS.register("peldavel:da_u_uat_7", core7);
        }
        tick(server, 20);
        assertEquals(granted(0), cores(player));
    }

    @Test
    void rewardIsRememberedByANewServerOnTheSavedWorld() {
        // The same UUID is used on both servers, so the restarted server can match the saved
        // record to this player. A second join with progress 57 and 40 ticks still gives no cores.
        UUID id = UUID.randomUUID();
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        join(server, id, progress(57));
        tick(server, 20);

        MinecraftServer restarted = new MinecraftServer(server.save());
        ServerPlayer player = join(restarted, id, progress(57));
        tick(restarted, 40);
        assertEquals(0, count(player, "peldavel:da_u_uat_1"));
    }
}
