// Replacement for the game's quest capability provider: the capability a player's PlayerQuestData is attached under.
package com.khuongduy.peldavel.quest;

import net.minecraftforge.common.capabilities.Capability;

public final class PlayerQuestProvider {
    public static final Capability<PlayerQuestData> PLAYER_QUEST = new Capability<>();

    private PlayerQuestProvider() {
    }
}
