// Stand-in for Minecraft's ItemStackTemplate: an immutable item stack description used as a recipe result.
package net.minecraft.world.item;

public final class ItemStackTemplate {
    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty stack for a template");
        return new ItemStackTemplate(stack.copy());
    }

    public ItemStack create() {
        return stack.copy();
    }
}
