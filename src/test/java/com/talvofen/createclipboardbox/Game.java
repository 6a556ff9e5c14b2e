package com.talvofen.createclipboardbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Plays the stand-in launcher as a player does: a world save, typed lines on stdin, what the player sees on stdout. */
final class Game {
    /** What the player saw, and the game directory (config, logs, screenshots). */
    record Result(String output, Path gameDir) {
    }

    private Game() {
    }

    /** Fails unless each line appears, whole, in what the player saw. */
    static void assertShows(String output, String... lines) {
        // The appended "\n" pins the line's end. A match may still begin mid-line.
        for (String line : lines)
            org.junit.jupiter.api.Assertions.assertTrue(output.contains(line + "\n"), () -> "missing \"" + line + "\" in:\n" + output);
    }

    static String exampleWorld() throws IOException {
        // Relative path: tests must run from the project root.
        return Files.readString(Path.of("example/world.json"));
    }

    /** A player's act between input lines, on the game directory (editing the config file in a text editor). */
    interface Edit {
        void apply(Path gameDir) throws IOException;
    }

    /** Starts a fresh game (new game directory under target/) on the save, types the lines, then quits. */
    static Result run(String worldJson, Object... input) throws IOException, InterruptedException {
        return run(List.of(), worldJson, input);
    }

    /** The same with JVM options for the game (-Dkey=value); an {@link Edit} in the input runs once the game has
     *  played the lines before it. */
    static Result run(List<String> jvmOptions, String worldJson, Object... input) throws IOException, InterruptedException {
        // createTempDirectory needs the parent to exist.
        Files.createDirectories(Path.of("target"));
        Path dir = Files.createTempDirectory(Path.of("target"), "game-");
        Path world = Files.writeString(dir.resolve("world.json"), worldJson);
        // Same Java and classpath as the tests, headless so no window opens.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path")));
        command.addAll(jvmOptions);
        command.addAll(List.of("net.minecraft.client.main.Main", world.toString(), "--gameDir", dir.toString()));
        // stderr goes to a file so its pipe never fills and stalls the game.
        Process process = new ProcessBuilder(command).redirectError(dir.resolve("stderr.log").toFile()).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringWriter output = new StringWriter();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            int edits = 0;
            for (Object step : input) {
                if (step instanceof Edit edit) {
                    // an unknown input as a marker: its answer comes once the lines before it are played
                    String marker = "#edit" + ++edits;
                    in.write(marker + "\n");
                    in.flush();
                    // Reads until the game's answer quotes the unknown marker. Lines typed before
                    // it have then been played and their output kept. If stdout ends first, the
                    // edit still runs.
                    for (String line; (line = out.readLine()) != null && !line.contains('"' + marker + '"'); )
                        output.append(line).append('\n');
                    edit.apply(dir);
                } else {
                    in.write(step + "\n");
                }
            }
            // Closing the writer after quit ends stdin.
            in.write("quit\n");
        }
        // Blocks until stdout closes, so the 60 s wait below only starts after that.
        out.transferTo(output);
        // A game still running is killed, and its exit value then decides the check below.
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        if (process.exitValue() != 0) throw new IllegalStateException("game exited with " + process.exitValue()
                + ", see " + dir.resolve("stderr.log") + "\n" + output);
        return new Result(output.toString(), dir);
    }
}
