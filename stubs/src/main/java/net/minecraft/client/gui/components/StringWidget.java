// Stand-in for the game's StringWidget: a line of text; a new message shrinks it to the text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(int width, int height, Component message, Font font) {
        super(0, 0, width, height, message);
        this.font = font;
        active = false;
    }

    public Font getFont() {
        return font;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        setWidth(font.width(message));
    }

    /** Hands each drawn line to {@code output}: here the one line, vertically centred. */
    public void visitLines(ActiveTextCollector output) {
        output.accept(getX(), getY() + (getHeight() - font.lineHeight) / 2, getMessage().getVisualOrderText());
    }
}
