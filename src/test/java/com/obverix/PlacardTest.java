/*
 * Checks the placard: a wall sign SKE puts below a wall item frame that holds a cartridge. The
 * tests cover its text, colour and facing, when it is refused, that it resists editing and
 * breaking, and that it is saved to world/data/ske-placards.json and still protected after a
 * restart. hang is the common path: it spawns the frame, lets the player put the cartridge in with
 * interactOn, and ticks once so SKE's check runs. Each placement uses its own x position so frames
 * and signs don't affect one another.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obverix.craft.SkeItems;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14: museum placards below wall item frames that hold cartridges. */
class PlacardTest {
    /**
     * Kept so the restart test can read the saved placard file and start a second server on the
     * same world.
     */
    private static Path dir;
    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("ske-placard");
        server = Host.start(dir);
        level = server.overworld();
    }

    private static ItemStack cartridge(String mob) {
        ItemStack cart = SkeItems.buildCartridge(SkeMod.detectors().byEntity(mob));
        CustomData.update(DataComponents.CUSTOM_DATA, cart, tag -> {
            tag.putInt("ske_count", 3);
            tag.putInt("ske_mob_count", 5);
        });
        return cart;
    }

    /** A frame at pos facing dir; the player puts the cartridge in it and a tick runs the check. */
    private static ItemFrame hang(ServerPlayer player, BlockPos pos, Direction dir, ItemStack cart) {
        // The frame hangs on the wall opposite dir, so dir is also the way the placard must face.
        ItemFrame frame = new ItemFrame(level, pos, dir);
        level.addFreshEntity(frame);
        player.setItemInHand(InteractionHand.MAIN_HAND, cart);
        player.interactOn(frame, InteractionHand.MAIN_HAND);
        // The placard check runs on a server tick, not at the moment of interaction.
        server.tickServer();
        return frame;
    }

    /** Stone wall behind the frame and behind the sign spot below it. */
    private static void wall(BlockPos pos, Direction dir) {
        // The block behind a frame facing EAST is west of it, so pos.relative(dir.getOpposite())
        // is the wall.
        level.setBlock(pos.relative(dir.getOpposite()), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The sign spot below also needs its own wall block to hang on.
        level.setBlock(pos.below().relative(dir.getOpposite()), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
    }

    private static InteractionResult use(ServerPlayer player, BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // A hit result on the spot itself, standing for a right-click on the placard.
        return player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(pos));
    }

    @Test
    void cartridgeInWallFrameGetsPlacardThatGoesWhenEmptied() {
        ServerPlayer player = Host.join(server, "Curator", 0, 64, 0);
        BlockPos pos = new BlockPos(10, 65, 10);
        wall(pos, Direction.EAST);
        ItemFrame frame = hang(player, pos, Direction.EAST, cartridge("minecraft:zombie"));

        BlockPos spot = pos.below();
        // The sign's FACING matches the frame's, EAST here.
        assertTrue(level.getBlockState(spot).is(Blocks.OAK_WALL_SIGN));
        assertEquals(Direction.EAST, level.getBlockState(spot).getValue(HorizontalDirectionalBlock.FACING));
        SignText text = ((SignBlockEntity) level.getBlockEntity(spot)).getText(true);
        assertEquals("SKE Zombie", text.getMessage(0).getString());
        // The second line names the player who put in the cartridge.
        assertEquals("by Curator", text.getMessage(1).getString());
        assertEquals("5 counted", text.getMessage(2).getString());
        assertEquals("3 spawners found", text.getMessage(3).getString());
        assertEquals(DyeColor.GREEN, text.getColor()); // the zombie cartridge's name is green

        // Swapped for another mob's cartridge in one tick: the sign stays through validation.
        player.attack(frame);
        // Removing the cartridge and inserting another with no tick in between keeps the frame
        // full at every check.
        player.setItemInHand(InteractionHand.MAIN_HAND, cartridge("minecraft:skeleton"));
        player.interactOn(frame, InteractionHand.MAIN_HAND);
        // After 101 ticks the first line names the skeleton, so the placard follows the new
        // cartridge.
        for (int i = 0; i < 101; i++) server.tickServer();
        assertEquals("SKE Skeleton", ((SignBlockEntity) level.getBlockEntity(spot)).getText(true).getMessage(0).getString());

        player.attack(frame);
        // One tick with an empty frame turns the spot back to air.
        server.tickServer();
        assertTrue(level.getBlockState(spot).isAir());
    }

    @Test
    void placardRulesFloorOccupiedEditingDyesAndBreaking() {
        ServerPlayer player = Host.join(server, "Keeper", 0, 64, 0);
        // Floor frame: the spot below is air and could hold a sign facing up, so only the floor rule stops it.
        BlockPos floor = new BlockPos(30, 65, 10);
        // Stone two below the frame supports a standing sign in the spot directly below it.
        level.setBlock(floor.below().below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        hang(player, floor, Direction.UP, cartridge("minecraft:skeleton"));
        assertTrue(level.getBlockState(floor.below()).isAir());

        // Occupied spot: the block there stays and is no placard.
        BlockPos occupied = new BlockPos(40, 65, 10);
        wall(occupied, Direction.NORTH);
        // A block already in the spot is never replaced.
        level.setBlock(occupied.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        hang(player, occupied, Direction.NORTH, cartridge("minecraft:skeleton"));
        assertTrue(level.getBlockState(occupied.below()).is(Blocks.STONE));
        // destroyBlock returns true: this stone was never a placard, so it breaks normally.
        assertTrue(player.gameMode.destroyBlock(occupied.below()));

        // No wall behind the spot: nothing to hang a sign on.
        BlockPos bare = new BlockPos(50, 65, 10);
        // Stone south of the frame is only the frame's own wall. The block behind the spot below
        // is still air.
        level.setBlock(bare.relative(Direction.SOUTH), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        hang(player, bare, Direction.NORTH, cartridge("minecraft:skeleton"));
        assertTrue(level.getBlockState(bare.below()).isAir());

        BlockPos pos = new BlockPos(60, 65, 10);
        wall(pos, Direction.NORTH);
        hang(player, pos, Direction.NORTH, cartridge("minecraft:skeleton"));
        BlockPos spot = pos.below();
        // An empty hand on the placard returns FAIL, so the sign text can't be opened for editing.
        assertEquals(InteractionResult.FAIL, use(player, spot, ItemStack.EMPTY));
        // Red dye on it returns SUCCESS.
        assertEquals(InteractionResult.SUCCESS, use(player, spot, Host.stack("red_dye")));

        // A player can't break the placard; destroyBlock returns false and the sign stays.
        assertFalse(player.gameMode.destroyBlock(spot));
        assertTrue(level.getBlockState(spot).is(Blocks.OAK_WALL_SIGN));
    }

    @Test
    void placardRestoredFromSavedRegistryIsStillProtected() throws Exception {
        ServerPlayer player = Host.join(server, "Archivist", 0, 64, 0);
        BlockPos pos = new BlockPos(80, 65, 10);
        wall(pos, Direction.NORTH);
        ItemFrame frame = hang(player, pos, Direction.NORTH, cartridge("minecraft:spider"));
        BlockPos spot = pos.below();
        assertTrue(level.getBlockState(spot).is(Blocks.OAK_WALL_SIGN));

        // Stopping the server writes the placard registry to the world's data folder.
        server.stopServer();
        String saved = Files.readString(dir.resolve("world/data/ske-placards.json"));
        assertTrue(saved.contains(frame.getUUID().toString()) && saved.contains("Archivist"), saved);
        // The old server forgets it (no save until the next validation), so only the file can restore it.
        player.attack(frame);
        server.tickServer();

        // A new server on the same world dir; its world still has the sign where it stood.
        MinecraftServer next = new MinecraftServer(dir.resolve("world"));
        next.startServer();
        ServerLevel nextLevel = next.overworld();
        // Flag 3 is Block.UPDATE_ALL. The sign is put back by hand at the spot the registry
        // recorded.
        nextLevel.setBlock(spot, Blocks.OAK_WALL_SIGN.defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.NORTH), 3);
        ServerPlayer visitor = Host.join(next, "Visitor", 0, 64, 0);
        // The visitor never placed anything there, yet the break is refused, so protection comes
        // from the restored registry.
        assertFalse(visitor.gameMode.destroyBlock(spot));
        assertTrue(nextLevel.getBlockState(spot).is(Blocks.OAK_WALL_SIGN));
    }
}
