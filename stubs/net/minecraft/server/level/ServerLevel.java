// Stand-in for Minecraft's ServerLevel: a level of a server, with its saved data.
package net.minecraft.server.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, CompoundTag saved) {
        super(dimension, saved.m_128454_("Time"));
        this.server = server;
        this.dataStorage = new DimensionDataStorage(saved.m_128469_("Data"));
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Time", m_46467_());
        tag.m_128365_("Data", dataStorage.save());
        return tag;
    }
}
