// Replacement for the game's boss mob, one class for peldavel:boss_1 .. boss_40.
package com.khuongduy.peldavel.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BossEntity extends Mob {
    /** Where the boss belongs; null until set. */
    public Vec3 spawnPosition;

    public BossEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
