// Stand-in for Placeholder API's server context: the player a text is for, when there is one.
package eu.pb4.placeholders.api;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record ServerPlaceholderContext(ServerPlayer player) {
    public static ServerPlaceholderContext of(MinecraftServer server) {
        // Ignores server, which Placeholder API keeps.
        return new ServerPlaceholderContext(null);
    }

    public static ServerPlaceholderContext of(ServerPlayer player) {
        return new ServerPlaceholderContext(player);
    }

    public boolean hasPlayer() {
        return player != null;
    }
}
