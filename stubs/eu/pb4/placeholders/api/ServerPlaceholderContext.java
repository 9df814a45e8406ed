// Stand-in for Placeholder API's server context: the server and, when there is one, the player a text is for.
package eu.pb4.placeholders.api;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record ServerPlaceholderContext(MinecraftServer server, ServerPlayer player) {
    public static ServerPlaceholderContext of(MinecraftServer server) {
        return new ServerPlaceholderContext(server, null);
    }

    public static ServerPlaceholderContext of(ServerPlayer player) {
        return new ServerPlaceholderContext(player.level().getServer(), player);
    }

    public boolean hasPlayer() {
        return player != null;
    }
}
