/*
 * Injects at the start of ItemStack.useOn and, for any stack SkeItems.cartridgeEntity reports as a
 * cartridge, cancels the use with FAIL.
 */
package com.obverix.mixin;

import com.obverix.craft.SkeItems;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class SkeItemStackMixin {
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void ske$preventCartridgeUseOn(UseOnContext context, CallbackInfoReturnable<InteractionResult> callback) {
        // Cast through Object compiles because the mixin class is not an ItemStack in source.
        ItemStack self = (ItemStack) (Object) this;
        if (!SkeItems.cartridgeEntity(self).isEmpty()) {
            callback.setReturnValue(InteractionResult.FAIL);
        }
    }
}
