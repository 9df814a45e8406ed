// Stand-in for Minecraft's WorldData: the world's settings, here its enabled features.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;

public final class WorldData {
    private final FeatureFlagSet enabledFeatures = new FeatureFlagSet();

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }
}
