// Stand-in for Minecraft 1.21.1: a plain screen for an open container menu; shows the slots, clicks become inventory clicks.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * isPauseScreen is not overridden, so this screen pauses the game, whereas the game's container
 * screens do not.
 */
public class ContainerScreen extends Screen {
    private static final int CELL = 18;
    protected final AbstractContainerMenu menu;
    private final Inventory playerInventory;

    public ContainerScreen(AbstractContainerMenu menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    /** Top-left corner of every menu slot: container slots nine to a row, the player's slots in rows below them. */
    private int[][] layout() {
        // Slot positions come from this grid rather than from each slot's own x and y, which the
        // game's container screens use.
        List<Slot> slots = this.menu.slots;
        int own = (int) slots.stream().filter(s -> s.container != this.playerInventory).count();
        int left = this.width / 2 - 9 * CELL / 2;
        int playerTop = 24 + ((own + 8) / 9) * CELL + 14;
        int[][] pos = new int[slots.size()][];
        int c = 0;
        int p = 0;
        for (int i = 0; i < slots.size(); i++) {
            boolean mine = slots.get(i).container == this.playerInventory;
            int k = mine ? p++ : c++;
            pos[i] = new int[] {left + (k % 9) * CELL, (mine ? playerTop : 24) + (k / 9) * CELL};
        }
        return pos;
    }

    private static int slotAt(int[][] pos, double mouseX, double mouseY) {
        for (int i = 0; i < pos.length; i++) {
            if (mouseX >= pos[i][0] && mouseY >= pos[i][1] && mouseX < pos[i][0] + CELL && mouseY < pos[i][1] + CELL) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        super.render(gg, mouseX, mouseY, partialTick);
        int left = this.width / 2 - 9 * CELL / 2;
        gg.drawString(this.font, this.title.getString(), left, 12, 0xFFFFFFFF, true);
        int[][] pos = layout();
        int hovered = slotAt(pos, mouseX, mouseY);
        for (int i = 0; i < pos.length; i++) {
            int[] p = pos[i];
            ItemStack stack = this.menu.slots.get(i).getItem();
            gg.fill(p[0], p[1], p[0] + CELL - 1, p[1] + CELL - 1, 0xFF373737);
            gg.fill(p[0] + 1, p[1] + 1, p[0] + CELL - 1, p[1] + CELL - 1, i == hovered ? 0xFFC5C5C5 : 0xFF8B8B8B);
            renderStack(gg, stack, p[0] + 1, p[1] + 1);
            if (i == hovered && !stack.isEmpty()) {
                setTooltipForNextRenderPass(List.of(stack.getHoverName().getVisualOrderText()));
            }
        }
        renderStack(gg, this.menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    private void renderStack(GuiGraphics gg, ItemStack stack, int x, int y) {
        gg.renderItem(stack, x, y);
        if (stack.getCount() > 1) {
            String n = String.valueOf(stack.getCount());
            gg.drawString(this.font, n, x + 17 - this.font.width(n), y + 8, 0xFFFFFFFF, true);
        }
    }

    /** A click on a slot goes to the game mode as PICKUP (QUICK_MOVE with Shift), as the game sends it. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int slot = slotAt(layout(), mouseX, mouseY);
        // Clicks on no slot go to the base screen, while the game turns clicks outside its window
        // into throws and also has drag-splitting, double-click collecting and number-key swaps.
        if (slot < 0 || this.minecraft == null || this.minecraft.gameMode == null || this.minecraft.player == null) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        Slot s = this.menu.slots.get(slot);
        this.minecraft.gameMode.handleInventoryMouseClick(this.menu.containerId, s.index, button,
                hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP, this.minecraft.player);
        return true;
    }

    /** Closing the screen closes the container, as the game does. */
    @Override
    public void onClose() {
        if (this.minecraft != null && this.minecraft.player != null) {
            this.minecraft.player.closeContainer();
        }
        super.onClose();
    }
}
