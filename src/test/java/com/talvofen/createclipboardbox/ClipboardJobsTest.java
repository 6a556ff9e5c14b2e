/*
 * Plays the clipboard jobs on the example save with the main-hand clipboard's entries and stack
 * counts rewritten per test, then checks chat, container contents and clipboard slots. The
 * commands covered are /ccb expand, /ccb craft, stat mode, /ccb barrel and /ccb vault. Slot 0 is
 * the main-hand clipboard and slot 40 the off-hand one that expand writes to. BIND registers the
 * chest at 2 64 0, which holds the logs, as input and the empty chest at 3 64 0 as output.
 */
package com.talvofen.createclipboardbox;

import static com.talvofen.createclipboardbox.Game.assertShows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The clipboard jobs in singleplayer (/ccb expand, /ccb craft, stat mode, /ccb barrel|vault), played through the launcher. */
class ClipboardJobsTest {
    /**
     * Must match the save's text exactly, since world() and the tests replace it by plain string
     * search.
     */
    private static final String CHEST_X2 = "{\"item\": \"minecraft:chest\", \"amount\": 2, \"checked\": false}";
    /**
     * One step holding two lines: Game.run writes each step plus a newline, so the game reads two
     * commands.
     */
    private static final String BIND = "/ccb debugbind input 2 64 0\n/ccb debugbind output 3 64 0";

    /** The example world with the main-hand clipboard's entries in place of "chest x2". */
    private static String world(String mainEntries) throws IOException {
        return Game.exampleWorld().replace(CHEST_X2, mainEntries);
    }

    @Test
    void expandWritesTheRawMaterialsOfEveryUncheckedEntryToTheOffHand() throws Exception {
        // Chest x2 needs 16 planks, that is 4 logs, and the crafting table needs 4 planks, that is
        // 1 log. That gives 1 raw kind, 5 items; the checked oak log entry is the one skipped.
        String out = Game.run(world(CHEST_X2 + ", {\"item\": \"minecraft:crafting_table\", \"amount\": 1},"
                + " {\"item\": \"minecraft:oak_log\", \"amount\": 1, \"checked\": true}"), "/ccb expand", "show player").output();

        assertShows(out, "[chat] 已生成 1 种原料（共 5 件），写入副手剪贴板；跳过 1 条已勾选/无效条目",
                "slot 0 create:clipboard: [ ] minecraft:chest x2", "slot 40 create:clipboard: [ ] minecraft:oak_log x5");
    }

    @Test
    void craftMovesInputsThroughTheRecipesIntoTheOutputAndTicksTheEntry() throws Exception {
        // Two chests use 4 of the input's 10 logs, leaving 6; the ticked entry then leaves expand
        // nothing unchecked.
        String out = Game.run(Game.exampleWorld(), BIND, "/ccb craft", "show block 2 64 0", "show block 3 64 0",
                "show player", "/ccb expand").output();

        assertShows(out, "[chat] 自动合成完成：1 种成品（其中 1 种全部完成），2 件产物放入 output", "slot 0: 6 minecraft:oak_log",
                "slot 0: 2 minecraft:chest", "slot 0 create:clipboard: [x] minecraft:chest x2", "[chat] 没有可展开的未勾选条目。");
    }

    /** A product is counted only for the crafts its ingredients were all got for; what was got and not used goes back. */
    @Test
    void craftMakesNothingFromNothingAndReturnsWhatItDidNotUse() throws Exception {
        // Two gates need 8 sticks and 4 planks, that is 2 logs, but there is 1. That log becomes 8
        // sticks, which go back to the input, and no gate is made. For the barrel, 3 logs give 12
        // planks: 3 become 6 slabs, and 6 planks with 2 slabs make the barrel, returning 3 planks
        // and 4 slabs.
        String gates = Game.run(world("{\"item\": \"minecraft:oak_fence_gate\", \"amount\": 2}").replace("\"count\": 10", "\"count\": 1"),
                BIND, "/ccb craft", "show block 2 64 0", "show block 3 64 0").output();
        String barrel = Game.run(world("{\"item\": \"minecraft:barrel\", \"amount\": 1}").replace("\"count\": 10", "\"count\": 3"),
                BIND, "/ccb craft", "show block 2 64 0").output();

        assertShows(gates, "[chat] 自动合成完成：1 种成品（其中 0 种全部完成），0 件产物放入 output；缺少原料：Oak Log x1  ",
                "slot 0: 8 minecraft:stick", "block 3 64 0: minecraft:chest (empty)");
        assertShows(barrel, "slot 0: 3 minecraft:oak_planks", "slot 1: 4 minecraft:oak_slab");
    }

