package com.talvofen.createclipboardbox;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Plays the stand-in launcher as a player does: a world save, typed lines on stdin, what the player sees on stdout. */
final class Game {
    /** What the player saw, and the game directory (config, logs, screenshots). */
    record Result(String output, Path gameDir) {
    }

    private Game() {
    }

    static String exampleWorld() throws IOException {
        return Files.readString(Path.of("example/world.json"));
    }

    /** Starts a fresh game (new game directory under target/) on the save, types the lines, then quits. */
    static Result run(String worldJson, String... lines) throws IOException, InterruptedException {
        Files.createDirectories(Path.of("target"));
        Path dir = Files.createTempDirectory(Path.of("target"), "game-");
        Path world = Files.writeString(dir.resolve("world.json"), worldJson);
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", world.toString(), "--gameDir", dir.toString())
                .redirectError(dir.resolve("stderr.log").toFile()).start();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) in.write(line + "\n");
            in.write("quit\n");
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        if (process.exitValue() != 0) throw new IllegalStateException("game exited with " + process.exitValue()
                + ", see " + dir.resolve("stderr.log") + "\n" + output);
        return new Result(output, dir);
    }
}
