// Stand-in for Minecraft's Entity: type, level, position, motion, UUID, persistent data and capabilities.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    public Vec3 motion = Vec3.f_82478_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82480_), (int) Math.floor(position.f_82481_));
    }

    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        // Yaw and pitch are ignored, while the real entity stores them as its rotation.
        position = new Vec3(x, y, z);
    }

    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    public double m_20280_(Entity other) {
        return position.distanceToSqr(other.position);
    }

    public <T> void attach(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return new LazyOptional<>((T) capabilities.get(capability));
    }
}
