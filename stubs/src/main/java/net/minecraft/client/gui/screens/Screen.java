// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (a full-window GUI screen with widgets).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Called when the screen is shown (again): the widgets are made anew by init(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<? extends AbstractWidget> children() {
        return List.copyOf(children);
    }

    /** The background, then the widgets. */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : children) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /** Dims the world behind the screen. */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, width, height, 0xC0101010);
    }

    /** The first widget that takes the click ends it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public void tick() {
    }

    /** Escape: closes the screen. */
    public void onClose() {
        minecraft.setScreen(null);
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }
}
