/*
 * Covers /ccb debugstate, /ccb debug with its modes, and /ccb reload. It also checks the debug log
 * files a craft writes and how edits to the config file take effect between typed lines. config()
 * builds a Game.Edit, which Game.run applies after all earlier lines have played, so /ccb reload
 * placed after it sees the edited file. logs() reduces the written debug files to their reason
 * names for comparison.
 */
package com.talvofen.createclipboardbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** /ccb debugstate, /ccb debug and /ccb reload, played on the example world. */
class DebugAndConfigTest {
    /**
     * Kept as separate steps, unlike the joined string in ClipboardJobsTest.
     */
    private static final String[] BIND = {"/ccb debugbind input 2 64 0", "/ccb debugbind output 3 64 0"};

    @Test
    void debugstatePrintsTheMacroState() throws Exception {
        // Switching the save to a vanilla server with JEI makes /ccb craft start the GUI macro.
        // The first debugstate, before any craft, reports no instance; the second shows the
        // running macro's state line, which the pattern matches at a line start via (?m).
        String world = Game.exampleWorld().replace("\"integrated\"", "\"vanilla\"").replace("\"jei\": false", "\"jei\": true");
        String out = Game.run(world, "/ccb debugstate", BIND[0], BIND[1], "/ccb debugbind workbench 4 64 0",
                "/ccb craft", "/ccb debugstate").output();

        assertTrue(out.contains("[chat] [CCB] instance=null（宏未运行）\n"), out);
        assertTrue(Pattern.compile("(?m)^\\[chat] \\[CCB] state=SCAN_WAIT .* in=0/1 out=0/1 .* jei=true \\| menu=ChestMenu#")
                .matcher(out).find(), out);
    }

    @Test
    void debugDumpsAndItsModesDecideWhatCraftWrites() throws Exception {
        // A count of 1 makes each craft fail. Plain /ccb debug writes a MANUAL dump, the craft
        // under OFF writes nothing, and under ALWAYS it writes a request file and a
        // nothing-crafted file.
        Game.Result game = Game.run(Game.exampleWorld().replace("\"count\": 10", "\"count\": 1"), "/ccb debug",
                "/ccb debug off", BIND[0], BIND[1], "/ccb craft", "/ccb debug always", "/ccb craft");

        // Group 1 excludes ".log", so both the .log and the .nbt.gz beside it can be checked.
        Matcher saved = Pattern.compile("\\[chat] Auto-craft debug log saved: (.+)\\.log\n").matcher(game.output());
        assertTrue(saved.find(), game.output());
        assertTrue(Files.exists(Path.of(saved.group(1) + ".log")) && Files.exists(Path.of(saved.group(1) + ".nbt.gz")));
        assertTrue(game.output().contains("[chat] Auto-craft debug log disabled.\n"), game.output());
        assertTrue(game.output().contains("[chat] Auto-craft debug log mode ALWAYS, directory "
                + game.gameDir().toAbsolutePath().resolve("logs/createclipboardbox") + "\n"), game.output());
        // nothing from the craft while OFF; request and failure from the craft while ALWAYS
        assertEquals(List.of("CLIENT_REQUEST.log", "CLIENT_REQUEST.nbt.gz", "MANUAL.log", "MANUAL.nbt.gz",
                "NOTHING_CRAFTED.log", "NOTHING_CRAFTED.nbt.gz"), logs(game));
    }

    @Test
    void failureModeSkipsSuccessAndTheJvmPropertyOutranksAReloadedConfig() throws Exception {
        // The config is edited to ALWAYS and reloaded, yet the successful craft leaves only the
        // request files, as the JVM property's FAILURE mode holds.
        Game.Result game = Game.run(List.of("-Dcreateclipboardbox.debugLog=FAILURE"), Game.exampleWorld(),
                config("debugLogMode = \"FAILURE\"", "debugLogMode = \"ALWAYS\""), "/ccb reload", BIND[0], BIND[1], "/ccb craft");

        assertTrue(game.output().contains("[chat] 自动合成完成：1 种成品（其中 1 种全部完成），2 件产物放入 output\n"), game.output());
        assertEquals(List.of("CLIENT_REQUEST.log", "CLIENT_REQUEST.nbt.gz"), logs(game));
    }

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        // Before the edit, chest x2 expands to 4 logs. With oak planks forced raw, it stops at 16
        // planks (2 × 8). With the log mode set to OFF, the craft leaves no logs directory.
        Game.Result game = Game.run(Game.exampleWorld(), "/ccb expand",
                config("\"create:andesite_alloy\"]", "\"create:andesite_alloy\", \"minecraft:oak_planks\"]",
                        "debugLogMode = \"FAILURE\"", "debugLogMode = \"OFF\""),
                "/ccb reload", "/ccb expand", "show player", BIND[0], BIND[1], "/ccb craft");

        assertTrue(game.output().contains("[chat] 已生成 1 种原料（共 4 件），写入副手剪贴板\n"), game.output());
        assertTrue(game.output().contains("[chat] 配置已热加载（forceRawItems 等已生效）。\n"), game.output());
        assertTrue(game.output().contains("slot 40 create:clipboard: [ ] minecraft:oak_planks x16\n"), game.output());
        assertEquals(List.of(), logs(game));
    }

    @Test
    void reloadRetakesTheCreativeIngredientsAndReportsABrokenFile() throws Exception {
        // With creative ingredients forced raw, stick x4 stays as sticks; without it, 4 sticks
        // need 2 planks, which still need one whole log. The last edit leaves an unclosed TOML
        // array, so the final reload reports failure.
        String world = Game.exampleWorld().replace("\"minecraft:chest\", \"amount\": 2", "\"minecraft:stick\", \"amount\": 4");
        String out = Game.run(world, "/ccb expand", "show player",
                config("forceRawCreativeIngredients = true", "forceRawCreativeIngredients = false"),
                "/ccb reload", "/ccb expand", "show player",
                config("debugLogMode = \"FAILURE\"", "debugLogMode = [\"FAILURE\""), "/ccb reload").output();

        assertTrue(out.contains("slot 40 create:clipboard: [ ] minecraft:stick x4\n"), out);
        assertTrue(out.contains("slot 40 create:clipboard: [ ] minecraft:oak_log x1\n"), out);
        assertTrue(out.endsWith("[chat] 配置热加载失败，详见日志。\n"), out);
    }

    /** A player editing the config file: each pair is a text and what it becomes. */
    private static Game.Edit config(String... fromTo) {
        // Runs inside the game run at its place in the input; String.replace swaps every
        // occurrence and leaves the file as it was if the text is absent.
        return dir -> {
            Path file = dir.resolve("config/createclipboardbox-common.toml");
            String text = Files.readString(file);
            // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
            // on the last one.
            for (int i = 0; i < fromTo.length; i += 2) text = text.replace(fromTo[i], fromTo[i + 1]);
            Files.writeString(file, text);
        };
    }

    /** The debug log files written, by reason. */
    private static List<String> logs(Game.Result game) throws IOException {
        Path dir = game.gameDir().resolve("logs/createclipboardbox");
        // No directory means no debug log was written at all.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            // Strips the "craft-" prefix with its digits and dashes, so names compare by reason;
            // sorting makes the order independent of Files.list.
            return files.map(f -> f.getFileName().toString().replaceFirst("^craft-[\\d-]+-", "")).sorted().toList();
        }
    }
}
