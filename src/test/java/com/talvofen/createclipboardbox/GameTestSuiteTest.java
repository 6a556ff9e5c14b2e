/*
 * Starts the GameTestServer main class in a separate JVM on this classpath, with only the mod's
 * namespace enabled. Its combined stdout and stderr go to a file under target/gametest. It waits
 * at most ten minutes, then judges the run by the "N passed, M failed" tally line and the exit
 * code.
 */
package com.talvofen.createclipboardbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Runs the mod's GameTests in the stand-in GameTest server, as NeoForge's gameTestServer run does. */
class GameTestSuiteTest {
    @Test
    void allGameTestsPass() throws Exception {
        Path gameDir = Path.of("target", "gametest").toAbsolutePath();
        Files.createDirectories(gameDir);
        Path log = gameDir.resolve("gametest-output.txt");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dneoforge.enabledGameTestNamespaces=createclipboardbox",
                "net.minecraft.gametest.framework.GameTestServer", gameDir.toString())
                .directory(gameDir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean finished = process.waitFor(10, TimeUnit.MINUTES);
        // A hung server is killed; finished stays false, so the next assertion fails with the log.
        if (!finished) process.destroyForcibly().waitFor();
        String output = Files.readString(log);

        // (?m) lets ^ and $ match one whole line, so only a line that is exactly the tally counts.
        Matcher tally = Pattern.compile("(?m)^(\\d+) passed, (\\d+) failed$").matcher(output);
        assertTrue(finished && tally.find(), () -> "No result from the GameTest server:\n" + output);
        assertEquals("0", tally.group(2), () -> "GameTests failed:\n" + output);
        // Also fails when nothing ran, since "0 passed, 0 failed" would pass the failure check.
        assertTrue(Integer.parseInt(tally.group(1)) > 0, () -> "No GameTest ran:\n" + output);
        assertEquals(0, process.exitValue(), () -> "GameTest server exit code:\n" + output);
    }
}
