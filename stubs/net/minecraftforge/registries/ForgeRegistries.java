// Stand-in for Forge's registries of items and entity types, keyed by ResourceLocation.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ForgeRegistries {
    /** An unknown item id reads as air. */
    public static final Registry<Item> ITEMS = new Registry<>(Items.f_41852_);
    /** An unknown entity type id reads as null. */
    public static final Registry<EntityType<?>> ENTITY_TYPES = new Registry<>(null);

    private ForgeRegistries() {
    }

    public static final class Registry<T> {
        private final Map<ResourceLocation, T> values = new HashMap<>();
        private final Map<T, ResourceLocation> keys = new HashMap<>();
        private final T missing;

        Registry(T missing) {
            this.missing = missing;
        }

        public void register(String id, T value) {
            ResourceLocation key = new ResourceLocation(id);
            values.put(key, value);
            keys.put(value, key);
        }

        public void unregister(String id) {
            keys.remove(values.remove(new ResourceLocation(id)));
        }

        public ResourceLocation getKey(T value) {
            // Gives null for anything not registered, air included since nothing registers it
            // here, while Forge's item registry gives minecraft:air for air.
            return keys.get(value);
        }

        public T getValue(ResourceLocation id) {
            return values.getOrDefault(id, missing);
        }
    }
}
