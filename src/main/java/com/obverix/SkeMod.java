/*
 * Mod entry point that loads the config and detector registry, then wires the spawner index,
 * pointer service and placard service into Fabric events. Chunk loads and spawner breaks keep the
 * index current, and interaction callbacks guard placard signs, queue item-frame checks, run the
 * census and toggle detector locks. Every server tick drives the indexer, the pointers, and, when
 * enabled or present, the placards and BlueMap. Server start loads the saved index and placards
 * and injects recipes; server stop saves both and flushes storage. A successful data-pack reload
 * swaps in a freshly loaded config.
 */
package com.obverix;

import com.obverix.compat.SkePlaceholders;
import com.obverix.craft.RecipeInjector;
import com.obverix.craft.SkeItems;
import com.obverix.detect.DetectorRegistry;
import com.obverix.index.SpawnerIndex;
import com.obverix.map.SkeBlueMap;
import com.obverix.museum.PlacardService;
import com.obverix.point.PointerService;
import com.obverix.storage.SkeStorage;

import java.time.Duration;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spawner Kinetic Energy: compasses that detect spawners and living mobs.
 */
public final class SkeMod implements ModInitializer {

    public static final String MOD_ID = "ske";
    public static final Logger LOG = LoggerFactory.getLogger("SKE");

    /**
     * Volatile because reload swaps in a whole new object; handlers call config() on each event
     * instead of caching it, so a reload takes effect on the next event.
     */
    private static volatile SkeConfig CONFIG = new SkeConfig();
    private static final DetectorRegistry DETECTORS = new DetectorRegistry();
    private static final SpawnerIndex INDEX = new SpawnerIndex();
    private static final PlacardService PLACARDS
            = new PlacardService();
    public static PlacardService placards() { return PLACARDS; }

    public static SkeConfig config() { return CONFIG; }
    public static DetectorRegistry detectors() { return DETECTORS; }
    public static SpawnerIndex index() { return INDEX; }

