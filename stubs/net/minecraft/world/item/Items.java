// Stand-in for Minecraft's Items: the items SKE names, looked up in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item COMPASS = get("compass");
    public static final Item PLAYER_HEAD = get("player_head");
    public static final Item INK_SAC = get("ink_sac");
    public static final Item GLOW_INK_SAC = get("glow_ink_sac");

    private Items() {
    }

    private static Item get(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(path));
    }
}
