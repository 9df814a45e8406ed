// Stand-in for the dedicated server's main: loads the mods through the stand-in Fabric Loader, starts the
// overworld, ticks 20 times a second and reads console lines: "stop", "reload", or a command.
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

public final class Main {
    private Main() {
    }

    /** Loads the mods into the game dir (config/ and world/ inside it) and starts the server. */
    public static MinecraftServer start(Path gameDir) throws IOException, ReflectiveOperationException {
        FabricLoader.getInstance().setGameDir(gameDir);
        FabricLoader.getInstance().loadMods();
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"));
        server.startServer();
        return server;
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(FabricLoader.getInstance().getGameDir());
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) console.add(line.trim());
            } catch (IOException e) {
                System.err.println("Console closed: " + e);
            }
            console.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done! Type a command, \"reload\" or \"stop\".");
        while (true) {
            server.tickServer();
            // A line that arrives ends the 50 ms wait early, so ticks here are not evenly spaced
            // as on the real server.
            String line = console.poll(50, TimeUnit.MILLISECONDS);
            if (line == null || line.isEmpty()) continue;
            // Unlike the real server, where "stop" and "reload" are ordinary commands, this stub
            // matches these two words itself before the command dispatcher.
            if (line.equals("stop")) break;
            if (line.equals("reload")) {
                server.reloadResources();
                System.out.println("Reloaded datapacks");
                continue;
            }
            try {
                String command = line.startsWith("/") ? line.substring(1) : line;
                server.getCommands().getDispatcher().execute(command, server.createCommandSourceStack());
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
        server.stopServer();
        System.out.println("Stopped");
    }
}
