/*
 * Drives a fresh game per test through Game.run with bind-key presses, use-clicks and /ccb
 * commands, then checks the chat, the /ccb list lines, the outline boxes and the opened screen.
 * world() adds three blocks to the example save: stone at 1 64 2, a second crafting table at 5 64
 * 0 and an item vault at 6 64 0. The save already has chests at 2 and 3 and a crafting table at 4.
 * chat() reduces the output to the chat messages, so tests can compare whole sequences or index
 * slices of them. Listing rows and "screen:" or "box" lines are not chat, so they are checked on
 * the raw output.
 */
package com.talvofen.createclipboardbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Binding containers and the workbench: the bind keys and modes, use-clicks, /ccb list|debugbind|unbind all, outlines, logout. */
class BindingTest {
    /**
     * Each constant is typed as a "key <binding id>" line, which presses that bind key once.
     */
    private static final String INPUT = "key key.createclipboardbox.toggle_input", OUTPUT = "key key.createclipboardbox.toggle_output",
            WORKBENCH = "key key.createclipboardbox.toggle_workbench", UNBIND = "key key.createclipboardbox.toggle_unbind";

    /** The example world (chests at 2 and 3, crafting table at 4) with stone, a second crafting table and an item vault. */
    private static String world() throws Exception {
        // Inserts the three blocks right after the opening of the block array, so the save's own
        // blocks follow them; this depends on the save containing exactly that text.
        return Game.exampleWorld().replace("\"blocks\": [", "\"blocks\": [{\"pos\": [1, 64, 2], \"block\": \"minecraft:stone\"},"
                + "{\"pos\": [5, 64, 0], \"block\": \"minecraft:crafting_table\"}, {\"pos\": [6, 64, 0], \"block\": \"create:item_vault\"},");
    }

    private static List<String> chat(Game.Result game) {
        // substring(7) drops the seven-character "[chat] " prefix; lines without it are dropped
        // entirely.
        return Arrays.stream(game.output().split("\n")).filter(l -> l.startsWith("[chat] ")).map(l -> l.substring(7)).toList();
    }

    @Test
    void bindKeysAndCommandsEnterSwitchAndLeaveTheModes() throws Exception {
        // The key or command of the active mode leaves it, and another mode's key or command
        // switches to that mode. So /ccb bind output leaves OUTPUT, while /ccb unbind after INPUT
        // enters unbind mode and the UNBIND key then leaves it. The final use-click runs with no
        // mode active.
        Game.Result game = Game.run(world(), INPUT, OUTPUT, "/ccb bind output", WORKBENCH, UNBIND, "/ccb bind input",
                "/ccb unbind", UNBIND, "use 2 64 0", "screen");

        assertEquals(List.of("已进入 INPUT 绑定模式：右键容器注册为输入；再按 Insert 或 /ccb bind input 退出。",
                "已切换至 OUTPUT 绑定模式：右键容器注册为输出；再按 Home 或 /ccb bind output 退出。",
                "已退出 OUTPUT 绑定模式。",
                "已进入 WORKBENCH 绑定模式：右键工作台（合成台）绑定一次并自动退出。",
                "已进入解绑模式：右键容器/工作台取消绑定（可连续解绑）；再按 Delete 或 /ccb unbind 退出。",
                "已切换至 INPUT 绑定模式：右键容器注册为输入；再按 Insert 或 /ccb bind input 退出。",
                "已进入解绑模式：右键容器/工作台取消绑定（可连续解绑）；再按 Delete 或 /ccb unbind 退出。",
                "已退出解绑模式。"), chat(game));
        assertTrue(game.output().contains("screen: ContainerScreen \"Chest\""), game.output()); // no mode: the chest opens
    }

    @Test
    void useClicksBindAndUnbindTheAimedBlock() throws Exception {
        // INPUT mode gets three clicks: the chest at 2 registers, the stone is refused as no
        // container, and the crafting table is refused with a pointer to workbench binding. Unbind
        // mode gets the chest twice, then the stone.
        Game.Result game = Game.run(world(), INPUT, "use 2 64 0", "use 1 64 2", "use 4 64 0", OUTPUT, "use 3 64 0",
                WORKBENCH, "use 1 64 2", "use 4 64 0", "/ccb list", UNBIND, "use 2 64 0", "use 2 64 0", "use 1 64 2",
                UNBIND, "screen", "use 3 64 0", "screen", "/ccb list");

        // Indices 0, 4, 6 and 10 are the mode-entry messages, which the slices below skip.
        List<String> chat = chat(game);
        assertEquals(List.of("已注册 INPUT @ 2, 64, 0（Chest）。", "该方块不是容器，未注册。",
                "工作台请用 /ccb bind workbench 绑定（不作为 input/output）。"), chat.subList(1, 4));
        assertEquals(List.of("已注册 OUTPUT @ 3, 64, 0（Chest）。"), chat.subList(5, 6));
        // In WORKBENCH mode the stone click only prompts and keeps the mode; the crafting-table
        // click binds and ends it, so the list counts 3.
        assertEquals(List.of("请右键工作台（合成台）。", "已绑定 workbench @ 4, 64, 0，退出绑定模式。", "已绑定 3 个方块："), chat.subList(7, 10));
        assertTrue(game.output().contains("  INPUT @ 2, 64, 0") && game.output().contains("  OUTPUT @ 3, 64, 0")
                && game.output().contains("  WORKBENCH @ 4, 64, 0"), game.output());
        // The second click on the same chest finds it already unbound, and the stone gets a
        // prompt; after the UNBIND key the count is 2.
        assertEquals(List.of("已解绑 2, 64, 0（Chest）。", "该方块未绑定。", "请右键已绑定的容器或工作台。", "已退出解绑模式。",
                "已绑定 2 个方块："), chat.subList(11, 16));
        // In a mode the click was swallowed; out of it the chest opens as in vanilla.
        assertTrue(game.output().contains("screen: none\nscreen: ContainerScreen \"Chest\""), game.output());
    }

