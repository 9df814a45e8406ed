package com.obverix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Drives SKE on the stand-in server as the game would: start, players, ticks, what a player was told. */
final class Host {
    /**
     * Only static helpers; never instantiated.
     */
    private Host() {
    }

    /** Loads the mods (SKE's onInitialize) into a fresh game dir and starts the server. */
    static MinecraftServer start(Path gameDir) throws Exception {
        return Main.start(gameDir);
    }

    static ServerPlayer join(MinecraftServer server, String name, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(server.overworld(), name);
        // The position is set before placeNewPlayer, so the player joins at it.
        player.setPos(x, y, z);
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    static void tick(MinecraftServer server, int ticks) {
        // One tickServer call per game tick.
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
    }

    /** The texts sent to the player, action bar (overlay) or chat. */
    static List<String> messages(ServerPlayer player, boolean overlay) {
        List<String> out = new ArrayList<>();
        // Every sent packet is recorded. Only system chat packets with the requested overlay flag
        // are kept, in the order they were sent.
        player.connection.sentPackets().forEach(packet -> {
            if (packet instanceof ClientboundSystemChatPacket chat && chat.overlay() == overlay) {
                out.add(chat.content().getString());
            }
        });
        return out;
    }
}
