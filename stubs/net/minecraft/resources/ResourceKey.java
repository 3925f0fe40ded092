// Stand-in for Minecraft's ResourceKey: names a level's dimension.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    /**
     * Takes no registry name, unlike Minecraft's, which keeps one.
     */
    public ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation m_135782_() {
        return location;
    }
}
