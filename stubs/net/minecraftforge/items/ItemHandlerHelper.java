// Stand-in for Forge's ItemHandlerHelper: puts a stack into a player's main inventory.
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private static final int MAIN_SLOTS = 36;
    /**
     * Fixed at 64 for every item; Minecraft uses each item's own maximum.
     */
    private static final int MAX_STACK = 64;

    private ItemHandlerHelper() {
    }

    /**
     * Tops up stacks of the same item first, then fills empty main slots; what does not fit would
     * be dropped in the world and is not kept here.
     */
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        Inventory inventory = player.m_150109_();
        int left = stack.m_41613_();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < MAIN_SLOTS && left > 0; i++) {
                ItemStack slot = inventory.m_8020_(i);
                if (pass == 0 ? slot.m_41720_() != stack.m_41720_() : !slot.isEmpty()) {
                    continue;
                }
                if (pass == 1) {
                    slot = new ItemStack(stack.m_41720_(), 0);
                    inventory.set(i, slot);
                }
                int added = Math.min(left, MAX_STACK - slot.m_41613_());
                slot.grow(added);
                left -= added;
            }
        }
    }
}
