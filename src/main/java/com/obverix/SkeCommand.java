/*
 * Registers a Brigadier command tree rooted at SkeMod.MOD_ID with three branches: list, give and
 * stats. list prints each active detector's recipe and returns how many there are. give hands a
 * game-master player the device, or a cartridge for a typed mob id. stats reports indexed spawners
 * per mob in the caller's level, plus the total across all dimensions. Detector and spawner data
 * come from SkeMod.detectors() and SkeMod.index(), and every handler returns an int that
 * dispatcher.execute hands back to the caller.
 */
package com.obverix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.obverix.craft.SkeItems;
import com.obverix.detect.Detector;
import com.obverix.detect.DetectorRegistry;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** /ske list, /ske give device|&lt;entity&gt; and /ske stats. */
public final class SkeCommand {
    /** Game-master level, the one vanilla asks for /give. */
    private static final int GIVE_PERMISSION = 2;

    /**
     * Only static members, so the class is never instantiated.
     */
    private SkeCommand() {
    }

    /**
     * The permission check on give covers both of its children, so a source below level 2 fails at
     * parse time with a CommandSyntaxException rather than getting a 0 result. The entity argument
     * is greedy, so it takes the rest of the input, and its suggestions come from the registry's
     * entity ids, narrowed to those matching what was typed.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal(SkeMod.MOD_ID)
                .then(Commands.literal("list").executes(context -> list(context.getSource())))
                .then(Commands.literal("give").requires(source -> source.hasPermission(GIVE_PERMISSION))
                        // The literal is tried before the argument, so "device" never reads as an entity id.
                        .then(Commands.literal("device")
                                .executes(context -> give(context.getSource(), SkeItems.buildDevice())))
                        .then(Commands.argument("entity", StringArgumentType.greedyString())
                                .suggests((context, builder) ->
                                        SharedSuggestionProvider.suggest(SkeMod.detectors().entityIds(), builder))
                                .executes(context -> giveCartridge(context.getSource(),
                                        StringArgumentType.getString(context, "entity")))))
                .then(Commands.literal("stats").executes(context -> stats(context.getSource()))));
    }

    /**
     * Sends one line per active detector, then a closing count line, and returns that count; with
     * no detectors it still sends "0 craftable detector(s)" and returns 0.
     */
    private static int list(CommandSourceStack source) {
        List<Detector> active = SkeMod.detectors().active();
        for (Detector detector : active) {
            // Items are joined in their listed order, e.g. "minecraft:bone +
            // minecraft:skeleton_skull", unlike itemsKey, which sorts them.
            String items = detector.items().stream().map(Identifier::toString).collect(Collectors.joining(" + "));
            // Only a null head name drops the suffix; any other value is shown quoted.
            String head = detector.headName() == null ? "" : " named \"" + detector.headName() + "\"";
            source.sendSuccess(() -> Component.literal(items + head + " -> " + detector.displayName()), false);
        }
        source.sendSuccess(() -> Component.literal(active.size() + " craftable detector(s)"), false);
        return active.size();
    }

    /**
     * The raw typed string is the lookup key; an unknown id such as "minecraft:nothing" gets a
     * failure message and 0, and no item is built.
     */
    private static int giveCartridge(CommandSourceStack source, String entityId) {
        DetectorRegistry detectors = SkeMod.detectors();
        Detector detector = detectors.byEntity(entityId);
        if (detector == null) {
            source.sendFailure(Component.literal("No SKE detector hunts " + entityId));
            return 0;
        }
        return give(source, SkeItems.buildCartridge(detector));
    }

    /**
     * Returns 1 after adding the stack, or 0 when the source has no player or the inventory
     * refuses the stack.
     */
    private static int give(CommandSourceStack source, ItemStack stack) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal("Only a player can be given SKE items"));
            return 0;
        }
        // Read before the add, because Inventory.add can shrink the stack as it moves items in,
        // which would change its name afterwards.
        Component name = stack.getHoverName();
        if (!player.getInventory().add(stack)) {
            source.sendFailure(Component.literal("No room in the inventory for " + name.getString()));
            return 0;
        }
        // Broadcast to other operators, unlike the read-only list and stats output.
        source.sendSuccess(() -> Component.literal("Gave " + name.getString() + " to " + player.getName().getString()), true);
        return 1;
    }

    /**
     * Copies the counts into a TreeMap, so lines come out sorted by mob id. One blaze spawner
     * gives "minecraft:blaze: 1" and then "Indexed spawners here: 1, in all dimensions: 1", and
     * the method returns 1.
     */
    private static int stats(CommandSourceStack source) {
        Map<String, Integer> here = new TreeMap<>(SkeMod.index().counts(source.getLevel()));
        here.forEach((entity, count) -> source.sendSuccess(() -> Component.literal(entity + ": " + count), false));
        // Summed from the same copy that was printed, so the total matches the lines above it.
        int sum = here.values().stream().mapToInt(Integer::intValue).sum();
        source.sendSuccess(() -> Component.literal("Indexed spawners here: " + sum
                + ", in all dimensions: " + SkeMod.index().totalCount()), false);
        return sum;
    }
}