    @Override
    public void onInitialize() {
        CONFIG = SkeConfig.load();
        DETECTORS.loadConfigFile();   // bootstrap so starter mobs have detectors at load time
        DETECTORS.invokeEntrypoints(); // registrations win over the config file
        DetectorRegistry.registerDatapackListener(DETECTORS);

        // One pointer instance, driven only from the tick handler; census and toggleLock are
        // called statically.
        PointerService pointer = new PointerService(INDEX, DETECTORS);

        // Keep the index current as chunks wake up and spawners are removed.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, newlyGenerated) ->
                INDEX.enqueueChunk(level, chunk.getPos()));
        // Runs only for breaks reported through the player break event, and only when the broken
        // block was a spawner or a trial spawner.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            if (level instanceof ServerLevel serverLevel
                    && (state.is(Blocks.SPAWNER) || state.is(Blocks.TRIAL_SPAWNER))) {
                INDEX.remove(serverLevel, pos);
            }
        });

        // Museum protection: cartridges in item frames become display pieces.
        // Placard signs refuse any use except dyes, glow ink sacs and ink sacs.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            // FAIL cancels the use. Dyes, ink sacs and glow ink sacs fall through to PASS, so the
            // sign can still be recoloured or glowed, as the template describes.
            if (config().museumPlacards && level instanceof ServerLevel serverLevel
                    && PLACARDS.isPlacardSign(serverLevel, hit.getBlockPos())
                    && !(held.getItem() instanceof DyeItem)
                    && !held.is(Items.GLOW_INK_SAC)
                    && !held.is(Items.INK_SAC)) {
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // The frame check is only queued and the click passes, so the frame's own handling
            // goes ahead first; the player's name is handed over for the placard.
            if (config().museumPlacards && entity instanceof ItemFrame frame
                    && level instanceof ServerLevel serverLevel) PLACARDS.queueFrameCheck(serverLevel, frame, player.getName().getString());
            return InteractionResult.PASS;
        });
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Punching a frame queues the same check, because attacking can also change what the
            // frame holds.
            if (config().museumPlacards && entity instanceof ItemFrame frame
                    && level instanceof ServerLevel serverLevel) PLACARDS.queueFrameCheck(serverLevel, frame, player.getName().getString());
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            // Returning false cancels the break, which makes placard signs unbreakable while
            // placards are on.
            if (config().museumPlacards && level instanceof ServerLevel serverLevel
                    && PLACARDS.isPlacardSign(serverLevel, pos)) return false;
            return true;
        });

        // Field census: right-clicking a mob with its matching detector
        // tallies the specimen.
        // Shift = normal click, so entity interactions still work on purpose.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (player.isShiftKeyDown() || !config().censusEnabled) return InteractionResult.PASS;
            ItemStack stack = player.getItemInHand(hand);
            String entityId = SkeItems.detectorEntity(stack);
            // Compares the detector's mob id with the entity's registry key string, for example
            // "minecraft:sheep"; an item without a detector id or a dead entity passes.
            if (entityId == null || !entity.isAlive()
                    || !entityId.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())) {
                return InteractionResult.PASS;
            }
            if (player instanceof ServerPlayer serverPlayer) PointerService.census(serverPlayer, stack, entity);
            // SUCCESS is returned on both sides so the click is consumed, but only the server-side
            // player triggers the census.
            return InteractionResult.SUCCESS;
        });

        // Detector lock: shift+right-click with a detector toggles its lock.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            ItemStack stack = player.getItemInHand(hand);
            // Checked before the shift test, so a cartridge can never be used, with or without
            // shift.
            if (!SkeItems.cartridgeEntity(stack).isEmpty()) {
                // Cartridges are frame décor only.
                return InteractionResult.FAIL;
            }
            if (!player.isShiftKeyDown() || SkeItems.detectorEntity(stack) == null) {
                return InteractionResult.PASS;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                PointerService.toggleLock(serverPlayer, stack);
            }
            return InteractionResult.SUCCESS;
        });

        // BlueMap publishing is active only with BlueMap present.
        boolean bluemapPresent = FabricLoader.getInstance().isModLoaded("bluemap");
        // Presence is checked once at startup, and the same flag gates SkeBlueMap.tick below.
        if (bluemapPresent) SkeBlueMap.init();

        // PlaceholderAPI placeholders, when that mod is present.
        if (FabricLoader.getInstance().isModLoaded("placeholder-api")) {
            try {
                // Catching Throwable also covers linkage errors from the optional mod, so its
                // failure only logs and startup goes on.
                SkePlaceholders.init();
            } catch (Throwable t) {
                LOG.error("Placeholder API integration failed to initialize", t);
            }
        }

        // Drive the indexer and needles once per tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The indexer runs before the pointer in each tick, so the needles see the chunks
            // indexed during this tick.
            INDEX.tick(server);
            pointer.tick(server);
            if (config().museumPlacards) PLACARDS.tick(server);
            if (bluemapPresent) SkeBlueMap.tick(server);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Index and placards load from the world only once the server has started, and recipes
            // are injected against its data.
            INDEX.load(server);
            PLACARDS.load(server);
            RecipeInjector.inject(server, DETECTORS);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            INDEX.save(server);
            PLACARDS.save(server);
            try {
                // Waits at most 30 seconds for pending writes, including the two saves just
                // queued; a timeout or failure is logged and shutdown continues.
                SkeStorage.flush(Duration.ofSeconds(30));
            } catch (Exception failure) {
                LOG.error("Timed out while flushing SKE world ledgers", failure);
            }
        });

        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            // A failed data-pack reload leaves the current config and recipes untouched.
            if (success) reload(server);
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                SkeCommand.register(dispatcher));

        LOG.info("Spawner Kinetic Energy initialized. Measuring the unmeasurable.");
    }

    /**
     * Replaces the config, rereads the detector file and re-injects recipes; it does not call
     * invokeEntrypoints again.
     */
    public static void reload(MinecraftServer server) {
        CONFIG = SkeConfig.load();
        DETECTORS.loadConfigFile();
        RecipeInjector.inject(server, DETECTORS);
    }
}
