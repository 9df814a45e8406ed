// Stand-in for Minecraft's TagValueOutput: collects what an object saves into a compound tag.
package net.minecraft.world.level.storage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public final class TagValueOutput {
    private final CompoundTag output = new CompoundTag();

    private TagValueOutput() {
    }

    /**
     * Both arguments are ignored here; Minecraft's version uses them.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, RegistryAccess registries) {
        return new TagValueOutput();
    }

    public void store(String key, CompoundTag value) {
        output.put(key, value);
    }

    public CompoundTag buildResult() {
        return output.copy();
    }
}
