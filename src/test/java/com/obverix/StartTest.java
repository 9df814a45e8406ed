/*
 * Starts a server in a fresh temp directory and checks four things. It writes a default config and
 * a detectors file. It registers an ske command whose list subcommand returns the number of active
 * detectors. And when the server stops, it saves an empty spawner index as {}.
 */
package com.obverix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Job 1: the loader starts SKE from its fabric.mod.json in a fresh game dir. */
class StartTest {
    @Test
    void startWritesDefaultsRegistersTheCommandAndSavesOnStop() throws Exception {
        Path dir = Files.createTempDirectory("ske-start");
        MinecraftServer server = Host.start(dir);
        assertTrue(Files.readString(dir.resolve("config/ske/config.json")).contains("\"config-version\": 4"));
        assertTrue(Files.readString(dir.resolve("config/ske/detectors.json")).contains("YOUR detector overrides"));
        assertFalse(SkeMod.detectors().active().isEmpty());
        // execute returns the int that the command's run gives, so list must report exactly the
        // count of active detectors.
        assertEquals(SkeMod.detectors().active().size(),
                server.getCommands().getDispatcher().execute("ske list", server.createCommandSourceStack()));

        server.stopServer();
        assertEquals("{}", Files.readString(dir.resolve("world/data/ske-spawner-index.json")));
    }
}
