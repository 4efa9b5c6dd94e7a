// Stand-in for the game's environment attributes the mod reads: the sun's angle (0 degrees at noon,
// when the sun stands straight up) and the sky light factor (1 by day, 0 by night).
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SUN_ANGLE =
            new EnvironmentAttribute<>("sun_angle", fraction -> (float) (fraction * 360.0 - 90.0));
    public static final EnvironmentAttribute<Float> SKY_LIGHT_FACTOR = new EnvironmentAttribute<>("sky_light_factor",
            fraction -> (float) Math.clamp(0.5 + 2.0 * Math.cos(Math.toRadians(fraction * 360.0 - 90.0)), 0.0, 1.0));

    private EnvironmentAttributes() {
    }
}
