// Stand-in for Minecraft's WallSignBlock: a sign hanging on the solid block behind it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WallSignBlock extends HorizontalDirectionalBlock {
    public WallSignBlock() {
        super(false, SignBlockEntity::new);
    }

    @Override
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) {
        return level.getBlockState(pos.relative(state.getValue(FACING).getOpposite())).getBlock().isSolid();
    }
}
