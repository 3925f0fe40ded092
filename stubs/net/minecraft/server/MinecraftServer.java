// Stand-in for Minecraft's server: its levels, its player list, its ticks, and the world they save to.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private static final String OVERWORLD = "minecraft:overworld";

    private final CompoundTag world;
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();

    /** Starts on a saved world, one tag per dimension; an empty tag is a new world. */
    public MinecraftServer(CompoundTag world) {
        this.world = world;
        addLevel(OVERWORLD);
    }

    public ServerLevel addLevel(String dimension) {
        ServerLevel level = new ServerLevel(this, new ResourceKey<>(new ResourceLocation(dimension)), world.m_128469_(dimension));
        levels.put(dimension, level);
        return level;
    }

    public ServerLevel m_129783_() {
        return levels.get(OVERWORLD);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) {
            // Each level's tick here only adds one to its game time, while the real level also
            // runs its entities, blocks and weather.
            level.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public CompoundTag save() {
        for (Map.Entry<String, ServerLevel> level : levels.entrySet()) {
            world.m_128365_(level.getKey(), level.getValue().save());
        }
        return world;
    }
}
