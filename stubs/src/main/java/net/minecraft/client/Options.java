// Stand-in for the game's Options: the few video and control options the stand-in game uses.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class Options {
    public boolean pauseOnLostFocus = true;

    private final OptionInstance<Integer> fov = intOption("options.fov", 30, 110, 70);
    private final OptionInstance<Integer> renderDistance = intOption("options.renderDistance", 2, 32, 12);
    private final OptionInstance<Integer> framerateLimit = intOption("options.framerateLimit", 10, 260, 120);

    private static OptionInstance<Integer> intOption(String key, int min, int max, int initial) {
        return new OptionInstance<>(key, OptionInstance.noTooltip(),
                (caption, value) -> genericValueLabel(caption, Component.literal(Integer.toString(value))),
                new OptionInstance.IntRange(min, max), initial, value -> {
                });
    }

    /** "Caption: value". */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.translatable("options.generic_value", caption, value);
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    /**
     * Always the player's own setting, unlike the game, which caps it at the distance the server
     * sends when one is known.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
