// Stand-in for Minecraft's Items: air, the item of an empty stack.
package net.minecraft.world.item;

public final class Items {
    public static final Item f_41852_ = new Item();

    private Items() {
    }
}
