package dev.quanovan.config;

import dev.quanovan.VoxelClient;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * The options-screen entry point: a small gear button on the main options screen.
 *
 * <p>It opens {@link LodSettingsScreen}, which is the only place the mod's settings live.
 */
public final class OptionsButton {
    /** The gear sprite. */
    static final Identifier ICON = Identifier.fromNamespaceAndPath("macos_voxel", "icon/settings");

    /** The injected button's tooltip and log name — one translation key, one string to drift. */
    static final String MESSAGE = "macos_voxel.settings.button";

    /** The gear button's side length, and its gap to the FOV slider. */
    static final int SIZE = 20;
    static final int GAP = 4;

    /** The top-left corner fallback when the FOV slider is not where the gear can sit beside it. */
    static final int MARGIN = 4;

    private OptionsButton() {}

    public static void install() {
        // AFTER_INIT fires on every init of a screen, resizes included, so this handler must cope
        // with finding its own gear already present.
        ScreenEvents.AFTER_INIT.register((minecraft, screen, screenWidth, screenHeight) -> {
            if (screen instanceof final OptionsScreen options) {
                // This is the screen's live widget list; adding to it puts the gear on screen.
                final List<AbstractWidget> widgets = Screens.getWidgets(screen);
                // The first slider on the options screen is the FOV slider.
                AbstractWidget near = null;
                for (final AbstractWidget widget : widgets) {
                    if (widget instanceof OptionInstance.OptionInstanceSliderButton<?>) {
                        near = widget;
                        break;
                    }
                }
                // An x of -1 tells position there is no slider, sending the gear to the corner.
                final int[] position = position(
                    near == null ? -1 : near.getX(), near == null ? -1 : near.getY(),
                    near == null ? 0 : near.getHeight());
                // Re-inits (such as resizes) find the gear already there: update it in place.
                final AbstractWidget existing = find(widgets);
                if (existing != null) {
                    existing.setPosition(position[0], position[1]);
                    return;
                }
                final SpriteIconButton button = SpriteIconButton
                    .builder(Component.translatable(MESSAGE), pressed -> open(minecraft, options), true)
                    .sprite(ICON, 16, 16)
                    .size(SIZE, SIZE)
                    .withTootip()
                    .build();
                button.setPosition(position[0], position[1]);
                widgets.add(button);
            }
        });
    }

    private static void open(final Minecraft minecraft, final OptionsScreen options) {
        VoxelClient.LOGGER.info(
            "Options icon button pressed: opening the LOD settings over {}",
            minecraft.gui.screen() == null ? "no screen" : minecraft.gui.screen().getClass().getSimpleName());
        // The options screen is the parent, so closing the settings returns to it.
        minecraft.gui.setScreen(new LodSettingsScreen(options));
    }

    /** The live gear among {@code widgets} — identified by its message key, never by fields. */
    public static AbstractWidget find(final List<AbstractWidget> widgets) {
        for (final AbstractWidget widget : widgets) {
            if (widget instanceof SpriteIconButton
                && widget.getMessage().getContents() instanceof final TranslatableContents key
                && MESSAGE.equals(key.getKey())) {
                return widget;
            }
        }
        return null;
    }

    /**
     * The gear's top-left, given the FOV slider's box: directly left of it, centred on its
     * row, or the top-left corner when there is no slider or the gear would not fit beside it.
     */
    static int[] position(final int nearX, final int nearY, final int nearHeight) {
        // Example: a slider at x 100, height 20, puts the gear at x 76 on the slider's y. A slider
        // at x 20 gives x -4, below the margin, so the gear goes to (4, 4).
        final int x = nearX - GAP - SIZE;
        if (nearX >= 0 && x >= MARGIN) {
            return new int[] {x, nearY + (nearHeight - SIZE) / 2};
        }
        return new int[] {MARGIN, MARGIN};
    }
}
