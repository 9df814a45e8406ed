// Stand-in for Placeholder API's PlaceholderResult: the text a placeholder gives, or why it has none.
package eu.pb4.placeholders.api;

import net.minecraft.network.chat.Component;

public final class PlaceholderResult {
    private final String text;
    private final boolean valid;

    private PlaceholderResult(String text, boolean valid) {
        this.text = text;
        this.valid = valid;
    }

    public static PlaceholderResult value(String text) {
        return new PlaceholderResult(text, true);
    }

    public static PlaceholderResult value(Component text) {
        // This stub keeps only the plain string of the Component, dropping its styling, while
        // Placeholder API keeps the text.
        return new PlaceholderResult(text.getString(), true);
    }

    public static PlaceholderResult invalid(String reason) {
        return new PlaceholderResult(reason, false);
    }

    public boolean isValid() {
        return valid;
    }

    public String string() {
        return text;
    }
}
