// Stand-in for Placeholder API's Placeholders: registered %namespace:path% handlers and the text parser.
package eu.pb4.placeholders.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Placeholders {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-z0-9_.-]+:[a-z0-9_./-]+?)(?:/([^%]*))?%");
    private static final Map<Identifier, PlaceholderHandler> HANDLERS = new ConcurrentHashMap<>();

    private Placeholders() {
    }

    public static void registerServer(Identifier id, PlaceholderHandler handler) {
        HANDLERS.put(id, handler);
    }

    /** Replaces each known placeholder with its value; unknown or invalid ones stay as typed. */
    public static Component parseText(Component text, ServerPlaceholderContext context) {
        Matcher matcher = PLACEHOLDER.matcher(text.getString());
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderHandler handler = HANDLERS.get(Identifier.parse(matcher.group(1)));
            PlaceholderResult result = handler == null ? null : handler.onPlaceholderRequest(context, matcher.group(2));
            String replacement = result != null && result.isValid() ? result.string() : matcher.group();
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        // The result is one plain literal built from the flattened string, so the input's colour
        // and style are lost, unlike Placeholder API, which keeps the text's structure.
        return Component.literal(out.toString());
    }

    public interface PlaceholderHandler {
        PlaceholderResult onPlaceholderRequest(ServerPlaceholderContext context, String argument);
    }
}
