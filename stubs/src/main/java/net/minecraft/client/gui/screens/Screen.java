// Stand-in for Minecraft 1.21.1: base GUI screen (widgets, input dispatch, background, deferred tooltip, Esc closes).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Called by Minecraft.setScreen: sets the size and services, then builds the widgets afresh. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    protected void init() {
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        this.renderables.clear();
        this.children.clear();
    }

    /** Background, then the widgets; a hovered widget's tooltip is deferred to the end of the frame. */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable r : this.renderables) {
            r.render(guiGraphics, mouseX, mouseY, partialTick);
            if (r instanceof AbstractWidget w && w.visible && w.isHovered() && w.getTooltip() != null) {
                setTooltipForNextRenderPass(w.getTooltip().toCharSequence(this.minecraft));
            }
        }
    }

    /** The in-game dimmed background over the world. */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // A single dimming fill; the game also blurs what lies behind the screen, drawing the
        // title panorama first when no world is loaded.
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    /** render(), then the tooltip set during it (the last one set wins), drawn on top. */
    public void renderWithTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.deferredTooltip = null;
        render(guiGraphics, mouseX, mouseY, partialTick);
        if (this.deferredTooltip != null) {
            guiGraphics.renderTooltip(this.font, this.deferredTooltip, mouseX, mouseY);
            this.deferredTooltip = null;
        }
    }

    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip) {
        this.deferredTooltip = tooltip;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and arrow-key focus navigation, which the game handles after this call, is absent
        // here.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    /** Called when the screen is replaced or closed. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public static boolean hasShiftDown() {
        // Reads the modifier bits stored in InputConstants, where the game polls the window for
        // either shift key.
        return (InputConstants.modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public static boolean hasControlDown() {
        return (InputConstants.modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }
}
