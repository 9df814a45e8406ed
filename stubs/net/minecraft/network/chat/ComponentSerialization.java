// Stand-in for Minecraft's ComponentSerialization: text components to NBT and back.
package net.minecraft.network.chat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ComponentSerialization {
    private ComponentSerialization() {
    }

    public static Tag toTag(Component component) {
        // Always writes a compound here; the game writes unstyled text without siblings as a plain
        // string tag.
        CompoundTag tag = new CompoundTag();
        tag.putString("text", component instanceof MutableComponent m ? m.text() : component.getString());
        Style style = component.getStyle();
        if (style.getColor() != null) tag.putString("color", style.getColor().serialize());
        if (style.italic() != null) tag.putBoolean("italic", style.italic());
        if (!component.getSiblings().isEmpty()) {
            ListTag extra = new ListTag();
            for (Component sibling : component.getSiblings()) extra.add(toTag(sibling));
            tag.put("extra", extra);
        }
        return tag;
    }

    public static MutableComponent fromTag(Tag tag) {
        CompoundTag compound = (CompoundTag) tag;
        MutableComponent component = Component.literal(compound.getStringOr("text", ""));
        Style style = Style.EMPTY;
        if (compound.getString("color").isPresent()) style = style.withColor(TextColor.parseColor(compound.getStringOr("color", "")));
        if (compound.contains("italic")) style = style.withItalic(compound.getBooleanOr("italic", false));
        component.setStyle(style);
        compound.getList("extra").ifPresent(extra -> extra.forEach(sibling -> component.append(fromTag(sibling))));
        return component;
    }
}
