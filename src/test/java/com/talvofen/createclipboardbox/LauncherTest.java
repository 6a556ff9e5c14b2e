/*
 * Starts a game on the unmodified example save, runs /ccb list, then reads
 * createclipboardbox-common.toml from the run's game directory with NightConfig's TOML parser. It
 * checks the chat reply for an empty binding list and every default value the file holds after
 * that first start.
 */
package com.talvofen.createclipboardbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

class LauncherTest {
    @Test
    void startsOnTheExampleWorldAndRunsAChatCommand() throws Exception {
        Game.Result game = Game.run(Game.exampleWorld(), "/ccb list");

        assertTrue(game.output().contains("[chat] 当前没有绑定任何方块。"), game.output());
        Config config = TomlFormat.instance().createParser()
                .parse(game.gameDir().resolve("config/createclipboardbox-common.toml"), (path, format) -> false);
        // The defaults later tests rely on; DebugAndConfigTest edits "\"create:andesite_alloy\"]"
        // and the FAILURE mode by exact text.
        assertEquals(List.of("minecraft:slime_ball", "minecraft:andesite", "create:andesite_alloy"), config.get("forceRawItems"));
        assertEquals(true, config.get("forceRawCreativeIngredients"));
        assertEquals(List.of("minecraft:oak*", "minecraft:stripped_oak*", "create:cardboard", "create:*_sheet",
                "create:framed_glass"), config.get("preferredItems"));
        assertEquals(64, config.<Integer>get("macroMaxSetsPerPacket"));
        assertEquals(1, config.<Integer>get("macroTickWait"));
        assertEquals("FAILURE", config.get("debugLogMode"));
    }
}
