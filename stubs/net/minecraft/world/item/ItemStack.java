// Stand-in for Minecraft's ItemStack: a count of one item; an empty stack reads as air.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public class ItemStack {
    private final Item item;
    private int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return count <= 0 || item == Items.f_41852_;
    }

    public Item m_41720_() {
        return isEmpty() ? Items.f_41852_ : item;
    }

    public int m_41613_() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void m_41774_(int amount) {
        count -= amount;
    }

    @Override
    public String toString() {
        // Shows the full id here, while the real stack shows only its path.
        return m_41613_() + " " + ForgeRegistries.ITEMS.getKey(m_41720_());
    }
}
