// Stand-in for the game's GuiEventListener: anything on a screen that takes clicks, keys and focus.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** Key codes, in the window library's numbering, that the stand-in screens act on. */
    int KEY_SPACE = 32;
    int KEY_ESCAPE = 256;
    int KEY_ENTER = 257;
    int KEY_RIGHT = 262;
    int KEY_LEFT = 263;

    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean keyPressed(int keyCode) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
