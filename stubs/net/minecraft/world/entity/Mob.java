// Stand-in for Minecraft's Mob: remembers how its spawn was finished.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    /** Null until m_6518_ finishes the spawn. */
    public MobSpawnType spawnType;

    public Mob(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SpawnGroupData m_6518_(ServerLevel level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                  SpawnGroupData groupData, CompoundTag tag) {
        this.spawnType = spawnType;
        return groupData;
    }
}
