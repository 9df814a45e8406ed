// Stand-in for Minecraft's Block: solidity, placement rule and the block entity it carries.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** setBlock flag: update neighbours and notify clients. */
    public static final int UPDATE_ALL = 3;

    private final boolean solid;
    private final BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;
    private final BlockState defaultState = new BlockState(this, Map.of());

    public Block(boolean solid, BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        this.solid = solid;
        this.blockEntity = blockEntity;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return true;
    }

    /** The block entity placed with this block, or null for none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntity == null ? null : blockEntity.apply(pos, state);
    }
}
