// Stand-in for Minecraft's ResourceLocation: an id "namespace:path", namespace minecraft when no colon is given.
package net.minecraft.resources;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String id) {
        // A leading colon gives an empty namespace here, while the real class keeps minecraft.
        this(id.indexOf(':') < 0 ? "minecraft" : id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
    }

    public ResourceLocation(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]*") || !path.matches("[a-z0-9_./-]*")) {
            // The real class throws ResourceLocationException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ':' + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public String m_135827_() {
        return namespace;
    }

    public String m_135815_() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ':' + path;
    }
}
