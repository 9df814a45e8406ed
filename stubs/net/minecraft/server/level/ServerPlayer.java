// Stand-in for Minecraft's ServerPlayer: a player on the server, its connection, and its clicks on entities.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public ServerLevel level() {
        return level;
    }

    public void sendOverlayMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message, true));
    }

    public void sendSystemMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message, false));
    }

    public CommandSourceStack createCommandSourceStack() {
        int permission = level.getServer().getPlayerList().isOp(this) ? 4 : 0;
        return new CommandSourceStack(level, this, permission, this::sendSystemMessage);
    }

    /** Right-click on an entity: UseEntityCallback first, then the entity's own use. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        InteractionResult result = UseEntityCallback.EVENT.invoker()
                .interact(this, level, hand, entity, new EntityHitResult());
        if (result != InteractionResult.PASS) return result;
        // Only item frames answer a right-click here; every other entity passes.
        return entity instanceof ItemFrame frame ? frame.interact(this, hand) : InteractionResult.PASS;
    }

    /** Left-click on an entity: AttackEntityCallback first; a hit frame drops what it shows. */
    public void attack(Entity target) {
        if (AttackEntityCallback.EVENT.invoker().interact(this, level, InteractionHand.MAIN_HAND, target, null)
                != InteractionResult.PASS) return;
        // The shown item is only cleared, not dropped as an item entity as in the real game.
        if (target instanceof ItemFrame frame) frame.setItem(ItemStack.EMPTY);
    }
}
