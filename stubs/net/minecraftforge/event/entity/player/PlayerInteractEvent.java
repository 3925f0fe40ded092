// Stand-in for Forge's PlayerInteractEvent and its RightClickItem: a player uses the item it holds.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) {
        super(player);
    }

    public Level getLevel() {
        return getEntity().m_9236_();
    }

    public static class RightClickItem extends PlayerInteractEvent {
        private final ItemStack stack;

        public RightClickItem(Player player, ItemStack stack) {
            super(player);
            // Kept as given, while the real event reads it from the player's hand.
            this.stack = stack;
        }

        public ItemStack getItemStack() {
            return stack;
        }
    }
}