    @Test
    void boundBlocksAreOutlinedInTheirRoleColoursEveryFrame() throws Exception {
        // Each bound block outlines as a unit cube from its corner, coloured by role: green for
        // input, orange for output, yellow for workbench. After /ccb unbind all nothing is drawn.
        Game.Result game = Game.run(world(), "boxes", "/ccb debugbind input 2 64 0", "/ccb debugbind output 3 64 0",
                "/ccb debugbind workbench 4 64 0", "boxes", "/ccb unbind all", "boxes");

        assertTrue(game.output().contains("""
                box (2.00, 64.00, 0.00) -> (3.00, 65.00, 1.00) rgba(0.20, 1.00, 0.20, 1.00)
                box (3.00, 64.00, 0.00) -> (4.00, 65.00, 1.00) rgba(1.00, 0.60, 0.10, 1.00)
                box (4.00, 64.00, 0.00) -> (5.00, 65.00, 1.00) rgba(1.00, 1.00, 0.20, 1.00)
                [chat] 已清除全部 3 个绑定。
                no line boxes"""), game.output());
        // The first "boxes" runs before any other output, so with no bindings the run opens with
        // "no line boxes".
        assertTrue(game.output().startsWith("no line boxes\n"), game.output());
    }

    @Test
    void debugbindListAndUnbindAllByCoordinates() throws Exception {
        // Refusals in order: air at 5 65 5, stone as input, the crafting table as input, a chest
        // as workbench. "~2 ~ ~" resolves relative to the player, here to 2, 64, 0. The second
        // unbind all reports 0.
        Game.Result game = Game.run(world(), "/ccb debugbind output 5 65 5", "/ccb debugbind input 1 64 2",
                "/ccb debugbind input 4 64 0", "/ccb debugbind workbench 2 64 0", "/ccb debugbind input ~2 ~ ~",
                "/ccb debugbind workbench 4 64 0", "/ccb list", "/ccb unbind all", "/ccb list", "/ccb unbind all");

        assertEquals(List.of("debugbind：该坐标是空气。", "debugbind：该方块不是容器。", "debugbind：该方块不是容器。",
                "debugbind：该方块不是工作台。", "debugbind：已绑定 INPUT @ 2, 64, 0", "debugbind：已绑定 WORKBENCH @ 4, 64, 0",
                "已绑定 2 个方块：", "已清除全部 2 个绑定。", "当前没有绑定任何方块。", "已清除全部 0 个绑定。"), chat(game));
        assertTrue(game.output().contains("  INPUT @ 2, 64, 0") && game.output().contains("  WORKBENCH @ 4, 64, 0"));
    }

    @Test
    void loggingOutClearsTheBindAndStatModesButNotTheBindings() throws Exception {
        String stat = "key key.createclipboardbox.stat_toggle";
        // After logout and join, INPUT and the stat key each enter their mode again rather than
        // leaving it, while the chest bound before logout is still listed.
        Game.Result game = Game.run(world(), INPUT, stat, "use 2 64 0", "logout", "join", INPUT, stat, "/ccb list");

        List<String> chat = chat(game);
        assertEquals(chat.get(0), chat.get(3)); // entered INPUT again, not exited
        assertEquals("已进入物品检测模式：右键容器将勾选/更新剪贴板条目。", chat.get(1));
        assertEquals(chat.get(1), chat.get(4));
        assertEquals(List.of("已注册 INPUT @ 2, 64, 0（Chest）。", "已绑定 1 个方块："), List.of(chat.get(2), chat.get(5)));
    }

    @Test
    void onlyOneWorkbenchAndOneRolePerBlockAndItemHandlersCount() throws Exception {
        // Binding the second crafting table at 5 leaves only one workbench listed, and debugbind
        // puts it back at 4. The item vault counts as a container. Chest 3 bound as INPUT and then
        // OUTPUT is listed only as OUTPUT, so the list holds 3 blocks.
        Game.Result game = Game.run(world(), WORKBENCH, "use 4 64 0", WORKBENCH, "use 5 64 0", INPUT, "use 6 64 0",
                "use 3 64 0", OUTPUT, "use 3 64 0", "/ccb debugbind workbench 4 64 0", "/ccb list");

        List<String> chat = chat(game);
        assertEquals("已注册 INPUT @ 6, 64, 0（Item Vault）。", chat.get(5));
        assertEquals("已绑定 3 个方块：", chat.get(10));
        // Cutting at the last list header keeps the checks off earlier chat and off the first
        // listing.
        String list = game.output().substring(game.output().indexOf("已绑定 3 个方块："));
        assertTrue(list.contains("  INPUT @ 6, 64, 0") && list.contains("  OUTPUT @ 3, 64, 0")
                && list.contains("  WORKBENCH @ 4, 64, 0") && !list.contains("@ 5, 64, 0"), list);
    }
}
