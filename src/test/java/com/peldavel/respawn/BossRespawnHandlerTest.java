/*
 * Checks the boss respawn handler. A peldavel boss numbered 1 to 40 keeps the point where it
 * joined as its origin. After death it comes back there with spawn type COMMAND, after a delay
 * that grows with each death at that origin. A death while a respawn is pending changes nothing. A
 * boss already standing at the origin drops the respawn. A respawn waits for its dimension to
 * load. The schedule and death counts persist in the overworld's saved data.
 */
package com.peldavel.respawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static server.ExampleServer.bosses;
import static server.ExampleServer.spawn;
import static server.ExampleServer.tick;
import static server.ExampleServer.tickUntilBoss;

import com.khuongduy.peldavel.entity.BossEntity;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import server.ExampleServer;

class BossRespawnHandlerTest {
    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    /**
     * Follows the overworld entry of the saved world to Data and then to the
     * peldavel_boss_respawn_v2 tag.
     */
    private static CompoundTag savedData(CompoundTag world) {
        return world.m_128469_("minecraft:overworld").m_128469_("Data").m_128469_("peldavel_boss_respawn_v2");
    }

    @Test
    void deadBossComesBackAtItsOriginAfterFiveMinutes() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerLevel level = server.m_129783_();
        BossEntity boss = spawn(level, "peldavel:boss_3", 10.5, 64.0, -7.25);
        // The boss is moved away before it dies, so the respawn at 10.5, 64, -7.25 shows the
        // origin is where it joined.
        boss.m_7678_(50.0, 64.0, 50.0, 0.0F, 0.0F);
        boss.die();

