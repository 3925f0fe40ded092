// Replacement for the game's per-player quest data: progress per NPC.
package com.khuongduy.peldavel.quest;

import java.util.HashMap;
import java.util.Map;

public class PlayerQuestData {
    private final Map<Integer, Integer> progress = new HashMap<>();

    public int getProgress(int npcId) {
        return progress.getOrDefault(npcId, 0);
    }

    public void setProgress(int npcId, int value) {
        progress.put(npcId, value);
    }
}
