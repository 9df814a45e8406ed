// Stand-in for Minecraft's EntityHitResult: the entity a player clicked.
package net.minecraft.world.phys;

/**
 * Carries no entity, unlike Minecraft's, which holds the hit entity.
 */
public record EntityHitResult() {
}
