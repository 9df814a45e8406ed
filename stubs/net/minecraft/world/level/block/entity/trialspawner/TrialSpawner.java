// Stand-in for Minecraft's TrialSpawner: its normal configuration.
package net.minecraft.world.level.block.entity.trialspawner;

import net.minecraft.util.random.WeightedList;

public class TrialSpawner {
    private TrialSpawnerConfig normalConfig = new TrialSpawnerConfig(WeightedList.of());

    public TrialSpawnerConfig normalConfig() {
        return normalConfig;
    }

    public void setNormalConfig(TrialSpawnerConfig config) {
        normalConfig = config;
    }
}
