// Stand-in for Minecraft's BlockHitResult: the block a player clicked.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public record BlockHitResult(BlockPos pos) {
    /**
     * Holds only the position; Minecraft's also keeps the clicked face.
     */
    public BlockPos getBlockPos() {
        return pos;
    }
}
