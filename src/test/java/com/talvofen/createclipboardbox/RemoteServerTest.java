/*
 * Runs /ccb craft and stat mode with the save's server switched to a modded or a vanilla remote
 * server. The "tick" steps give replies or the GUI macro time to act. On a modded server the
 * client sends a request and the server moves items, refusing far containers. On a vanilla server
 * the macro works through the workbench menu, using the recipe book, JEI or cell-by-cell
 * placement. world() swaps the server and applies checked text replacements. macro() holds the
 * assertions the three macro placements share, and statWorld() sets up the stat cases.
 */
package com.talvofen.createclipboardbox;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /ccb craft and stat mode on remote servers: payloads to a modded server, the GUI macro and menus on a vanilla one. */
class RemoteServerTest {
    /**
     * Main-hand entries for the stat tests: oak log x4 and stick x15.
     */
    private static final String LISTS = "{\"item\": \"minecraft:oak_log\", \"amount\": 4}, "
            + "{\"item\": \"minecraft:stick\", \"amount\": 15}";
    /**
     * Replaces the input chest's single 10-log stack, and also fills the chest 12 blocks away.
     */
    private static final String LOGS_AND_STICKS = "{\"slot\": 0, \"item\": \"minecraft:oak_log\", \"count\": 10}, "
            + "{\"slot\": 1, \"item\": \"minecraft:stick\", \"count\": 5}";

    @Test
    void moddedServerCraftsThroughThePayloadAndRefusesFarContainers() throws Exception {
        // The first craft succeeds, with 6 of 10 logs left and 2 chests out. After the output is
        // rebound to the chest at x=100, the request is refused and the input stays at 6 logs.
        String out = Game.run(world("modded", "\"blocks\": [", "\"blocks\": [{\"pos\": [100, 64, 0], "
                + "\"block\": \"minecraft:chest\"},"), "/ccb debugbind input 2 64 0",
                "/ccb debugbind output 3 64 0", "/ccb craft", "tick 5", "show block 2 64 0",
                "show block 3 64 0", "show player", "/ccb debugbind output 100 64 0", "/ccb craft", "tick 5",
                "show block 2 64 0").output();

        assertTrue(out.contains("[chat] 自动合成完成：1 种成品（其中 1 种全部完成），2 件产物放入 output\n"
                + "block 2 64 0: minecraft:chest\nslot 0: 6 minecraft:oak_log\n"
                + "block 3 64 0: minecraft:chest\nslot 0: 2 minecraft:chest"), out);
        assertTrue(out.contains("[x] minecraft:chest x2"), out);
        assertTrue(out.contains("[chat] 自动合成请求被拒绝：绑定容器超出交互范围。\n"
                + "block 2 64 0: minecraft:chest\nslot 0: 6 minecraft:oak_log\n"), out);
    }

    @Test
    void vanillaServerMacroPlacesThroughTheRecipeBook() throws Exception {
        // Both recipes the chest needs are known to the recipe book.
        macro(world("vanilla", "\"selected\": 0",
                "\"selected\": 0, \"recipes\": [\"minecraft:oak_planks\", \"minecraft:chest\"]"), "tick 200");
    }

    @Test
    void vanillaServerMacroPlacesThroughJeiWhenTheRecipeIsUnknown() throws Exception {
        String out = macro(world("vanilla", "\"jei\": false", "\"jei\": true"), "tick 200");
        assertTrue(out.contains("[chat] 检测到 JEI（服务端支持），合成摆盘将使用 JEI 快速传送。"), out);
    }

    @Test
    void vanillaServerMacroPlacesCellByCellWithoutRecipeBookOrJei() throws Exception {
        // Without recipe book or JEI, the output is still empty after 200 ticks; the extra 500 let
        // macro() see it done.
        String out = macro(world("vanilla"), "tick 200", "show block 3 64 0", "tick 500");
        assertTrue(out.contains("block 3 64 0: minecraft:chest (empty)\n"), out);
    }

    /** A second /ccb craft within 500 ms of the start is taken for a double press; later it aborts the macro. */
    @Test
    void vanillaServerMacroAbortsOnASecondCraft() throws Exception {
        // The second craft comes at once and counts as a double press. After 12 ticks, 600 ms at
        // 20 ticks per second, a third craft aborts. The output chest stays empty.
        String out = Game.run(world("vanilla"), "/ccb debugbind input 2 64 0", "/ccb debugbind output 3 64 0",
                "/ccb debugbind workbench 4 64 0", "/ccb craft", "/ccb craft", "tick 12", "/ccb craft", "/ccb debugstate",
                "tick 20", "show block 3 64 0").output();
        assertTrue(out.contains("（ESC 或再次 /ccb craft 中止）\n[chat] 已中止自动合成。\n"
                + "[chat] [CCB] instance=null（宏未运行）\nblock 3 64 0: minecraft:chest (empty)\n"), out);
    }

