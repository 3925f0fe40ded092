// Stand-in for Forge's SimpleChannel: keeps what each player's client was sent.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final Map<UUID, List<Object>> sent = new HashMap<>();

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        // Kept by player UUID here, while Forge encodes and sends it instead.
        sent.computeIfAbsent(target.player().m_20148_(), id -> new ArrayList<>()).add(message);
    }

    public List<Object> sentTo(ServerPlayer player) {
        return sent.getOrDefault(player.m_20148_(), List.of());
    }
}
