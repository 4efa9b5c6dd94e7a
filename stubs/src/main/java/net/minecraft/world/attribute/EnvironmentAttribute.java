// Stand-in for one of the game's environment attributes: a value of the time of day.
package net.minecraft.world.attribute;

import java.util.function.DoubleFunction;

public final class EnvironmentAttribute<T> {
    private final String name;
    private final DoubleFunction<T> ofDayFraction;

    EnvironmentAttribute(String name, DoubleFunction<T> ofDayFraction) {
        this.name = name;
        this.ofDayFraction = ofDayFraction;
    }

    /** The value at a fraction of the day, 0 at sunrise. */
    T valueAt(double dayFraction) {
        return ofDayFraction.apply(dayFraction);
    }

    @Override
    public String toString() {
        return name;
    }
}
