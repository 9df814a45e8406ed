// Stand-in for Minecraft's TextColor: an RGB value, named when it is one of the legacy colours.
package net.minecraft.network.chat;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.name().toLowerCase(Locale.ROOT)) : null;
    }

    /** Reads what {@link #serialize()} wrote: a colour name or "#RRGGBB". */
    public static TextColor parseColor(String text) {
        // Bad text throws here and non-colour names give null, while the game returns an error
        // result.
        if (text.startsWith("#")) return new TextColor(Integer.parseInt(text.substring(1), 16), null);
        return fromLegacyFormat(ChatFormatting.valueOf(text.toUpperCase(Locale.ROOT)));
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
