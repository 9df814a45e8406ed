// Stand-in for Minecraft's NBT long array tag.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values.clone();
    }

    public long[] getAsLongArray() {
        // This returns a copy, whereas the game hands back its backing array.
        return values.clone();
    }

    @Override
    public Tag copy() {
        return new LongArrayTag(values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
