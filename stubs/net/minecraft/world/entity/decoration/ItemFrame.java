// Stand-in for Minecraft's ItemFrame: hangs on a block face and shows one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemFrame extends Entity {
    private final Direction direction;
    private ItemStack item = ItemStack.EMPTY;

    /** @param pos the block the frame occupies, in front of the block it hangs on */
    public ItemFrame(ServerLevel level, BlockPos pos, Direction direction) {
        super(EntityType.byId("item_frame"), level);
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public Direction getDirection() {
        return direction;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        item = stack.copy();
    }

    /** An empty frame takes one of the held item, as in the game. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // A filled frame passes here; the game turns its item instead.
        if (!item.isEmpty() || held.isEmpty()) return InteractionResult.PASS;
        ItemStack one = held.copy();
        one.setCount(1);
        setItem(one);
        held.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
