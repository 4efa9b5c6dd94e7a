// Stand-in for the game's attribute probe: attribute values at a camera's time of day.
package net.minecraft.world.attribute;

import java.util.function.LongSupplier;

public final class EnvironmentAttributeProbe {
    private static final double TICKS_PER_DAY = 24000.0;

    private final LongSupplier dayTime;

    public EnvironmentAttributeProbe(LongSupplier dayTime) {
        this.dayTime = dayTime;
    }

    public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTicks) {
        double ticks = dayTime.getAsLong() + partialTicks;
        return attribute.valueAt(ticks / TICKS_PER_DAY - Math.floor(ticks / TICKS_PER_DAY));
    }
}