    /** Each entry is limited by the stock the entries before it left; the bottleneck shows with the debug log off too. */
    @Test
    void craftLimitsLaterEntriesByWhatEarlierOnesUsed() throws Exception {
        // The chest takes both logs as 8 planks, so the crafting table finds 0 of the 1 log it
        // needs.
        String out = Game.run(world("{\"item\": \"minecraft:chest\", \"amount\": 1}, {\"item\": \"minecraft:crafting_table\", \"amount\": 1}")
                .replace("\"count\": 10", "\"count\": 2"), "/ccb debug off", BIND, "/ccb craft", "show block 3 64 0").output();

        assertShows(out, "[chat] 自动合成完成：1 种成品（其中 1 种全部完成），1 件产物放入 output；1 种因原料不足未合成；"
                + "瓶颈：Crafting Table ← Oak Log 需要 1，实际只有 0（缺 1）  ", "slot 0: 1 minecraft:chest");
    }

    @Test
    void statModeTicksCoveredEntriesAndReducesPartlyCoveredOnes() throws Exception {
        // The chest at 2 holds 10 logs: 4 tick the first log entry, and the other 6 cut the 16-log
        // entry to 10. The sticks stay, since there are none. The empty output chest yields
        // nothing, and after the stat key again the click opens the chest.
        String out = Game.run(world("{\"item\": \"minecraft:oak_log\", \"amount\": 4}, {\"item\": \"minecraft:oak_log\", \"amount\": 16},"
                + " {\"item\": \"minecraft:stick\", \"amount\": 3}"), "key key.createclipboardbox.stat_toggle", "use 2 64 0",
                "show player", "use 3 64 0", "key key.createclipboardbox.stat_toggle", "use 2 64 0", "screen").output();

        assertShows(out, "[chat] 已进入物品检测模式：右键容器将勾选/更新剪贴板条目。", "[chat] 剪贴板统计：勾选 1 条，更新 1 条。",
                "slot 0 create:clipboard: [x] minecraft:oak_log x4", "slot 0 create:clipboard: [ ] minecraft:oak_log x10",
                "slot 0 create:clipboard: [ ] minecraft:stick x3", "[chat] 剪贴板统计：容器内没有可抵扣的原料。",
                "[chat] 已退出物品检测模式：右键容器恢复原版行为。", "screen: ContainerScreen \"Chest\"");
    }

    @Test
    void barrelAndVaultPackTheUncheckedEntriesAndCountTheSkippedOnes() throws Exception {
        // With op set, 100 logs pack as 64 + 36 into one barrel and one item vault in hotbar slots
        // 1 and 2. The checked stick entry and the text-only note make the 2 skipped entries.
        String out = Game.run(world("{\"item\": \"minecraft:oak_log\", \"amount\": 100}, {\"item\": \"minecraft:stick\", \"amount\": 3,"
                + " \"checked\": true}, {\"text\": \"note\"}").replace("\"op\": false", "\"op\": true"),
                "/ccb barrel", "/ccb vault Dev", "show player").output();

        assertShows(out, "[chat] 已生成 1 个木桶（跳过 2 条已勾选/无效条目）。", "[chat] 已生成 1 个物品库（跳过 2 条已勾选/无效条目）。",
                "slot 1 minecraft:barrel slot 0: 64 minecraft:oak_log", "slot 1 minecraft:barrel slot 1: 36 minecraft:oak_log",
                "slot 2 create:item_vault slot 0: 64 minecraft:oak_log", "slot 2 create:item_vault slot 1: 36 minecraft:oak_log");
    }

    /** Without an off-hand clipboard, bindings or enough logs, and without op or creative: each job says why it stops. */
    @Test
    void jobsRefuseWhatTheyCannotDo() throws Exception {
        // The regex removes the slot 40 item object with its leading comma, leaving no off-hand
        // clipboard, and the input drops to 1 log. Without op, /ccb barrel fails as an unknown
        // command and shows the command parser's error marker.
        String out = Game.run(Game.exampleWorld().replaceAll(",\\s*\\{\"slot\": 40[^}]*}", "").replace("\"count\": 10", "\"count\": 1"),
                "/ccb expand", "/ccb craft", BIND, "/ccb craft", "show block 2 64 0", "show player", "/ccb barrel").output();

        assertShows(out, "[chat] 副手需要手持 create:clipboard（原料表写入目标）。", "[chat] 请先 /ccb bind input 与 /ccb bind output 绑定容器。",
                "slot 0: 1 minecraft:oak_log", "slot 0 create:clipboard: [ ] minecraft:chest x2", "[chat] ccb barrel<--[HERE]");
        // Chest x2 needs 4 logs, and only 1 is in the input, hence missing 3.
        assertTrue(out.contains("1 种因原料不足未合成；瓶颈：Chest ← Oak Log 需要 4，实际只有 1（缺 3）"), out);
    }
}
