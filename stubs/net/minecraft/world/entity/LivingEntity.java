// Stand-in for Minecraft's LivingEntity: an entity that can die.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public class LivingEntity extends Entity {
    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Posts LivingDeathEvent, then takes the entity out of its level. */
    public void die() {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this));
        // Minecraft removes dead entities later.
        m_9236_().remove(this);
    }
}
