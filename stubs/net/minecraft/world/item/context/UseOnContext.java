// Stand-in for Minecraft's UseOnContext: an item's use on a block.
package net.minecraft.world.item.context;

/**
 * Empty record; Minecraft's carries the player, hand and hit block.
 */
public record UseOnContext() {
}
