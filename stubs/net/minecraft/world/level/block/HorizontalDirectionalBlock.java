// Stand-in for Minecraft's HorizontalDirectionalBlock: a block with a horizontal FACING property.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Not abstract here, unlike Minecraft's class.
 */
public class HorizontalDirectionalBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");

    public HorizontalDirectionalBlock(boolean solid, BiFunction<BlockPos, BlockState, BlockEntity> blockEntity) {
        super(solid, blockEntity);
    }
}
