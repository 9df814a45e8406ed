// Stand-in for Minecraft's RandomSource.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    long nextLong();

    /**
     * The source offers only nextLong, unlike the real interface.
     */
    static RandomSource create() {
        Random random = new Random();
        return random::nextLong;
    }
}
