/*
 * Exercises the /ske command through the dispatcher of a real server started once for the class.
 * Each test joins its own player, runs a command string, and checks both the int that execute
 * returns and the chat lines Host.messages collects. The give test covers the permission gate,
 * unknown mobs, a console source with no player, and argument suggestions. The stats test places a
 * spawner and reads back the per-mob and total counts.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.obverix.craft.SkeItems;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /ske list, give and stats through the dispatcher that SkeMod.onInitialize filled (job 17). */
class CommandTest {
    /**
     * Static and shared, so every test runs in the same world against the same detector set.
     */
    static MinecraftServer server;
    static CommandDispatcher<CommandSourceStack> dispatcher;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary game directory, so no earlier run's files or index leak in.
        server = Host.start(Files.createTempDirectory("ske-command"));
        dispatcher = server.getCommands().getDispatcher();
    }

    @Test
    void listShowsEveryCraftableDetector() throws Exception {
        ServerPlayer player = Host.join(server, "Lister", 0, 64, 0);
        // The return value must equal the active detector count, the same number list prints last.
        int count = dispatcher.execute("ske list", player.createCommandSourceStack());
        List<String> chat = Host.messages(player, false);
        assertEquals(SkeMod.detectors().active().size(), count);
        assertTrue(chat.contains("minecraft:gunpowder -> SKE Creeper"));
        assertTrue(chat.contains("minecraft:bone + minecraft:skeleton_skull -> SKE Skeleton Horse"));
        // The summary line comes after all the detector lines.
        assertEquals(count + " craftable detector(s)", chat.get(chat.size() - 1));
    }

    @Test
    void giveNeedsAGameMasterPlayerAndAKnownMob() throws Exception {
        ServerPlayer player = Host.join(server, "Giver", 0, 64, 0);
        // Not yet an operator, so the give branch's requirement rejects the input at parse time
        // with an exception.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("ske give device", player.createCommandSourceStack()));
        server.getPlayerList().op(player);
        // A new source is taken after op, because the earlier source keeps the permission level it
        // was created with.
        CommandSourceStack source = player.createCommandSourceStack();
        assertEquals(1, dispatcher.execute("ske give device", source));
        assertEquals(1, dispatcher.execute("ske give minecraft:zombie", source));
        // A fresh player's first free slots take the items in order: device in slot 0, zombie
        // cartridge in slot 1.
        assertTrue(SkeItems.isDevice(player.getInventory().getItem(0)));
        assertEquals("minecraft:zombie", SkeItems.cartridgeEntity(player.getInventory().getItem(1)));

        // An unknown mob returns 0, and its failure text is the latest message.
        assertEquals(0, dispatcher.execute("ske give minecraft:nothing", source));
        assertEquals("No SKE detector hunts minecraft:nothing", last(Host.messages(player, false)));

        List<String> console = new ArrayList<>();
        // A level-4 source with no entity passes the permission check but has no player, so give
        // fails, and the consumer captures exactly one line.
        CommandSourceStack consoleSource = new CommandSourceStack(server.overworld(), null, 4, m -> console.add(m.getString()));
        assertEquals(0, dispatcher.execute("ske give device", consoleSource));
        assertEquals(List.of("Only a player can be given SKE items"), console);

        // With "minecraft:zombie_" typed, the greedy argument's suggestions narrow to exactly
        // three ids, checked in this order.
        List<String> suggested = dispatcher.getCompletionSuggestions(dispatcher.parse("ske give minecraft:zombie_", source))
                .get().getList().stream().map(Suggestion::getText).toList();
        assertEquals(List.of("minecraft:zombie_horse", "minecraft:zombie_nautilus", "minecraft:zombie_villager"), suggested);
    }

    @Test
    void statsCountsThisDimensionByMob() throws Exception {
        // The spawner goes at a coordinate away from where the players join, and is set to blaze.
        BlockPos pos = new BlockPos(200, 30, 200);
        server.overworld().setBlock(pos, Blocks.SPAWNER.defaultBlockState(), Block.UPDATE_ALL);
        ((SpawnerBlockEntity) server.overworld().getBlockEntity(pos)).setEntityId(EntityType.byId("minecraft:blaze"), RandomSource.create());
        // Lets the server run two ticks before the command, so the new spawner is in the index
        // when stats reads it.
        Host.tick(server, 2);
        ServerPlayer player = Host.join(server, "Counter", 0, 64, 0);
        // stats returns the count for this level, here the single blaze spawner.
        assertEquals(1, dispatcher.execute("ske stats", player.createCommandSourceStack()));
        List<String> chat = Host.messages(player, false);
        assertTrue(chat.contains("minecraft:blaze: 1"));
        assertFalse(chat.isEmpty());
        assertEquals("Indexed spawners here: 1, in all dimensions: 1", last(chat));
    }

    /**
     * The latest line; throws on an empty list, which the callers above rule out.
     */
    private static String last(List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
