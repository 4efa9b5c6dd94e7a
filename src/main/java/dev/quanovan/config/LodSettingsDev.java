package dev.quanovan.config;

import dev.quanovan.VoxelClient;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.CommonComponents;

/**
 * A developer check of the settings UI, switched on by {@code -DquanoVan.settingsTest}. Once in a
 * world with no screen open, it walks the way a player goes, one step every half second: the
 * gear on the Options screen opens the settings, the list scrolls to its end and back, the radius
 * slider takes keyboard focus, a setting is edited, the clear-cache dialog opens and is
 * cancelled, and the screen closes. The store is then put back as it was, so the check leaves
 * the player's settings alone. Each step logs a line; the last says whether every check held.
 */
public final class LodSettingsDev {
    private static final int STEP_TICKS = 10;
    /** How long the cache readout may take before the clear step goes ahead without it. */
    private static final int CACHE_WAIT_STEPS = 20;

    private final ConfigStore store = ConfigStore.get();
    private final List<String> failures = new ArrayList<>();
    private ConfigStore.Snapshot snapshot;
    private LodSettingsScreen screen;
    private int step;
    private int ticks;
    private int cacheWaits;

    private LodSettingsDev() {
    }

    public static void install() {
        if (!Boolean.getBoolean("quanoVan.settingsTest")) {
            return;
        }
        LodSettingsDev dev = new LodSettingsDev();
        ClientTickEvents.END_CLIENT_TICK.register(dev::tick);
        VoxelClient.LOGGER.info("LOD settings check armed: it runs once in a world");
    }

    private void tick(Minecraft minecraft) {
        // A negative step means the check is over.
        if (step < 0 || minecraft.player == null || minecraft.level == null || ++ticks < STEP_TICKS) {
            return;
        }
        ticks = 0;
        switch (step) {
            case 0 -> {
                if (minecraft.gui.screen() != null) {
                    return;
                }
                openThroughGear(minecraft);
            }
            case 1 -> {
                this.screen.scrollTo(1.0);
                this.screen.scrollTo(0.0);
                this.screen.focusRadiusForDev();
                check(this.screen.getFocused() != null, "the radius slider took no focus");
                log("scrolled the list and focused the radius slider");
            }
            case 2 -> {
                List<String> pinned = new ArrayList<>();
                for (String key : LodConfig.KEYS) {
                    if (this.store.overridden(key)) {
                        pinned.add(key);
                    }
                }
                log("settings pinned by -D: " + (pinned.isEmpty() ? "none" : String.join(", ", pinned)));
                this.store.change(config -> config.withDebugOverlay(!config.debugOverlay()));
            }
            case 3 -> {
                // The readout measures on a virtual thread; the dialog text wants the size.
                if (!this.screen.cacheSizeKnownForDev() && ++this.cacheWaits < CACHE_WAIT_STEPS) {
                    return;
                }
                clearAndCancel(minecraft);
            }
            default -> {
                this.store.restore(this.snapshot);
                if (this.screen != null) {
                    this.screen.onClose();
                }
                check(Files.isRegularFile(this.store.file()), "no settings file at " + this.store.file());
                minecraft.gui.setScreen(null);
                VoxelClient.LOGGER.info(this.failures.isEmpty()
                    ? "LOD settings check passed"
                    : "LOD settings check FAILED: " + String.join("; ", this.failures));
                this.step = -1;
                return;
            }
        }
        this.step++;
    }

    private void openThroughGear(Minecraft minecraft) {
        this.snapshot = this.store.snapshot();
        OptionsScreen options = new OptionsScreen(null, minecraft.options);
        minecraft.gui.setScreen(options);
        AbstractWidget gear = OptionsButton.find(Screens.getWidgets(options));
        if (gear instanceof Button button) {
            button.onPress();
        }
        if (minecraft.gui.screen() instanceof LodSettingsScreen opened) {
            this.screen = opened;
            log("the gear opened the settings");
        } else {
            // Without the settings screen there is nothing more to walk.
            check(false, "the gear did not open the settings (gear " + gear + ")");
            this.step = 3;
        }
    }

    private void clearAndCancel(Minecraft minecraft) {
        Button clear = this.screen.clearButtonForDev();
        if (clear == null || !clear.active) {
            log("no cache to clear; the dialog is not opened");
            return;
        }
        clear.onPress();
        Screen dialog = minecraft.gui.screen();
        check(dialog instanceof ConfirmScreen, "Clear opened " + dialog + " instead of a confirmation");
        if (dialog != null) {
            for (AbstractWidget widget : Screens.getWidgets(dialog)) {
                if (widget instanceof Button button && widget.getMessage() == CommonComponents.GUI_CANCEL) {
                    button.onPress();
                }
            }
        }
        check(minecraft.gui.screen() == this.screen, "cancelling the dialog did not return to the settings");
        log("opened the clear-cache dialog and cancelled it");
    }

    private void check(boolean held, String failure) {
        if (!held) {
            this.failures.add(failure);
        }
    }

    private static void log(String line) {
        VoxelClient.LOGGER.info("LOD settings check: {}", line);
    }
}
