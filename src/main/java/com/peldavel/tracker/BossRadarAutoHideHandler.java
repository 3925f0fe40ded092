/*
 * Tracks which boss waystone a player has just used, and clears that player's radar state when the
 * matching boss dies nearby. Right-clicking a boss waystone writes a short-lived pending id into
 * the player's persistent data. Each server tick then either promotes it to an active id plus a
 * snapshot of the stored waystone target, or counts it down and drops it. When a boss dies, each
 * nearby player whose active id matches and whose target lies near the death spot has the keys
 * removed, the claim cleared and a sync packet sent.
 */
package com.peldavel.tracker;

import com.khuongduy.peldavel.PeldaVel;
import com.khuongduy.peldavel.item.WaystoneItem;
import com.khuongduy.peldavel.network.TrackerSyncPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "peldavel_respawn", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BossRadarAutoHideHandler {
    private static final String PENDING_ID = "PeldavelRadarPendingBossId";
    private static final String PENDING_TICKS = "PeldavelRadarPendingTicks";
    private static final String ACTIVE_ID = "PeldavelRadarActiveBossId";
    private static final String ACTIVE_TARGET = "PeldavelRadarActiveTarget";
    private static final String WAYSTONE_PREFIX = "WaystoneTarget_";
    /**
     * Server ticks the pending id waits for its WaystoneTarget key to appear before it is dropped.
     */
    private static final int PENDING_WINDOW_TICKS = 12;
    /**
     * Squared, to compare with squared distances: 65536, a 256-block radius between the player and
     * the dying boss.
     */
    private static final double PLAYER_KILL_RADIUS_SQ = 256.0D * 256.0D;
    /**
     * Squared 384-block radius, 147456, between the stored target and the death position.
     */
    private static final long TARGET_BOSS_RADIUS_SQ = 384L * 384L;

    private BossRadarAutoHideHandler() {
    }

    @SubscribeEvent
    public static void onWaystoneUse(PlayerInteractEvent.RightClickItem event) {
        Level level = event.getLevel();
        if (level == null || level.m_5776_()) return;
        int waystoneId = getWaystoneBossId(event.getItemStack());
        // A non-waystone item gives 0 and stops here, as does any id above 40.
        if (waystoneId < 1 || waystoneId > 40) return;

        CompoundTag data = event.getEntity().getPersistentData();
        data.m_128405_(PENDING_ID, waystoneId);
        // Writing both keys restarts the window, so a second waystone use replaces the earlier
        // pending id.
        data.m_128405_(PENDING_TICKS, PENDING_WINDOW_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // A pending waystone use becomes the active radar target once its target is stored,
        // or is dropped after the pending window runs out.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            CompoundTag data = player.getPersistentData();
            int pendingId = data.m_128451_(PENDING_ID);
            if (pendingId < 1 || pendingId > 40) continue;
            String targetKey = WAYSTONE_PREFIX + pendingId;
            // The target check runs before the countdown, so a target appearing on the 12th tick
            // is still promoted.
            if (data.m_128441_(targetKey)) {
                data.m_128405_(ACTIVE_ID, pendingId);
                // Snapshot of the target at promotion, which the death check prefers over the live
                // waystone key.
                data.m_128356_(ACTIVE_TARGET, data.m_128454_(targetKey));
                clearPending(data);
                continue;
            }
            // Starting from 12, ticks 1 to 11 store 11 down to 1, and the 12th tick reaches 0 and
            // clears the pending keys.
            int ticks = data.m_128451_(PENDING_TICKS) - 1;
            if (ticks <= 0) {
                clearPending(data);
            } else {
                data.m_128405_(PENDING_TICKS, ticks);
            }
        }
    }

    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Level level = entity.m_9236_();
        if (level == null || level.m_5776_()) return;
        int bossId = getBossId(entity);
        if (bossId < 1 || bossId > 40) return;

        MinecraftServer server = ((ServerLevel) level).m_7654_();
        BlockPos deathPos = entity.m_20183_();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only players in the same level object as the boss are considered.
            if (player.m_9236_() != level) continue;
            if (player.m_20280_(entity) > PLAYER_KILL_RADIUS_SQ) continue;
            CompoundTag data = player.getPersistentData();

            int activeId = data.m_128451_(ACTIVE_ID);
            String targetKey = WAYSTONE_PREFIX + bossId;
            // Without an active target, fall back to the only stored waystone target for this boss.
            if (activeId == 0) {
                // Skips when this boss has no stored target, or when targets for several bosses
                // are stored and the death cannot be tied to one.
                if (!data.m_128441_(targetKey) || countStoredTargets(data) != 1) continue;
                activeId = bossId;
            }
            if (activeId != bossId) continue;

            long storedTarget;
            if (data.m_128441_(ACTIVE_TARGET)) {
                storedTarget = data.m_128454_(ACTIVE_TARGET);
            } else {
                if (!data.m_128441_(targetKey)) continue;
                storedTarget = data.m_128454_(targetKey);
            }
            BlockPos target = BlockPos.m_122022_(storedTarget);
            // Example: target (0,64,0) and death at (300,64,200) give 90000+0+40000=130000, within
            // 147456, so the radar is cleared.
            if (distanceSquared(target, deathPos) > TARGET_BOSS_RADIUS_SQ) continue;

            clearRadar(player, bossId, targetKey);
        }
    }

    /**
     * Also removes the boss's waystone key, so the fallback in onBossDeath cannot match it again.
     */
    private static void clearRadar(ServerPlayer player, int bossId, String targetKey) {
        CompoundTag data = player.getPersistentData();
        data.m_128473_(targetKey);
        data.m_128473_(ACTIVE_ID);
        data.m_128473_(ACTIVE_TARGET);
        clearPending(data);
        WaystoneItem.clearClaim(player.m_20148_(), bossId);
        // Sent only to this player, so other players' trackers are untouched.
        PeldaVel.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TrackerSyncPacket(false, BlockPos.f_121853_, 0));
    }

    private static void clearPending(CompoundTag data) {
        data.m_128473_(PENDING_ID);
        data.m_128473_(PENDING_TICKS);
    }

    /**
     * Example: boss_7_waystone strips to 7, while boss_x_waystone fails to parse and returns 0
     * like any other item.
     */
    private static int getWaystoneBossId(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !"peldavel".equals(id.m_135827_())) return 0;
        String path = id.m_135815_();
        if (!path.startsWith("boss_") || !path.endsWith("_waystone")) return 0;
        try {
            return Integer.parseInt(path.substring("boss_".length(), path.length() - "_waystone".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Parses everything after boss_, so boss_12 gives 12, while boss_12_phase2 fails and yields 0.
     */
    private static int getBossId(LivingEntity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null || !"peldavel".equals(id.m_135827_())) return 0;
        String path = id.m_135815_();
        if (!path.startsWith("boss_")) return 0;
        try {
            return Integer.parseInt(path.substring("boss_".length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int countStoredTargets(CompoundTag data) {
        int count = 0;
        // Scans only ids 1 to 40, the range the handlers accept.
        for (int id = 1; id <= 40; id++) {
            if (data.m_128441_(WAYSTONE_PREFIX + id)) {
                count++;
            }
        }
        return count;
    }

    private static long distanceSquared(BlockPos a, BlockPos b) {
        // Casting before subtracting keeps differences between far-apart coordinates from
        // overflowing int.
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dy = (long) a.m_123342_() - b.m_123342_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }
}