        // Nothing appears after 5,999 ticks, and the boss appears on tick 6,000, which is five
        // minutes at 20 ticks a second.
        tick(server, 5_999);
        assertTrue(bosses(level).isEmpty());
        server.tick();
        BossEntity back = bosses(level).get(0);
        assertEquals(boss.m_6095_(), back.m_6095_());
        assertEquals("(10.5, 64.0, -7.25)", back.m_20182_().toString());
        assertEquals("(10.5, 64.0, -7.25)", back.spawnPosition.toString());
        assertEquals(MobSpawnType.COMMAND, back.spawnType);
        assertEquals("minecraft:overworld", back.getPersistentData().m_128461_("PeldavelRespawnOriginDimension"));
    }

    @Test
    void onlyPeldavelBossesOneToFortyKeepAnOrigin() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerLevel level = server.m_129783_();
        // Each of these ids falls outside the rule: 0 and 41 are outside 1 to 40, x is not a
        // number, and other is a different namespace. They are registered here because start()
        // registers only boss_1 to boss_40. Their deaths schedule nothing, so the later wait finds
        // only boss_40 and the count is 1.
        for (String id : List.of("peldavel:boss_0", "peldavel:boss_41", "peldavel:boss_x", "other:boss_1")) {
            ForgeRegistries.ENTITY_TYPES.register(id, new EntityType<BossEntity>(BossEntity::new));
            BossEntity boss = spawn(level, id, 1.0, 2.0, 3.0);
            assertFalse(boss.getPersistentData().m_128441_("PeldavelRespawnOriginX"), id);
            boss.die();
        }
        // The boss is built without spawn(), and spawnPosition is set before it joins. The
        // recorded X of -4 and the respawn at -4, 90, 4 show that spawnPosition is used as the
        // origin.
        BossEntity boss = (BossEntity) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("peldavel:boss_40")).m_20615_(level);
        boss.spawnPosition = new Vec3(-4.0, 90.0, 4.0);
        level.m_7967_(boss);
        assertEquals(-4.0, boss.getPersistentData().m_128459_("PeldavelRespawnOriginX"));
        boss.die();

        BossEntity back = tickUntilBoss(server, level);
        assertEquals("(-4.0, 90.0, 4.0)", back.m_20182_().toString());
        assertEquals(1, bosses(level).size());
    }

    @Test
    void eachDeathAtAnOriginWaitsLonger() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerLevel level = server.m_129783_();
        BossEntity boss = spawn(level, "peldavel:boss_4", 0.5, 80.0, 0.5);
        // Each delay is measured from the death tick to the first tick the boss is found. 6,000,
        // 36,000, 72,000 and 1,728,000 ticks are 5 minutes, 30 minutes, 1 hour and 24 hours at 20
        // ticks a second.
        for (long delay : new long[]{6_000L, 36_000L, 72_000L, 1_728_000L}) {
            boss.die();
            long died = level.m_46467_();
            boss = tickUntilBoss(server, level);
            assertEquals(delay, level.m_46467_() - died);
        }
    }

    @Test
    void deathWhileARespawnIsPendingChangesNothing() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerLevel level = server.m_129783_();
        spawn(level, "peldavel:boss_5", 3.5, 70.0, 3.5).die();
        long died = level.m_46467_();
        tick(server, 100);
        // A second death 100 ticks later at the same origin neither moves the pending respawn nor
        // counts. The respawn still comes 6,000 ticks after the first death, and the next death
        // waits 36,000, the second step.
        spawn(level, "peldavel:boss_5", 3.5, 70.0, 3.5).die();

        BossEntity back = tickUntilBoss(server, level);
        assertEquals(6_000L, level.m_46467_() - died);
        back.die();
        died = level.m_46467_();
        tickUntilBoss(server, level);
        assertEquals(36_000L, level.m_46467_() - died);
    }

    @Test
    void bossAlreadyStandingAtTheOriginInAnUnloadedChunkDropsTheRespawn() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        ServerLevel level = server.m_129783_();
        spawn(level, "peldavel:boss_6", 8.0, 64.0, 8.0).die();
        BossEntity standing = spawn(level, "peldavel:boss_6", 8.0, 64.0, 8.0);
        // Chunk 0, 0 holds block 8, since 8 / 16 rounds down to 0. The standing boss blocks the
        // respawn, and moving it away for 100 more ticks still brings none, so the entry was
        // dropped, not postponed.
        level.unloadChunk(0, 0);

        tick(server, 6_000);
        assertEquals(List.of(standing), bosses(level));
        standing.m_7678_(100.0, 64.0, 100.0, 0.0F, 0.0F);
        tick(server, 100);
        assertEquals(List.of(standing), bosses(level));
    }

    @Test
    void respawnWaitsForItsDimensionToLoad() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        spawn(server.addLevel("minecraft:the_nether"), "peldavel:boss_9", 1.0, 40.0, 1.0).die();
        // The due tick is counted on overworld time, even though the boss died in the nether.
        long due = server.m_129783_().m_46467_() + 6_000L;

        MinecraftServer restarted = new MinecraftServer(server.save());
        // The restarted server has no nether yet, so 6,030 ticks pass the due tick with nothing
        // spawned.
        tick(restarted, 6_030);
        ServerLevel nether = restarted.addLevel("minecraft:the_nether");
        tick(restarted, 9);
        assertTrue(bosses(nether).isEmpty());
        restarted.tick();
        // The boss comes on the tenth tick after the nether is added. 6,030 + 9 + 1 = 6,040 ticks
        // after the save, which is due + 40.
        assertEquals(due + 40L, restarted.m_129783_().m_46467_());
        assertEquals(1, bosses(nether).size());
    }

    @Test
    void scheduleAndDeathCountsSurviveARestart() {
        MinecraftServer server = new MinecraftServer(new CompoundTag());
        spawn(server.m_129783_(), "peldavel:boss_8", 2.0, 64.0, 2.0).die();
        long died = server.m_129783_().m_46467_();
        // The restart happens 1,000 ticks into the wait. The respawn still lands 6,000 ticks after
        // death, and the next death waits 36,000, so the death count was saved as well.
        tick(server, 1_000);

        server = new MinecraftServer(server.save());
        BossEntity back = tickUntilBoss(server, server.m_129783_());
        assertEquals(6_000L, server.m_129783_().m_46467_() - died);
        back.die();
        died = server.m_129783_().m_46467_();

        server = new MinecraftServer(server.save());
        tickUntilBoss(server, server.m_129783_());
        assertEquals(36_000L, server.m_129783_().m_46467_() - died);
    }

    @Test
    void loadDropsIncompleteEntriesAndRespawnDropsInvalidTypes() {
        CompoundTag world = new CompoundTag();
        CompoundTag entries = new CompoundTag();
        // Writes four entries by hand: a type that is not a valid id, a well-formed but
        // unregistered type, an empty type, and an empty dimension.
        for (String[] entry : new String[][]{{"invalid", "Peldavel:Boss 1", "minecraft:overworld"},
                {"unregistered", "peldavel:boss_99", "minecraft:overworld"}, {"noType", "", "minecraft:overworld"},
                {"noDimension", "peldavel:boss_1", ""}}) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", entry[1]);
            tag.m_128359_("Dimension", entry[2]);
            entries.m_128365_(entry[0], tag);
        }
        CompoundTag counts = new CompoundTag();
        counts.m_128405_("zero", 0);
        counts.m_128405_("two", 2);
        CompoundTag data = new CompoundTag();
        data.m_128365_("Entries", entries);
        data.m_128365_("DeathCounts", counts);
        CompoundTag storage = new CompoundTag();
        storage.m_128365_("peldavel_boss_respawn_v2", data);
        CompoundTag overworld = new CompoundTag();
        overworld.m_128365_("Data", storage);
        world.m_128365_("minecraft:overworld", overworld);

        MinecraftServer server = new MinecraftServer(world);
        server.tick();
        CompoundTag saved = savedData(server.save());
        // Only the unregistered but well-formed entry survives one tick and a save, with the due
        // tick the test expects. Of the death counts, zero is dropped and two is kept.
        assertEquals(Set.of("unregistered"), saved.m_128469_("Entries").m_128431_());
        assertEquals(21L, saved.m_128469_("Entries").m_128469_("unregistered").m_128454_("DueTick"));
        assertEquals(Set.of("two"), saved.m_128469_("DeathCounts").m_128431_());
    }
}
