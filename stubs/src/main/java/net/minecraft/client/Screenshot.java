// Stand-in for the game's Screenshot: saves an image of a render target under screenshots/. The
// stand-in renderer draws no pixels, so the image is the target's size in black.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

public final class Screenshot {
    private Screenshot() {
    }

    /** Saves {@code name} (a date stamp when null) at 1/{@code downscale} size and tells {@code callback} how it went. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
            Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"),
                name == null ? Util.getFilenameFormattedDateTime() + ".png" : name);
        try {
            file.getParentFile().mkdirs();
            BufferedImage image = new BufferedImage(Math.max(1, target.width / downscale),
                    Math.max(1, target.height / downscale), BufferedImage.TYPE_INT_RGB);
            if (!ImageIO.write(image, "png", file)) {
                throw new IOException("no PNG writer");
            }
            callback.accept(Component.translatable("screenshot.success", file.getName()));
        } catch (IOException error) {
            callback.accept(Component.translatable("screenshot.failure", error.getMessage()));
        }
    }
}
