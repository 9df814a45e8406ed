// Stand-in for Minecraft's Player: name, inventory, hands and sneaking.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

public abstract class Player extends Entity {
    private final String name;
    private final Inventory inventory = new Inventory();
    private boolean shiftKeyDown;

    protected Player(ServerLevel level, String name) {
        super(EntityType.byId("player"), level);
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        // The main hand always writes slot 0 in this stub, while Minecraft writes the player's
        // selected hotbar slot.
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? 0 : Inventory.SLOT_OFFHAND, stack);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }
}
