// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permission;
    private final Consumer<Component> output;

    public CommandSourceStack(ServerLevel level, ServerPlayer player, int permission, Consumer<Component> output) {
        this.level = level;
        this.player = player;
        this.permission = permission;
        this.output = output;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The executing player, or null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // The broadcastToAdmins flag is ignored here, whereas the game also relays the message to
        // operators when it is true.
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message.copy().withStyle(ChatFormatting.RED));
    }
}
