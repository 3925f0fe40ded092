// Stand-in for Minecraft's ServerPlayer: a player on the server, known by its UUID across restarts.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, UUID id) {
        super(level);
        this.uuid = id;
    }
}
