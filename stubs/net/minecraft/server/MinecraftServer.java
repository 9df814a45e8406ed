// Stand-in for Minecraft's dedicated server: its levels, players, recipes, commands, ticks and datapack reload.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final RecipeManager recipeManager = new RecipeManager();
    private final PlayerList playerList = new PlayerList();
    private final WorldData worldData = new WorldData();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Creates the overworld and the commands, loads the datapacks, then fires SERVER_STARTED. */
    public void startServer() throws IOException {
        // Only the overworld is created; the real server also creates the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext());
        loadDataPacks(dataPackResources());
        // SERVER_STARTING is never fired here, unlike Fabric on the real server, which fires it
        // before the worlds load.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One game tick: the tasks handed to the server thread, then END_SERVER_TICK. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // No START_SERVER_TICK event fires before the tasks, as it does with Fabric on the real
        // server.
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stopServer() {
        // Fires only SERVER_STOPPING; the real server also saves the worlds and then fires
        // SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    /** A datapack reload: the reload listeners, then END_DATA_PACK_RELOAD with whether they all succeeded. */
    public void reloadResources() throws IOException {
        ResourceManager resources = dataPackResources();
        // START_DATA_PACK_RELOAD is not fired before the listeners, unlike on the real server.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, resources, loadDataPacks(resources));
    }

    /** The data of world/datapacks/{pack}/data. */
    private ResourceManager dataPackResources() throws IOException {
        List<Path> dataFolders = new ArrayList<>();
        Path packs = worldDir.resolve("datapacks");
        if (Files.isDirectory(packs)) {
            try (Stream<Path> list = Files.list(packs)) {
                list.sorted().forEach(pack -> dataFolders.add(pack.resolve("data")));
            }
        }
        return new ResourceManager(dataFolders);
    }

    /** Runs the SERVER_DATA reload listeners; false, with what failed printed, when one of them throws. */
    private boolean loadDataPacks(ResourceManager resources) {
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(resources);
        try {
            for (PreparableReloadListener listener : ResourceLoader.get(PackType.SERVER_DATA).listeners()) {
                listener.reload(state, ForkJoinPool.commonPool());
            }
            return true;
        } catch (RuntimeException failure) {
            System.err.println("Failed to load datapacks: " + failure);
            return false;
        }
    }

    /** Runs the task on the server thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** The console: every permission, replies printed to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(overworld(), null, 4, message -> System.out.println(message.getString()));
    }
}
