// Stand-in for Minecraft's SoundSource (sound categories).
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only three of the game's categories.
     */
    MASTER, PLAYERS, BLOCKS
}
