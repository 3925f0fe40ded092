// Stand-in for Minecraft's AABB: an axis-aligned box.
package net.minecraft.world.phys;

public class AABB {
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;

    public AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Stored as given, while the real box orders each pair so min is smaller.
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public boolean contains(Vec3 point) {
        return point.f_82479_ >= minX && point.f_82479_ < maxX
                && point.f_82480_ >= minY && point.f_82480_ < maxY
                && point.f_82481_ >= minZ && point.f_82481_ < maxZ;
    }
}
