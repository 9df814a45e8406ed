// Stand-in for Minecraft's numeric NBT tags (byte, int, long, double), one record for all widths.
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }
}
