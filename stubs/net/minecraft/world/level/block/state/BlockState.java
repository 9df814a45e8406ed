// Stand-in for Minecraft's BlockState: a block with property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public <T> BlockState setValue(Property<T> property, T value) {
        Map<Property<?>, Object> next = new HashMap<>(values);
        // Any property is accepted here, whereas Minecraft throws for one the block does not have.
        next.put(property, value);
        return new BlockState(block, next);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        // A missing property gives null here; Minecraft throws.
        return (T) values.get(property);
    }

    public boolean canSurvive(Level level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState other && block == other.block && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }
}
