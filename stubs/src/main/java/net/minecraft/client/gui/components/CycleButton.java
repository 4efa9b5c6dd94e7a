// Stand-in for the game's CycleButton: a button that steps through a list of values on each press.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends Button {
    private final List<T> values;
    private final Function<T, Component> label;
    private final Consumer<T> onValueChange;
    private T value;

    public CycleButton(int x, int y, int width, int height, List<T> values, T value,
            Function<T, Component> label, Consumer<T> onValueChange) {
        super(x, y, width, height, label.apply(value), button -> ((CycleButton<?>) button).cycle());
        this.values = values;
        this.label = label;
        this.onValueChange = onValueChange;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** Moves to the next value, wrapping after the last. */
    private void cycle() {
        value = values.get((values.indexOf(value) + 1) % values.size());
        setMessage(label.apply(value));
        onValueChange.accept(value);
    }
}
