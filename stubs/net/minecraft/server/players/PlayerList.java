// Stand-in for Minecraft's PlayerList: the online players; joining it posts PlayerLoggedInEvent.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> m_11314_() {
        return players;
    }

    public void add(ServerPlayer player) {
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        // Posts no PlayerLoggedOutEvent, unlike Forge's.
        players.remove(player);
    }
}
