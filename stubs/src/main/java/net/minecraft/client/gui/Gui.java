// Stand-in for the game's Gui: the open screen (at most one), the in-game HUD switch and the chat, whose
// lines go to the log as they arrive.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gui {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    public final Hud hud = new Hud();
    private final List<Component> chat = new CopyOnWriteArrayList<>();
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

    /** A chat line from the server. */
    public void addChatMessage(Component message) {
        chat.add(message);
        LOGGER.info("[CHAT] {}", message.getString());
    }

    /** The chat lines received, oldest first. */
    public List<Component> chatMessages() {
        return chat;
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
