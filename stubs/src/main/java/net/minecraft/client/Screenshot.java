// Stand-in for Minecraft 1.21.1: saves a screen (with its tooltip) as a PNG, 480×270 GUI units at scale 2.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/**
 * Unlike Minecraft, which saves the game framebuffer, this stub renders the given screen over a
 * flat fill into the given PNG.
 */
public class Screenshot {
    private static final int SCALE = 2;

    private Screenshot() {
    }

    public static void grab(Screen screen, int mouseX, int mouseY, Path png) {
        if (screen.width == 0) {
            screen.init(Minecraft.getInstance(), Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        }
        BufferedImage image = new BufferedImage(Minecraft.GUI_WIDTH * SCALE, Minecraft.GUI_HEIGHT * SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics gg = new GuiGraphics(image, SCALE);
        gg.fill(0, 0, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xFF587A9C); // the world behind the screen
        screen.renderWithTooltip(gg, mouseX, mouseY, 0f);
        gg.flush();
        try {
            if (png.getParent() != null) {
                Files.createDirectories(png.getParent());
            }
            ImageIO.write(image, "png", png.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
