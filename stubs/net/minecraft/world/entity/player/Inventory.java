// Stand-in for Minecraft's player Inventory: 36 main, 4 armour and 1 offhand slots.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Inventory {
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory() {
        for (int i = 0; i < slots.length; i++) {
            // Each slot gets its own empty stack, while the real inventory shares ItemStack.EMPTY.
            slots[i] = new ItemStack(Items.f_41852_, 0);
        }
    }

    public int m_6643_() {
        return slots.length;
    }

    public ItemStack m_8020_(int slot) {
        return slots[slot];
    }

    public void set(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    @Override
    public String toString() {
        return Arrays.stream(slots).filter(stack -> !stack.isEmpty()).toList().toString();
    }
}
