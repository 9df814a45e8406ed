// Stand-in for Minecraft's DataComponents: the item components SKE reads and writes, with their NBT forms.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;

public final class DataComponents {
    /** Every type by its name, for decoding a stack's "components" tag. */
    public static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            data -> data.copyTag(), tag -> CustomData.of((CompoundTag) tag));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            ComponentSerialization::toTag, ComponentSerialization::fromTag);
    public static final DataComponentType<ItemLore> LORE = register("lore", lore -> {
        ListTag lines = new ListTag();
        for (Component line : lore.lines()) lines.add(ComponentSerialization.toTag(line));
        return lines;
    }, tag -> {
        List<Component> lines = new ArrayList<>();
        for (Tag line : (ListTag) tag) lines.add(ComponentSerialization.fromTag(line));
        return new ItemLore(lines);
    });
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override",
            glint -> new NumericTag((byte) (glint ? 1 : 0)), tag -> ((NumericTag) tag).value().byteValue() != 0);
    /**
     * This NBT layout, with a top-level dimension string and a packed long pos, is not the game's,
     * which nests a target holding an int-array pos; a missing tracked flag reads as false here
     * but as true in the game.
     */
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = register("lodestone_tracker", tracker -> {
        CompoundTag tag = new CompoundTag();
        tracker.target().ifPresent(target -> {
            tag.putString("dimension", target.dimension().identifier().toString());
            tag.putLong("pos", target.pos().asLong());
        });
        tag.putBoolean("tracked", tracker.tracked());
        return tag;
    }, tag -> {
        CompoundTag compound = (CompoundTag) tag;
        Optional<GlobalPos> target = compound.getString("dimension").map(dimension -> GlobalPos.of(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)),
                BlockPos.of(compound.getLongOr("pos", 0L))));
        return new LodestoneTracker(target, compound.getBooleanOr("tracked", false));
    });

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>("minecraft:" + name, encoder, decoder);
        BY_NAME.put(type.name(), type);
        return type;
    }
}
