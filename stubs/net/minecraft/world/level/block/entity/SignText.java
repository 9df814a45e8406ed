// Stand-in for Minecraft's SignText: four lines, a dye colour and the glow; each change gives a new SignText.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public final class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean glowing;

    public SignText() {
        this(new Component[]{Component.literal(""), Component.literal(""), Component.literal(""), Component.literal("")},
                DyeColor.BLACK, false);
    }

    private SignText(Component[] messages, DyeColor color, boolean glowing) {
        this.messages = messages;
        this.color = color;
        this.glowing = glowing;
    }

    public SignText setMessage(int line, Component message) {
        Component[] next = messages.clone();
        next[line] = message;
        return new SignText(next, color, glowing);
    }

    /**
     * Always a new SignText here; Minecraft returns the same one when the colour is unchanged.
     */
    public SignText setColor(DyeColor newColor) {
        return new SignText(messages, newColor, glowing);
    }

    public SignText setHasGlowingText(boolean glow) {
        return new SignText(messages, color, glow);
    }

    public Component getMessage(int line) {
        return messages[line];
    }

    public DyeColor getColor() {
        return color;
    }
}
