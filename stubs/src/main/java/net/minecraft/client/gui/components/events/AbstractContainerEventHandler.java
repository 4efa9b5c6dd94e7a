// Stand-in for the game's AbstractContainerEventHandler: the focus bookkeeping of a container.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean isFocused;

    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves focus to {@code child}, taking it from the child that had it. */
    @Override
    public void setFocused(GuiEventListener child) {
        if (focused != null && focused != child) {
            focused.setFocused(false);
        }
        focused = child;
    }

    @Override
    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    @Override
    public boolean isFocused() {
        return isFocused;
    }
}
