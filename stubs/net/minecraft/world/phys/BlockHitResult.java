// Stand-in for Minecraft's BlockHitResult: the block face a player clicked.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public record BlockHitResult(BlockPos pos, Direction direction) {
    public BlockPos getBlockPos() {
        return pos;
    }
}
