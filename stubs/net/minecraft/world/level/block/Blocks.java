// Stand-in for Minecraft's Blocks: the blocks SKE and its host use.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity;

public final class Blocks {
    public static final Block AIR = new Block(false, null);
    public static final Block STONE = new Block(true, null);
    public static final Block SPAWNER = new Block(true, SpawnerBlockEntity::new);
    public static final Block TRIAL_SPAWNER = new Block(true, TrialSpawnerBlockEntity::new);
    public static final Block OAK_WALL_SIGN = new WallSignBlock();

    private Blocks() {
    }
}
