// Stand-in for the game's OptionInstance: one option with its caption, tooltip, allowed values and
// current value, and the widget (cycle button or slider) that edits it.
package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    public static final Enum<Boolean> BOOLEAN_VALUES = new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE), Codec.BOOL);

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    /** An on/off option, shown as "Caption: ON". */
    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
            boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip,
                (caption, on) -> Options.genericValueLabel(caption, on ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF),
                BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component text) {
        Tooltip tooltip = Tooltip.create(text);
        return value -> tooltip;
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public Component caption() {
        return caption;
    }

    public T get() {
        return value;
    }

    /** Takes {@code value} when the value set accepts it; a new value is handed to the update callback. */
    public void set(T value) {
        // An invalid value is dropped and the option keeps its current value, unlike the game,
        // which logs an error and falls back to the option's initial value.
        Optional<T> valid = values.validateValue(value);
        if (valid.isEmpty()) {
            return;
        }
        if (!Objects.equals(this.value, valid.get())) {
            this.value = valid.get();
            onValueUpdate.accept(this.value);
        }
    }

    public Codec<T> codec() {
        return values.codec();
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        AbstractWidget widget = values.createButton(this, x, y, width);
        widget.setTooltip(tooltip.apply(value));
        return widget;
    }

    Component message(T shown) {
        return toString.toString(caption, shown);
    }

    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width);

        Optional<T> validateValue(T value);

        Codec<T> codec();
    }

    /** Values picked in turn by a cycle button. */
    public interface CycleableValueSet<T> extends ValueSet<T> {
        List<T> values();

        @Override
        default AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width) {
            return new CycleButton<>(x, y, width, 20, values(), option.get(), option::message, option::set);
        }
    }

    /** Values laid along a slider; arrow keys step to the next or previous value where there is one. */
    public interface SliderableValueSet<T> extends ValueSet<T> {
        double toSliderValue(T value);

        T fromSliderValue(double slider);

        default Optional<T> next(T current) {
            return Optional.empty();
        }

        default Optional<T> previous(T current) {
            return Optional.empty();
        }

        /** False when the value is taken only once the grip is released. */
        default boolean applyValueImmediately() {
            return true;
        }

        @Override
        default AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width) {
            return new OptionInstanceSliderButton<>(x, y, width, 20, option, this);
        }
    }

    public record Enum<T>(List<T> values, Codec<T> codec) implements CycleableValueSet<T> {
        @Override
        public Optional<T> validateValue(T value) {
            return values.contains(value) ? Optional.of(value) : Optional.empty();
        }
    }

    public record IntRange(int minInclusive, int maxInclusive) implements SliderableValueSet<Integer> {
        @Override
        public double toSliderValue(Integer value) {
            // A one-value range puts the grip at the start rather than dividing by zero.
            return maxInclusive == minInclusive ? 0.0 : (value - minInclusive) / (double) (maxInclusive - minInclusive);
        }

        /**
         * Rounds to the nearest value where the game floors: in the range 2 to 32, slider 0.49
         * gives 2 + 14.7 = 16.7, which is 17 here and 16 in the game.
         */
        @Override
        public Integer fromSliderValue(double slider) {
            return (int) Math.round(minInclusive + slider * (maxInclusive - minInclusive));
        }

        @Override
        public Optional<Integer> next(Integer current) {
            return current < maxInclusive ? Optional.of(current + 1) : Optional.empty();
        }

        @Override
        public Optional<Integer> previous(Integer current) {
            return current > minInclusive ? Optional.of(current - 1) : Optional.empty();
        }

        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value >= minInclusive && value <= maxInclusive ? Optional.of(value) : Optional.empty();
        }

        /**
         * Any int decodes here, where the game's codec for an int range rejects values outside the
         * range.
         */
        @Override
        public Codec<Integer> codec() {
            return Codec.INT;
        }
    }

    /** The slider of a sliderable option: the caption follows the grip, the option takes the value. */
    public static final class OptionInstanceSliderButton<N> extends AbstractSliderButton {
        private final OptionInstance<N> instance;
        private final SliderableValueSet<N> values;

        OptionInstanceSliderButton(int x, int y, int width, int height, OptionInstance<N> instance,
                SliderableValueSet<N> values) {
            super(x, y, width, height, Component.empty(), values.toSliderValue(instance.get()));
            this.instance = instance;
            this.values = values;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(instance.message(values.fromSliderValue(value)));
        }

        @Override
        protected void applyValue() {
            if (values.applyValueImmediately()) {
                instance.set(values.fromSliderValue(value));
            }
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
            if (!values.applyValueImmediately()) {
                instance.set(values.fromSliderValue(value));
            }
        }

        /** Left and right step from the value the grip shows; the step is taken at once. */
        @Override
        public boolean keyPressed(int keyCode) {
            N shown = values.fromSliderValue(value);
            Optional<N> step = keyCode == KEY_LEFT ? values.previous(shown)
                    : keyCode == KEY_RIGHT ? values.next(shown) : Optional.empty();
            if (!active || step.isEmpty()) {
                return false;
            }
            value = values.toSliderValue(step.get());
            instance.set(step.get());
            updateMessage();
            return true;
        }
    }
}
