/*
 * Respawns the mod's numbered boss entities at the place they first appeared, after a delay that
 * grows with each death at that place. When a boss joins a server level, its origin and dimension
 * are written into its persistent data and copied into its public spawnPosition field. When it
 * dies, that origin becomes a key that is scheduled in RespawnData, a saved map that also keeps a
 * death count for each key. At the end of each server tick, due entries are tried and then
 * spawned, dropped, or pushed back 20 ticks.
 */
package com.peldavel.respawn;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = PeldavelRespawn.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BossRespawnHandler {
    /**
     * Name of the saved-data record; both loading and saving use it, so changing it leaves earlier
     * schedules and counts behind.
     */
    private static final String DATA_NAME = "peldavel_boss_respawn_v2";
    /**
     * At 20 ticks per second these delays are 5 minutes, 30 minutes, 1 hour and 24 hours, for the
     * first, second, third and every later death.
     */
    private static final long FIRST_DEATH_TICKS = 6_000L;
    private static final long SECOND_DEATH_TICKS = 36_000L;
    private static final long THIRD_DEATH_TICKS = 72_000L;
    private static final long FOURTH_PLUS_TICKS = 1_728_000L;
    /**
     * Persistent-data keys holding the boss origin; the origin is read back only when all four are
     * present, otherwise it is rebuilt.
     */
    private static final String TAG_X = "PeldavelRespawnOriginX";
    private static final String TAG_Y = "PeldavelRespawnOriginY";
    private static final String TAG_Z = "PeldavelRespawnOriginZ";
    private static final String TAG_DIM = "PeldavelRespawnOriginDimension";

    private BossRespawnHandler() {
    }

    /**
     * Handles joins of bosses on the server side only. When origin tags exist they take precedence
     * over the entity's own spawnPosition, so a respawned boss keeps the scheduled origin.
     * Otherwise the origin is the spawnPosition field if it can be read, else the entity's current
     * position.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        Entity entity = event.getEntity();
        if (level.m_5776_() || !isPeldavelBoss(entity)) {
            return;
        }

        CompoundTag data = entity.getPersistentData();
        if (data.m_128441_(TAG_X) && data.m_128441_(TAG_Y) && data.m_128441_(TAG_Z) && data.m_128441_(TAG_DIM)) {
            Vec3 saved = new Vec3(data.m_128459_(TAG_X), data.m_128459_(TAG_Y), data.m_128459_(TAG_Z));
            writeBossSpawnPosition(entity, saved);
            return;
        }

        Vec3 spawnPosition = readBossSpawnPosition(entity);
        if (spawnPosition == null) {
            spawnPosition = entity.m_20182_();
        }

        // Once these tags are written, later joins of this entity take the restore branch above.
        writeOrigin(data, spawnPosition, level.m_46472_().m_135782_().toString());
        writeBossSpawnPosition(entity, spawnPosition);
    }

    /**
     * Schedules a respawn for a dying boss. The dimension comes from the stored tag rather than
     * the level it died in, so a boss that changed dimension respawns where it first appeared. The
     * tick comes from the level returned by m_129783_, the same clock that onServerTick compares
     * against.
     */
    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        Level level = living.m_9236_();
        if (level.m_5776_() || !(level instanceof ServerLevel) || !isPeldavelBoss(living)) {
            return;
        }

        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
        if (typeId == null) {
            return;
        }

        CompoundTag data = living.getPersistentData();
        Vec3 origin;
        String dimension;
        if (data.m_128441_(TAG_X) && data.m_128441_(TAG_Y) && data.m_128441_(TAG_Z) && data.m_128441_(TAG_DIM)) {
            origin = new Vec3(data.m_128459_(TAG_X), data.m_128459_(TAG_Y), data.m_128459_(TAG_Z));
            dimension = data.m_128461_(TAG_DIM);
        } else {
            Vec3 spawnPosition = readBossSpawnPosition(living);
            origin = spawnPosition == null ? living.m_20182_() : spawnPosition;
            dimension = level.m_46472_().m_135782_().toString();
            writeOrigin(data, origin, dimension);
        }

        MinecraftServer server = ((ServerLevel) level).m_7654_();
        long tick = server.m_129783_().m_46467_();
        String key = makeKey(dimension, typeId.toString(), origin);
        RespawnData.get(server).scheduleDeath(key, typeId.toString(), dimension, origin, tick);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so process is called once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        RespawnData data = RespawnData.get(server);
        // process returns true whenever it removed or rescheduled an entry.
        if (data.process(server, server.m_129783_().m_46467_())) {
            data.m_77762_();
        }
    }

    /**
     * Counts of 1 or less give the first delay; for example, count 2 gives 36000 ticks and count 7
     * gives 1728000.
     */
    private static long delayForDeathCount(int deathCount) {
        if (deathCount <= 1) {
            return FIRST_DEATH_TICKS;
        }
        if (deathCount == 2) {
            return SECOND_DEATH_TICKS;
        }
        if (deathCount == 3) {
            return THIRD_DEATH_TICKS;
        }
        return FOURTH_PLUS_TICKS;
    }

    /**
     * Example: dimension D, type peldavel:boss_3 and origin (1.0, 64.0, -2.5) give
     * D|peldavel:boss_3|0x1.0p0|0x1.0p6|-0x1.4p1. The hex form keeps the exact double, so origins
     * that differ in any bit get separate keys and separate death counts.
     */
    private static String makeKey(String dimension, String type, Vec3 origin) {
        return dimension + '|' + type + '|'
                + Double.toHexString(origin.f_82479_) + '|'
                + Double.toHexString(origin.f_82480_) + '|'
                + Double.toHexString(origin.f_82481_);
    }

    private static boolean isPeldavelBoss(Entity entity) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // Only the "peldavel" namespace with a path of boss_ followed by an integer from 1 to 40
        // counts; "boss_x" or "boss_41" do not.
        if (id == null || !"peldavel".equals(id.m_135827_())) {
            return false;
        }
        String path = id.m_135815_();
        if (!path.startsWith("boss_")) {
            return false;
        }
        // parseInt accepts a sign and leading zeros, so boss_05 and boss_+5 also count as 5; an
        // empty suffix throws and is rejected.
        try {
            int number = Integer.parseInt(path.substring("boss_".length()));
            return number >= 1 && number <= 40;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * getField finds only public fields, declared or inherited; a missing field, a null value or a
     * non-Vec3 value yields null.
     */
    private static Vec3 readBossSpawnPosition(Entity entity) {
        try {
            Object value = entity.getClass().getField("spawnPosition").get(entity);
            return value instanceof Vec3 ? (Vec3) value : null;
        } catch (ReflectiveOperationException | SecurityException e) {
            return null;
        }
    }

    private static void writeBossSpawnPosition(Entity entity, Vec3 position) {
        try {
            entity.getClass().getField("spawnPosition").set(entity, position);
        } catch (ReflectiveOperationException | SecurityException e) {
            // Entities without a public spawnPosition field are left unchanged.
        }
    }

    /**
     * Overwrites all four origin tags on the given compound.
     */
    private static void writeOrigin(CompoundTag data, Vec3 origin, String dimension) {
        data.m_128347_(TAG_X, origin.f_82479_);
        data.m_128347_(TAG_Y, origin.f_82480_);
        data.m_128347_(TAG_Z, origin.f_82481_);
        data.m_128359_(TAG_DIM, dimension);
    }

    /**
     * Matches against the full string form of each level's dimension key; returns null when none
     * matches, which trySpawn treats as a retry.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            ResourceKey<Level> key = level.m_46472_();
            if (key != null && dimension.equals(key.m_135782_().toString())) {
                return level;
            }
        }
        return null;
    }

    /**
     * For example, x = -0.5 floors to -1 and shifts to chunk -1, while x = 31.9 floors to 31 and
     * gives chunk 1. Each name is tried in turn until one is found and invoked without error; if
     * none works, nothing happens and the spawn continues.
     */
    private static void forceChunk(ServerLevel level, double x, double z) {
        int chunkX = ((int) Math.floor(x)) >> 4;
        int chunkZ = ((int) Math.floor(z)) >> 4;
        // Tries the obfuscated method name first, then the mapped one.
        for (String name : new String[]{"m_6325_", "getChunk"}) {
            try {
                Method method = level.getClass().getMethod(name, int.class, int.class);
                method.invoke(level, chunkX, chunkZ);
                return;
            } catch (ReflectiveOperationException | SecurityException ignored) {
            }
        }
    }

    /**
     * Compares the full namespace:path id, so only the exact scheduled type matches.
     */
    private static boolean sameBossType(Entity entity, String expectedType) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && expectedType.equals(id.toString());
    }

    /**
     * One pending respawn. Every field except dueTick is fixed, and dueTick moves forward 20 ticks
     * on each retry. The key is not stored in the tag; on load it is taken from the enclosing
     * compound's map key.
     */
    private static final class Entry {
        final String key;
        final String type;
        final String dimension;
        final double x;
        final double y;
        final double z;
        final int deathCount;
        long dueTick;

        Entry(String key, String type, String dimension, double x, double y, double z, int deathCount, long dueTick) {
            this.key = key;
            this.type = type;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.deathCount = deathCount;
            this.dueTick = dueTick;
        }

        /**
         * RespawnData.load drops any entry whose type or dimension reads back null or empty.
         */
        static Entry load(String key, CompoundTag tag) {
            return new Entry(key, tag.m_128461_("Type"), tag.m_128461_("Dimension"),
                    tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"),
                    tag.m_128451_("DeathCount"), tag.m_128454_("DueTick"));
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Type", this.type);
            tag.m_128359_("Dimension", this.dimension);
            tag.m_128347_("X", this.x);
            tag.m_128347_("Y", this.y);
            tag.m_128347_("Z", this.z);
            tag.m_128405_("DeathCount", this.deathCount);
            tag.m_128356_("DueTick", this.dueTick);
            return tag;
        }
    }

    /**
     * Outcomes of trySpawn: SUCCESS, ALREADY_PRESENT and INVALID drop the entry, while RETRY
     * pushes it 20 ticks later.
     */
    private enum SpawnResult {
        SUCCESS,
        ALREADY_PRESENT,
        RETRY,
        INVALID
    }

    /**
     * Per-server saved state. entries holds pending respawns in insertion order, so due ones are
     * tried in scheduling order. deathCounts keeps how many times each key died and is never
     * cleared here, so delays keep rising across respawns.
     */
    private static final class RespawnData extends SavedData {
        private final Map<String, Entry> entries = new LinkedHashMap<>();
        private final Map<String, Integer> deathCounts = new HashMap<>();

        static RespawnData get(MinecraftServer server) {
            // Stored under DATA_NAME on the level from m_129783_, the same level whose tick drives
            // the schedule.
            return server.m_129783_().m_8895_().m_164861_(RespawnData::load, RespawnData::new, DATA_NAME);
        }

        static RespawnData load(CompoundTag tag) {
            RespawnData data = new RespawnData();

            CompoundTag entries = tag.m_128469_("Entries");
            for (String key : entries.m_128431_()) {
                // A malformed entry is skipped on its own instead of failing the whole load.
                try {
                    Entry entry = Entry.load(key, entries.m_128469_(key));
                    if (entry.type != null && !entry.type.isEmpty() && entry.dimension != null && !entry.dimension.isEmpty()) {
                        data.entries.put(key, entry);
                    }
                } catch (RuntimeException ignored) {
                }
            }

            CompoundTag counts = tag.m_128469_("DeathCounts");
            for (String key : counts.m_128431_()) {
                int count = counts.m_128451_(key);
                // Non-positive counts are dropped, which is the same as a key that never died.
                if (count > 0) {
                    data.deathCounts.put(key, count);
                }
            }

            return data;
        }

        /**
         * Example: a key with two earlier deaths and no pending entry becomes count 3, due at
         * currentTick + 72000. While an entry for the key is pending, further deaths of that key
         * are ignored and do not raise the count.
         */
        void scheduleDeath(String key, String type, String dimension, Vec3 origin, long currentTick) {
            if (this.entries.containsKey(key)) {
                return;
            }

            int deathCount = this.deathCounts.getOrDefault(key, 0) + 1;
            this.deathCounts.put(key, deathCount);
            long dueTick = currentTick + delayForDeathCount(deathCount);
            this.entries.put(key, new Entry(key, type, dimension, origin.f_82479_, origin.f_82480_, origin.f_82481_, deathCount, dueTick));
            m_77762_();
        }

        boolean process(MinecraftServer server, long currentTick) {
            boolean changed = false;
            Iterator<Map.Entry<String, Entry>> iterator = this.entries.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next().getValue();
                // Entries not yet due are left untouched.
                if (entry.dueTick > currentTick) {
                    continue;
                }

                SpawnResult result = trySpawn(server, entry);
                if (result == SpawnResult.SUCCESS || result == SpawnResult.ALREADY_PRESENT || result == SpawnResult.INVALID) {
                    // Removal goes through the iterator so entries can be deleted during this loop
                    // without a ConcurrentModificationException.
                    iterator.remove();
                    changed = true;
                } else {
                    // RETRY keeps the entry and its death count and tries again 20 ticks later.
                    entry.dueTick = currentTick + 20L;
                    changed = true;
                }
            }
            return changed;
        }

        /**
         * Checks run in this order: level, type id parse, registry lookup, an existing boss near
         * the origin, then creation and add. Only a malformed type string gives INVALID; a missing
         * level or type is retried again and again.
         */
        private SpawnResult trySpawn(MinecraftServer server, Entry entry) {
            ServerLevel level = findLevel(server, entry.dimension);
            if (level == null) {
                return SpawnResult.RETRY;
            }

            ResourceLocation typeId;
            try {
                typeId = new ResourceLocation(entry.type);
            } catch (RuntimeException e) {
                return SpawnResult.INVALID;
            }

            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
            if (type == null) {
                return SpawnResult.RETRY;
            }
            forceChunk(level, entry.x, entry.z);

            // A box 0.5 blocks on each side, centred on the origin; any entity of the scheduled
            // type inside it means the boss is already back, so nothing is spawned.
            AABB searchBounds = new AABB(entry.x - 0.25, entry.y - 0.25, entry.z - 0.25,
                    entry.x + 0.25, entry.y + 0.25, entry.z + 0.25);
            if (!level.m_6443_(Entity.class, searchBounds, candidate -> sameBossType(candidate, entry.type)).isEmpty()) {
                return SpawnResult.ALREADY_PRESENT;
            }

            Entity spawned = type.m_20615_(level);
            if (spawned == null) {
                return SpawnResult.RETRY;
            }

            spawned.m_7678_(entry.x, entry.y, entry.z, 0.0F, 0.0F);
            spawned.m_20256_(Vec3.f_82478_);
            // Mobs are also passed through m_6518_ with the block at the floored origin and
            // MobSpawnType.COMMAND; other entities skip this step.
            if (spawned instanceof Mob) {
                ((Mob) spawned).m_6518_(level,
                        level.m_6436_(new BlockPos((int) Math.floor(entry.x), (int) Math.floor(entry.y), (int) Math.floor(entry.z))),
                        MobSpawnType.COMMAND, null, null);
            }

            // Origin tags and spawnPosition are set before the entity is added, so the new boss
            // carries the same origin and a later death maps to the same key and count.
            Vec3 origin = new Vec3(entry.x, entry.y, entry.z);
            writeOrigin(spawned.getPersistentData(), origin, entry.dimension);
            writeBossSpawnPosition(spawned, origin);
            // A refused add is retried rather than dropped.
            return level.m_7967_(spawned) ? SpawnResult.SUCCESS : SpawnResult.RETRY;
        }

        /**
         * Writes the mirror of load: Entries as one compound per key, DeathCounts as one int per
         * key.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag entries = new CompoundTag();
            for (Map.Entry<String, Entry> pair : this.entries.entrySet()) {
                entries.m_128365_(pair.getKey(), pair.getValue().save());
            }
            tag.m_128365_("Entries", entries);

            CompoundTag counts = new CompoundTag();
            for (Map.Entry<String, Integer> pair : this.deathCounts.entrySet()) {
                counts.m_128405_(pair.getKey(), pair.getValue());
            }
            tag.m_128365_("DeathCounts", counts);
            return tag;
        }
    }
}
