// Replacement for the game's radar sync packet: whether the tracker shows, where it points, and for which boss.
package com.khuongduy.peldavel.network;

import net.minecraft.core.BlockPos;

public record TrackerSyncPacket(boolean visible, BlockPos target, int bossId) {
}
