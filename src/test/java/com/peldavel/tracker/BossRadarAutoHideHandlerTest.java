/*
 * Checks that a boss's death hides the radar for players tracking it. The WaystoneTarget tag, the
 * radar active and pending keys, and the waystone claim are cleared, and a hidden
 * TrackerSyncPacket is sent. A waystone use with no stored target expires after twelve ticks. Only
 * players near the death are cleared, and only when their target is near or they hold a single
 * stored target.
 */
package com.peldavel.tracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.ExampleServer.join;
import static server.ExampleServer.spawn;
import static server.ExampleServer.tick;
import static server.ExampleServer.useWaystone;

import com.khuongduy.peldavel.PeldaVel;
import com.khuongduy.peldavel.entity.BossEntity;
import com.khuongduy.peldavel.item.WaystoneItem;
import com.khuongduy.peldavel.network.TrackerSyncPacket;
import com.khuongduy.peldavel.quest.PlayerQuestData;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import server.ExampleServer;

class BossRadarAutoHideHandlerTest {
    /**
     * A few blocks from 0, 64, 0, where boss_12 dies in the last test.
     */
    private static final BlockPos NEAR = new BlockPos(3, 64, -2);

    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    private static WaystoneItem waystone(int bossId) {
        return (WaystoneItem) ExampleServer.item("peldavel:boss_" + bossId + "_waystone");
    }

    private static ServerPlayer playerAt(MinecraftServer server, double x) {
        ServerPlayer player = join(server, UUID.randomUUID(), new PlayerQuestData());
        player.m_7678_(x, 64.0, 0.0, 0.0F, 0.0F);
        return player;
    }

    /**
     * Mirrors the game's order: the use event, a tick, the stored target, then a tick. This lets
     * the handler record the pending use and then the active target.
     */
    private static void track(MinecraftServer server, ServerPlayer player, int bossId, BlockPos target) {
        useWaystone(player, bossId);
        server.tick();
        waystone(bossId).storeTarget(player, target);
        server.tick();
    }

    /**
     * Counts as cleared only when the target tag is gone and at least one packet was sent to this
     * player.
     */
    private static boolean cleared(ServerPlayer player, int bossId) {
        return !player.getPersistentData().m_128441_("WaystoneTarget_" + bossId) && !PeldaVel.CHANNEL.sentTo(player).isEmpty();
    }

    @Test
    void bossDeathHidesTheRadarThatTracksIt() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerPlayer player = playerAt(server, 0.0);
        BossEntity boss = spawn(server.m_129783_(), "peldavel:boss_7", 40.5, 64.0, 30.5);
        track(server, player, 7, boss.m_20183_());
        CompoundTag data = player.getPersistentData();
        assertEquals(7, data.m_128451_("PeldavelRadarActiveBossId"));
        assertEquals(Set.of(7), WaystoneItem.claims(player.m_20148_()));

        boss.die();
        for (String key : List.of("WaystoneTarget_7", "PeldavelRadarActiveBossId", "PeldavelRadarActiveTarget", "PeldavelRadarPendingBossId")) {
            assertFalse(data.m_128441_(key), key);
        }
        assertEquals(Set.of(), WaystoneItem.claims(player.m_20148_()));
        // Exactly one packet is sent: hidden, pointing at the BlockPos constant 0, 0, 0, with boss
        // 0.
        assertEquals(List.of(new TrackerSyncPacket(false, BlockPos.f_121853_, 0)), PeldaVel.CHANNEL.sentTo(player));
    }

    @Test
    void pendingUseIsDroppedAfterTwelveTicks() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerPlayer player = playerAt(server, 0.0);
        useWaystone(player, 2);
        tick(server, 11);
        assertTrue(player.getPersistentData().m_128441_("PeldavelRadarPendingBossId"));
        // The pending key survives 11 ticks and is gone on the twelfth. A target stored after that
        // does not make the radar active, since nothing is pending.
        server.tick();
        assertFalse(player.getPersistentData().m_128441_("PeldavelRadarPendingBossId"));

        waystone(2).storeTarget(player, NEAR);
        server.tick();
        assertFalse(player.getPersistentData().m_128441_("PeldavelRadarActiveBossId"));
    }

    @Test
    void onlyNearTrackersWithANearTargetOrOneStoredTargetAreCleared() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        // The tooFar player stands 300 blocks away. The farTarget player is 10 away but tracks a
        // point at x 400. The singleStored player only stored a target for boss 12 without using
        // the waystone. The twoStored player stored targets for bosses 12 and 3. Only singleStored
        // is cleared.
        ServerPlayer tooFar = playerAt(server, 300.0);
        track(server, tooFar, 12, NEAR);
        ServerPlayer farTarget = playerAt(server, 10.0);
        track(server, farTarget, 12, new BlockPos(400, 64, 0));
        ServerPlayer singleStored = playerAt(server, 5.0);
        waystone(12).storeTarget(singleStored, NEAR);
        ServerPlayer twoStored = playerAt(server, 5.0);
        waystone(12).storeTarget(twoStored, NEAR);
        waystone(3).storeTarget(twoStored, NEAR);

        spawn(server.m_129783_(), "peldavel:boss_12", 0.0, 64.0, 0.0).die();
        assertFalse(cleared(tooFar, 12));
        assertFalse(cleared(farTarget, 12));
        assertTrue(cleared(singleStored, 12));
        assertFalse(cleared(twoStored, 12));
    }
}
