// Stand-in for Minecraft's SpawnData: the entity tag a spawner spawns.
package net.minecraft.world.level;

import net.minecraft.nbt.CompoundTag;

public record SpawnData(CompoundTag entityToSpawn) {
}
