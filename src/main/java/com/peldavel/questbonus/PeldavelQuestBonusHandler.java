/*
 * Once per player, gives one each of "da_u_uat_1" through "da_u_uat_19" from the peldavel
 * namespace when that player's quest progress for NPC id 4 reaches 57, and records the grant in
 * world saved data so it survives restarts. A server-tick handler checks online players once every
 * 20 end-phase ticks. Around each grant it notes how many "da_u_uat_20" the player held and
 * removes any count above that baseline, both at the grant and on the next 8 ticks. Two static
 * maps keyed by player UUID carry that guard state from tick to tick.
 */
package com.peldavel.questbonus;

import com.khuongduy.peldavel.quest.PlayerQuestData;
import com.khuongduy.peldavel.quest.PlayerQuestProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "peldavel_respawn",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class PeldavelQuestBonusHandler {

    private static final String DATA_NAME =
            "peldavel_nyx_quest19_bonus_v1";

    private static final int NYX_NPC_ID = 4;
    /**
     * A progress value of 57 or more for NYX_NPC_ID counts as completed.
     */
    private static final int COMPLETED_PROGRESS = 57;

    private static final int FIRST_CORE_ID = 1;
    private static final int LAST_CORE_ID = 19;
    private static final int FORBIDDEN_CORE_ID = 20;

    /**
     * Number of later ticks on which surplus core 20 is removed; cleanupUnexpectedCore20 counts it
     * down.
     */
    private static final int POST_GRANT_GUARD_TICKS = 8;

    /**
     * Core 20 count each guarded player held just before the grant; entries are added together
     * with CORE20_GUARD_TICKS and removed when that countdown ends.
     */
    private static final Map<UUID, Integer> CORE20_BASELINE =
            new HashMap<>();

    private static final Map<UUID, Integer> CORE20_GUARD_TICKS =
            new HashMap<>();

    /**
     * End-phase ticks since the last reward check; static, so one counter serves all players.
     */
    private static int tickDivider;

    private PeldavelQuestBonusHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the body runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();

        // Runs on every tick, before the divider check, so guarded players are trimmed each tick
        // rather than every 20.
        cleanupUnexpectedCore20(server);

        tickDivider++;

        // Because the counter is incremented first, the check runs on every 20th tick: it reaches
        // 20, is reset to 0, and the next 19 ticks return here.
        if (tickDivider < 20) {
            return;
        }

        tickDivider = 0;

        RewardData data = RewardData.get(server);

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID playerId = player.m_20148_();

            // Already rewarded players are skipped before their capability is read.
            if (data.hasReceived(playerId)) {
                continue;
            }

            // If the player has no quest capability the lambda never runs, and the player is
            // checked again on the next cycle.
            player.getCapability(PlayerQuestProvider.PLAYER_QUEST)
                    .ifPresent(cap -> {
                        int progress = ((PlayerQuestData) cap)
                                .getProgress(NYX_NPC_ID);

                        if (progress < COMPLETED_PROGRESS) {
                            return;
                        }

                        // A player is marked only when the grant succeeded; a false result leaves
                        // them unmarked so the next cycle tries again.
                        if (grantOnlyCores1To19(player)) {
                            data.markReceived(playerId);
                        }
                    });
        }
    }

    /**
     * Resolves all 19 items before giving anything and returns false at the first one missing, so
     * a player never gets a partial set; returns true once all are given.
     */
    private static boolean grantOnlyCores1To19(ServerPlayer player) {
        // Length is 19 - 1 + 1 = 19; item id maps to index id - 1, so "da_u_uat_19" lands at index
        // 18.
        Item[] cores = new Item[LAST_CORE_ID - FIRST_CORE_ID + 1];

        for (int id = FIRST_CORE_ID; id <= LAST_CORE_ID; id++) {
            Item core = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation(
                            "peldavel",
                            "da_u_uat_" + id
                    )
            );

            if (core == null || core == Items.f_41852_) {
                return false;
            }

            cores[id - FIRST_CORE_ID] = core;
        }

        Item forbiddenCore = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation(
                        "peldavel",
                        "da_u_uat_" + FORBIDDEN_CORE_ID
                )
        );

        UUID playerId = player.m_20148_();

        // The baseline is taken before any gives, so a player holding 2 beforehand keeps 2 and
        // only extra ones are removed.
        int beforeCount =
                countItem(player, forbiddenCore);

        // Remember the core 20 count and keep removing any surplus for a few ticks after the grant.
        CORE20_BASELINE.put(playerId, beforeCount);
        CORE20_GUARD_TICKS.put(
                playerId,
                POST_GRANT_GUARD_TICKS
        );

        for (Item core : cores) {
            ItemHandlerHelper.giveItemToPlayer(
                    player,
                    new ItemStack(core, 1)
            );
        }

        // Trims surplus in the same tick as the grant; cleanupUnexpectedCore20 repeats this on the
        // following ticks.
        removeItemAboveBaseline(
                player,
                forbiddenCore,
                beforeCount
        );

        return true;
    }

    /**
     * For each guarded UUID, trims that player's core 20 down to the stored baseline when they are
     * online, then decrements the countdown. The grant stores 8 after this tick's cleanup has
     * already run, so the entry is trimmed on 8 later ticks (leaving 7, 6, ..., 0) and is dropped
     * with its baseline at 0. Offline players are not trimmed, but their countdown still runs, so
     * the entry expires.
     */
    private static void cleanupUnexpectedCore20(MinecraftServer server) {
        if (CORE20_GUARD_TICKS.isEmpty()) {
            return;
        }

        Item forbiddenCore = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation(
                        "peldavel",
                        "da_u_uat_" + FORBIDDEN_CORE_ID
                )
        );

        Iterator<Map.Entry<UUID, Integer>> iterator =
                CORE20_GUARD_TICKS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();

            UUID playerId = entry.getKey();

            ServerPlayer player =
                    findOnlinePlayer(server, playerId);

            if (player != null) {
                int baseline = CORE20_BASELINE.getOrDefault(playerId, 0);

                removeItemAboveBaseline(
                        player,
                        forbiddenCore,
                        baseline
                );
            }

            int remainingTicks = entry.getValue() - 1;

            if (remainingTicks <= 0) {
                iterator.remove();
                CORE20_BASELINE.remove(playerId);
            } else {
                entry.setValue(remainingTicks);
            }
        }
    }

    /**
     * Linear scan over the server's player list; returns null when no UUID matches, for example
     * after the player has left.
     */
    private static ServerPlayer findOnlinePlayer(
            MinecraftServer server,
            UUID playerId
    ) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (playerId.equals(player.m_20148_())) {
                return player;
            }
        }

        return null;
    }

    /**
     * Sums the counts of every slot holding exactly this item; a null or Items.f_41852_ item
     * counts as 0, so an unresolved core 20 never leads to removal.
     */
    private static int countItem(ServerPlayer player, Item item) {
        if (item == null || item == Items.f_41852_) {
            return 0;
        }

        int count = 0;

        Inventory inventory = player.m_150109_();

        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);

            if (stack.m_41720_() == item) {
                count += stack.m_41613_();
            }
        }

        return count;
    }

    /**
     * Removes count minus baseline items, walking slots in index order and taking as much as each
     * matching stack holds. For example, baseline 2 with stacks of 1 and 4 (total 5) gives extra
     * 3: the first slot loses 1 and the second loses 2, keeping 2.
     */
    private static void removeItemAboveBaseline(
            ServerPlayer player,
            Item item,
            int baseline
    ) {
        if (item == null || item == Items.f_41852_) {
            return;
        }

        int extra =
                countItem(player, item) - baseline;

        if (extra <= 0) {
            return;
        }

        Inventory inventory = player.m_150109_();

        for (int i = 0; i < inventory.m_6643_() && extra > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);

            if (stack.m_41720_() != item) {
                continue;
            }

            int remove =
                    Math.min(extra, stack.m_41613_());

            stack.m_41774_(remove);

            extra -= remove;
        }
    }

    /**
     * Persists the set of rewarded player UUIDs as strings; get loads it under DATA_NAME or
     * creates an empty one.
     */
    private static final class RewardData extends SavedData {
        private final Set<String> rewardedPlayers = new HashSet<>();

        static RewardData get(MinecraftServer server) {
            return server
                    .m_129783_()
                    .m_8895_()
                    .m_164861_(
                            RewardData::load,
                            RewardData::new,
                            DATA_NAME
                    );
        }

        /**
         * Reads "RewardedPlayers" and keeps only keys whose value is true; m_7176_ writes every id
         * as true, so a save-and-load round trip keeps the whole set.
         */
        static RewardData load(CompoundTag tag) {
            RewardData data = new RewardData();

            CompoundTag players =
                    tag.m_128469_("RewardedPlayers");

            for (String key : players.m_128431_()) {
                if (players.m_128471_(key)) {
                    data.rewardedPlayers.add(key);
                }
            }

            return data;
        }

        boolean hasReceived(UUID playerId) {
            return rewardedPlayers.contains(
                    playerId.toString()
            );
        }

        /**
         * m_77762_ is called only when the id was newly added, so marking the same player twice
         * has no further effect.
         */
        void markReceived(UUID playerId) {
            if (rewardedPlayers.add(playerId.toString())) {
                m_77762_();
            }
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag players = new CompoundTag();

            for (String playerId : rewardedPlayers) {
                players.m_128379_(playerId, true);
            }

            tag.m_128365_("RewardedPlayers", players);

            return tag;
        }
    }
}
