// Stand-in for Minecraft's Item: identity in the item registry, its default name and its use on a block.
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class Item {
    /** The English name the game's language file gives, e.g. player_head -> "Player Head". */
    public Component getName() {
        // Built from the id path; Minecraft returns a translatable component.
        return Component.literal(Arrays.stream(BuiltInRegistries.ITEM.getKey(this).getPath().split("_"))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining(" ")));
    }

    /** Plain items do nothing on a block. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }
}
