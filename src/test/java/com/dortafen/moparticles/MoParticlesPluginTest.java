package com.dortafen.moparticles;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as a console or the player runs it on the stand-in server. */
class MoParticlesPluginTest {

    @TempDir
    Path workingDirectory;

    @Test
    void listNamesTheLoadedEffects() throws Exception {
        TestServer test = new TestServer(workingDirectory).enable();

        String listed = test.console("moparticles list");

        assertTrue(listed.contains("Loaded effects: 3"), listed);
        assertTrue(listed.contains("moparticles:fire, moparticles:loading, moparticles:rainbow"), listed);
    }
}
