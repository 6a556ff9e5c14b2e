/*
 * Drives RecipeTreeScreen by clicks, key codes and typed text at coordinates of its 480×270
 * layout, then checks chat, the clipboards and screenshots. Button numbers follow GLFW: 1 is
 * right, 2 is middle. Key codes 259, 257 and 256 are Backspace, Enter and Escape. The button at
 * 181 13 finishes and writes the clipboards, and Escape closes the screen.
 */
package com.talvofen.createclipboardbox;

import static com.talvofen.createclipboardbox.Game.assertShows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /ccb tree and the tree key open RecipeTreeScreen; clicks at the screen's own layout (GUI 480×270). */
class RecipeTreeScreenTest {
    /**
     * A right-click opens the picker, where barrel is added. A middle-click on the log node sets
     * its amount to 5, and a right-click on the chest applies birch planks to 9 nodes. Finish
     * writes chest x3 and barrel x1, 4 items, to the main hand, and birch log x6 plus oak log x3,
     * 9 items, to the off hand.
     */
    @Test
    void editsTheExpandedTreeAndFinishWritesBothClipboards() throws Exception {
        // Chest ×2 fits at zoom 1.68; with the barrel root added, chest (253,48) and its log (253,181) at zoom 1.19.
        Game.Result game = Game.run(Game.exampleWorld(), "/ccb expand", "/ccb tree", "screenshot tree.png",
                "click 400 200 1", "type barrel", "click 148 99",
                "click 253 181 2", "keycode 259", "type 5", "keycode 257",
                "click 253 48 1", "click 300 90", "click 300 130",
                "click 181 13", "show player", "keycode 256", "screen");

        // Only checks that the screenshot file is non-empty.
        assertTrue(Files.size(game.gameDir().resolve("tree.png")) > 0);
        assertShows(game.output(), "[chat] Added target Barrel (2 targets).", "[chat] Amount of Oak Log set to 5.",
                "[chat] Applied variant Birch Planks to 9 nodes.",
                "[chat] Wrote 2 products (4 items) to the main-hand clipboard.",
                "[chat] Wrote 2 materials (9 items) to the off-hand clipboard.",
                "slot 0 create:clipboard: [ ] minecraft:chest x3", "slot 0 create:clipboard: [ ] minecraft:barrel x1",
                "slot 40 create:clipboard: [ ] minecraft:birch_log x6", "slot 40 create:clipboard: [ ] minecraft:oak_log x3",
                "screen: none");
    }

    /**
     * Selecting hotbar slot 2 empties the main hand. Escape cancels the amount edit, and dragging
     * 40 up moves the planks from 148 to 108. After the two clicks there, only the chest's 8
     * planks are written. The button at 263 13 restores the cut node; a right-click and 4 ticks
     * precede the outside click.
     */
    @Test
    void cutPanAmountCancelAndPopupGraceOnARealTimeTick() throws Exception {
        // Main hand empty: the key opens a blank editor; the picked chest lays out as chest (296,54), planks (296,148).
        Game.Result game = Game.run(Game.exampleWorld().replace("\"selected\": 0", "\"selected\": 2"),
                "key key.createclipboardbox.tree_toggle", "click 181 13",
                "click 400 200 1", "type chest", "keycode 257",
                "click 296 241 2", "type 9", "keycode 256",
                "drag 400 200 400 160", "click 296 108", "click 296 108", "click 181 13", "show player",
                "click 263 13", "click 400 200 1", "tick 4", "click 10 200", "keycode 256", "screen");

        assertShows(game.output(), "[chat] The tree is empty; nothing was written.", "[chat] Added target Chest (1 targets).",
                "[chat] No clipboard in the main hand: products not written.",
                "[chat] Wrote 1 materials (8 items) to the off-hand clipboard.",
                "slot 40 create:clipboard: [ ] minecraft:oak_planks x8", "[chat] Restored 1 cut nodes.", "screen: none");
        // The cancelled amount edit never announces a new amount.
        assertTrue(!game.output().contains("set to"), game.output());
    }

    /** The picker's tooltip names the item the hovered cell shows after the search changed under the mouse. */
    @Test
    void pickerTooltipFollowsTheSearchUnderTheMouse() throws Exception {
        // Screenshots take the mouse position as arguments. After typing "oak" three backspaces
        // clear the search, and retyping "oak" under the same cell must reproduce the first
        // tooltip byte for byte.
        Game.Result game = Game.run(Game.exampleWorld(), "/ccb expand", "/ccb tree", "click 400 200 1", "type oak",
                "screenshot typed.png 148 99", "screenshot away.png 10 10", "keycode 259", "keycode 259", "keycode 259",
                "screenshot all.png 148 99", "type oak", "screenshot retyped.png 148 99");

        assertArrayEquals(Files.readAllBytes(game.gameDir().resolve("typed.png")),
                Files.readAllBytes(game.gameDir().resolve("retyped.png")));
    }
}
