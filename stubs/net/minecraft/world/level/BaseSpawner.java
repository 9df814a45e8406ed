// Stand-in for Minecraft's BaseSpawner: the mob a spawner spawns, saved as SpawnData.entity.id.
package net.minecraft.world.level;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueOutput;

public class BaseSpawner {
    private SpawnData nextSpawnData = new SpawnData(new CompoundTag());

    public void setEntityId(EntityType<?> type) {
        CompoundTag entity = new CompoundTag();
        entity.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        nextSpawnData = new SpawnData(entity);
    }

    /**
     * Only SpawnData is written here; Minecraft's save also stores the delays, spawn potentials
     * and spawn ranges.
     */
    public void save(TagValueOutput output) {
        CompoundTag spawnData = new CompoundTag();
        spawnData.put("entity", nextSpawnData.entityToSpawn().copy());
        output.store("SpawnData", spawnData);
    }
}
