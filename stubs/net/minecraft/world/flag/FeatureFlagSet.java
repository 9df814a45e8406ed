// Stand-in for Minecraft's FeatureFlagSet: no experimental features exist here, so every recipe is enabled.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
