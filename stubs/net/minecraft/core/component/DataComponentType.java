// Stand-in for Minecraft's DataComponentType: a named item component with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> encoder;
    private final Function<Tag, T> decoder;

    DataComponentType(String name, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        this.name = name;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public String name() {
        return name;
    }

    public Tag encode(T value) {
        return encoder.apply(value);
    }

    public T decode(Tag tag) {
        return decoder.apply(tag);
    }
}
