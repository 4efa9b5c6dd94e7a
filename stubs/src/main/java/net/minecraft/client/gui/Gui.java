// Stand-in for the game's Gui: the open screen (at most one) and the in-game HUD switch.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen ({@code removed}) and opens {@code screen} (null for none). */
    public void setScreen(Screen screen) {
        Screen previous = this.screen;
        this.screen = screen;
        if (previous != null && previous != screen) {
            previous.removed();
        }
        if (screen != null) {
            screen.added();
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }

    /** The in-game overlay, which F1 hides. */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
