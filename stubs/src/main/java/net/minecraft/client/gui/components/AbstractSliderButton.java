// Stand-in for the game's AbstractSliderButton: a widget holding a fraction from 0 to 1, set by
// where it is clicked (or by code).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** The grip's inset from each end of the track. */
    public static final int INSET = 4;

    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    /** Moves the grip to {@code fraction} (clamped); the value is applied only when it moved. */
    public void setValue(double fraction) {
        double previous = value;
        value = Math.clamp(fraction, 0.0, 1.0);
        if (previous != value) {
            applyValue();
        }
        updateMessage();
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (getX() + INSET)) / (getWidth() - 2 * INSET));
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();
}
