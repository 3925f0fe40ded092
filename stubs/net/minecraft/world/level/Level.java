// Stand-in for Minecraft's Level: its dimension, game time and entities; adding one posts EntityJoinLevelEvent.
// Entities in an unloaded chunk are not found until getChunk loads it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

public class Level {
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private long gameTime;

    public Level(ResourceKey<Level> dimension, long gameTime) {
        this.dimension = dimension;
        this.gameTime = gameTime;
    }

    /** Only a server's levels are stood in, so this is never the client side. */
    public boolean m_5776_() {
        return false;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public long m_46467_() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    public boolean m_7967_(Entity entity) {
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this));
        // Always adds, even an entity already listed, while the real server level refuses an
        // entity whose UUID it already holds.
        return entities.add(entity);
    }

    public void remove(Entity entity) {
        entities.remove(entity);
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        unloadedChunks.add(chunk(chunkX, chunkZ));
    }

    /** getChunk(chunkX, chunkZ): loads the chunk. */
    public void m_6325_(int chunkX, int chunkZ) {
        unloadedChunks.remove(chunk(chunkX, chunkZ));
    }

    private static long chunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    private boolean loaded(BlockPos pos) {
        return !unloadedChunks.contains(chunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        // Tests only each entity's position against the box, while the real level tests the
        // entity's bounding box for overlap.
        return entities.stream().filter(type::isInstance).map(type::cast)
                .filter(entity -> loaded(entity.m_20183_()) && box.contains(entity.m_20182_()) && filter.test(entity)).toList();
    }
}
