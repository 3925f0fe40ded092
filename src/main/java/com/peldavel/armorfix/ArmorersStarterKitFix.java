/*
 * On each player login, sets a starter-kit flag in the player's persistent data and, once per
 * player, gives four items from the armourers_workshop namespace: one each of "skinning-table",
 * "skin-library-global" and "skin-library", plus 30 of "skin-template". A marker in the nested
 * "PlayerPersisted" tag records that the kit was given, so later logins only set the flag. If any
 * of the four items cannot be resolved, nothing is given and no marker is written, so the next
 * login tries again.
 */
package com.peldavel.armorfix;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "peldavel_respawn",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ArmorersStarterKitFix {

    private static final String PELDAVEL_ORIGINAL_FLAG =
            "peldavel_received_starter_kit";

    private static final String PLAYER_PERSISTED =
            "PlayerPersisted";

    private static final String FIX_FLAG_V4 =
            "NicelightArmorersStarterKitGrantedV4";

    private ArmorersStarterKitFix() {
    }

    /**
     * Looks the path up under the armourers_workshop namespace and returns null both when the
     * registry yields null and when it yields Items.f_41852_, so callers need only one null check.
     */
    private static Item resolveItem(String path) {
        Item item = ForgeRegistries.ITEMS.getValue(
                new ResourceLocation(
                        "armourers_workshop",
                        path
                )
        );

        if (item == null || item == Items.f_41852_) {
            return null;
        }

        return item;
    }

    /**
     * Builds one stack of count items; giveItemToPlayer inserts it into the inventory and drops
     * near the player whatever does not fit.
     */
    private static void give(
            ServerPlayer player,
            Item item,
            int count
    ) {
        ItemHandlerHelper.giveItemToPlayer(
                player,
                new ItemStack(item, count)
        );
    }

    /**
     * HIGHEST priority runs this ahead of lower-priority handlers of the same login event, so they
     * already see PELDAVEL_ORIGINAL_FLAG set.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePeldavelLogin(
            PlayerEvent.PlayerLoggedInEvent event
    ) {
        // Only server-side players are handled; any other entity leaves the data untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag original =
                player.getPersistentData();

        CompoundTag persisted =
                original.m_128469_(PLAYER_PERSISTED);

        // The original starter-kit flag is always set, whether or not this kit is granted.
        if (persisted.m_128471_(FIX_FLAG_V4)) {
            original.m_128379_(PELDAVEL_ORIGINAL_FLAG, true);
            return;
        }

        Item skinningTable =
                resolveItem("skinning-table");

        Item globalLibrary =
                resolveItem("skin-library-global");

        Item playerLibrary =
                resolveItem("skin-library");

        Item skinTemplate =
                resolveItem("skin-template");

        if (skinningTable == null
                || globalLibrary == null
                || playerLibrary == null
                || skinTemplate == null) {
            // A single missing item skips the whole kit rather than giving part of it, and
            // FIX_FLAG_V4 stays unset so the next login retries.
            original.m_128379_(PELDAVEL_ORIGINAL_FLAG, true);
            return;
        }

        original.m_128379_(PELDAVEL_ORIGINAL_FLAG, true);

        give(player, skinningTable, 1);
        give(player, globalLibrary, 1);
        give(player, playerLibrary, 1);
        give(player, skinTemplate, 30);

        // The marker is set only after all four gives have been issued.
        persisted.m_128379_(FIX_FLAG_V4, true);
        // Writes the nested tag back under PLAYER_PERSISTED so the marker set above is held in the
        // player's persistent data.
        original.m_128365_(PLAYER_PERSISTED, persisted);
    }
}
