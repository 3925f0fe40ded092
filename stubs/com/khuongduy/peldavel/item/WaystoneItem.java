// Replacement for the game's boss waystone: stores its target on the player and claims the boss for them.
package com.khuongduy.peldavel.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public class WaystoneItem extends Item {
    private static final Map<UUID, Set<Integer>> CLAIMS = new HashMap<>();

    private final int bossId;

    public WaystoneItem(int bossId) {
        this.bossId = bossId;
    }

    /** What the game does once a used waystone has found its boss. */
    public void storeTarget(ServerPlayer player, BlockPos target) {
        player.getPersistentData().m_128356_("WaystoneTarget_" + bossId, target.asLong());
        CLAIMS.computeIfAbsent(player.m_20148_(), id -> new HashSet<>()).add(bossId);
    }

    public static Set<Integer> claims(UUID playerId) {
        return CLAIMS.getOrDefault(playerId, Set.of());
    }

    public static void clearClaim(UUID playerId, int bossId) {
        claims(playerId).remove(bossId);
    }
}
