// Stand-in for Minecraft 1.21.1: a widget pressed by a left click or Enter/Space; draws its box and centred label.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike Minecraft, this stub draws flat colour fills instead of button sprites, cuts an overlong
 * label instead of scrolling it, and plays no click sound on a key press.
 */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.active || !this.visible || (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER)) {
            return false;
        }
        onPress();
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics gg, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        gg.fill(x, y, x + this.width, y + this.height, this.active && this.isHovered ? 0xFFFFFFFF : 0xFF000000);
        gg.fill(x + 1, y + 1, x + this.width - 1, y + this.height - 1,
                !this.active ? 0xFF2C2C2C : this.isHovered ? 0xFF7C8CB0 : 0xFF6F6F6F);
        Font font = Minecraft.getInstance().font;
        String label = getMessage().getString();
        if (font.width(label) > this.width - 4) {
            label = font.plainSubstrByWidth(label, this.width - 4);
        }
        gg.drawCenteredString(font, label, x + this.width / 2, y + (this.height - 8) / 2, this.active ? 0xFFFFFF : 0xA0A0A0);
    }
}
