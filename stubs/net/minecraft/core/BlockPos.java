// Stand-in for Minecraft's BlockPos: a block's whole-number position, packed into a long as the game stores it.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    /** Unpacks x from the top 26 bits, z from the next 26 and y from the low 12, each signed. */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }
}