    /** A later product is planned on what the earlier ones left; a raw entry taken from part of a stack reaches the output. */
    @Test
    void vanillaServerMacroPlansOnWhatIsLeftAndDeliversRawEntries() throws Exception {
        // The replacements set main entries of chest x1, crafting table x1 and coal x3, with 2
        // logs and 5 coal in the input. The chest uses both logs, so the crafting table is
        // skipped. 3 of the 5 coal reach the output, leaving 2, and the coal entry is ticked.
        String out = Game.run(world("vanilla", "\"selected\": 0", "\"selected\": 0, \"recipes\": \"all\"",
                "{\"item\": \"minecraft:chest\", \"amount\": 2, \"checked\": false}", "{\"item\": \"minecraft:chest\", \"amount\": 1}, "
                + "{\"item\": \"minecraft:crafting_table\", \"amount\": 1}, {\"item\": \"minecraft:coal\", \"amount\": 3}",
                "\"count\": 10}", "\"count\": 2}, {\"slot\": 1, \"item\": \"minecraft:coal\", \"count\": 5}"),
                "/ccb debugbind input 2 64 0", "/ccb debugbind output 3 64 0", "/ccb debugbind workbench 4 64 0", "/ccb craft",
                "tick 200", "screen", "show block 2 64 0", "show block 3 64 0", "show player").output();

        Game.assertShows(out, "[chat] 原料不足，跳过 Crafting Table。 缺少原料：Oak Log x1  ",
                "[chat] 自动合成结束：仍有 1 项未完成（Crafting Table），详见日志。", "screen: none",
                "block 2 64 0: minecraft:chest\nslot 1: 2 minecraft:coal", "slot 0: 1 minecraft:chest\nslot 1: 3 minecraft:coal",
                "slot 0 create:clipboard: [x] minecraft:coal x3");
    }

    /** First without a workbench, then the macro with all three bindings: the clipboard's chest x2 after those lines. */
    private static String macro(String world, String... ticks) throws IOException, InterruptedException {
        // The first craft runs before a workbench is bound and is refused; after binding one, the
        // second starts the macro.
        List<String> lines = new ArrayList<>(List.of("/ccb debugbind input 2 64 0", "/ccb debugbind output 3 64 0",
                "/ccb craft", "/ccb debugbind workbench 4 64 0", "/ccb craft"));
        lines.addAll(List.of(ticks));
        lines.addAll(List.of("show block 2 64 0", "show block 3 64 0", "show player"));
        String out = Game.run(world, lines.toArray(String[]::new)).output();
        assertTrue(out.contains("[chat] debugbind：已绑定 OUTPUT @ 3, 64, 0\n[chat] 请先 /ccb bind workbench 绑定工作台。\n"), out);
        assertTrue(out.contains("[chat] 自动合成完成（GUI 宏）。\nblock 2 64 0: minecraft:chest (empty)\n"
                + "block 3 64 0: minecraft:chest\nslot 0: 2 minecraft:chest\n"), out);
        // The input ends empty; its 6 unused logs are in the player's inventory slot 8.
        assertTrue(out.contains("[x] minecraft:chest x2\nslot 8: 6 minecraft:oak_log\n"), out);
        return out;
    }

    @Test
    void moddedServerStatsAContainerWithinTheServersReach() throws Exception {
        // The chest 12 blocks away is counted without any screen: 10 logs tick log x4, and 5
        // sticks cut stick x15 to 10.
        String out = Game.run(statWorld("modded"), "key key.createclipboardbox.stat_toggle", "use 12 64 0", "tick 3",
                "screen", "show player").output();
        assertTrue(out.contains("[chat] 剪贴板统计：勾选 1 条，更新 1 条。\nscreen: none\n"), out);
        assertTrue(out.contains("[x] minecraft:oak_log x4\nslot 0 create:clipboard: [ ] minecraft:stick x10\n"), out);
    }

    @Test
    void vanillaServerStatsTheOpenedContainerScreen() throws Exception {
        // The vanilla server gives no screen for the chest 12 blocks away, so a hint follows; the
        // nearby chest at 2 then opens and is counted.
        String out = Game.run(statWorld("vanilla"), "key key.createclipboardbox.stat_toggle", "use 12 64 0", "tick 45",
                "use 2 64 0", "tick 5", "screen", "show player").output();
        assertTrue(out.contains("[chat] 未能打开容器界面：若这是保险柜等无 GUI 容器，需要服务器也安装本模组才能检测。\n"
                + "[chat] 剪贴板统计：勾选 1 条，更新 1 条。\nscreen: none\n"), out);
        assertTrue(out.contains("[x] minecraft:oak_log x4\nslot 0 create:clipboard: [ ] minecraft:stick x10\n"), out);
    }

    /** Clipboard oak_log x4, stick x15; chests of 10 logs and 5 sticks next to the player and 12 blocks away. */
    private static String statWorld(String server) throws IOException {
        // Puts LISTS on the clipboard, logs and sticks in the chest at 2, and adds the same chest
        // at 12 64 0.
        return world(server, "{\"item\": \"minecraft:chest\", \"amount\": 2, \"checked\": false}", LISTS,
                "{\"slot\": 0, \"item\": \"minecraft:oak_log\", \"count\": 10}", LOGS_AND_STICKS, "\"blocks\": [",
                "\"blocks\": [{\"pos\": [12, 64, 0], \"block\": \"minecraft:chest\", \"items\": [" + LOGS_AND_STICKS + "]},");
    }

    /** The example world on that server, with text replaced (pairs of what and by what); each piece must be there. */
    private static String world(String server, String... replacements) throws IOException {
        String world = Game.exampleWorld().replace("\"server\": \"integrated\"", "\"server\": \"" + server + "\"");
        for (int i = 0; i < replacements.length; i += 2) {
            // A replacement target missing from the save fails here rather than leaving the world
            // silently unchanged.
            assertTrue(world.contains(replacements[i]), replacements[i]);
            world = world.replace(replacements[i], replacements[i + 1]);
        }
        return world;
    }
}
