// Stand-in for Minecraft's text Style: a colour and the italic flag (null = inherited).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor color, Boolean italic) {
    public static final Style EMPTY = new Style(null, null);

    public TextColor getColor() {
        return color;
    }

    public Style withColor(ChatFormatting format) {
        return new Style(TextColor.fromLegacyFormat(format), italic);
    }

    public Style withColor(TextColor newColor) {
        return new Style(newColor, italic);
    }

    public Style withItalic(Boolean newItalic) {
        return new Style(color, newItalic);
    }

    public Style applyFormat(ChatFormatting format) {
        if (format.isColor()) return withColor(format);
        // Bold, underline and the other formats are dropped here, whereas the game applies them.
        return format == ChatFormatting.ITALIC ? withItalic(true) : this;
    }
}
