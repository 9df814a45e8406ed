// Stand-in for Minecraft's ServerPlayerGameMode: a player's item use and block breaking, with Fabric's events.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Right-click in the air; plain items here have no use of their own. */
    public InteractionResult useItem(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand) {
        return UseItemCallback.EVENT.invoker().interact(user, level, hand);
    }

    /** Right-click on a block: UseBlockCallback, then the block's use (dyeing a sign), then the item's. */
    public InteractionResult useItemOn(ServerPlayer user, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(user, level, hand, hit);
        if (result != InteractionResult.PASS) return result;
        if (user.level().getBlockEntity(hit.getBlockPos()) instanceof SignBlockEntity sign) {
            SignText text = sign.getText(true);
            if (stack.getItem() instanceof DyeItem dye) {
                // The dye is not used up and only the front text changes, while the real game
                // consumes one dye outside creative and dyes the side the player faces.
                sign.setText(text.setColor(dye.getDyeColor()), true);
                return InteractionResult.SUCCESS;
            }
            if (stack.is(Items.GLOW_INK_SAC) || stack.is(Items.INK_SAC)) {
                sign.setText(text.setHasGlowingText(stack.is(Items.GLOW_INK_SAC)), true);
                return InteractionResult.SUCCESS;
            }
        }
        return stack.useOn(new UseOnContext());
    }

    /** A player breaking a block, between PlayerBlockBreakEvents.BEFORE and AFTER. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
            return false;
        }
        // The block is removed with no drops, unlike in the real game.
        level.removeBlock(pos, false);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
        return true;
    }
}
