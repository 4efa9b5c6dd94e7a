// Stand-in for the game's Screen: a titled tree of widgets. Each init lays the widgets out anew and
// then lets Fabric's AFTER_INIT listeners add to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.network.chat.Component;

public abstract class Screen extends AbstractContainerEventHandler {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        setFocused(null);
        init();
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The live widget list, as Fabric's Screens hands it out. */
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    @Override
    public List<AbstractWidget> children() {
        return widgets;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (keyCode == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode);
    }

    public void added() {
    }

    public void tick() {
    }

    /** Closing returns to no screen; screens with a parent go back to it. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void removed() {
    }
}
