package dev.quanovan.dev;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.quanovan.VoxelClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Screenshot;
import net.minecraft.util.Util;

/** Screenshots for dev runs, saved by the game under {@code screenshots/} with a label and a date stamp. */
public final class DevScreenshots {
	private DevScreenshots() {
	}

	/** Saves {@code target}; {@code done} gets the file, or null when none was saved, on any thread. */
	public static void capture(RenderTarget target, String label, Consumer<Path> done) {
		Path gameDir = FabricLoader.getInstance().getGameDir();
		String name = label + "-" + Util.getFilenameFormattedDateTime() + ".png";
		Path file = gameDir.resolve("screenshots").resolve(name).toAbsolutePath();
		Screenshot.grab(gameDir.toFile(), name, target, 1, message -> {
			VoxelClient.LOGGER.info("Dev screenshot {}: {}", label, message.getString());
			done.accept(Files.isRegularFile(file) ? file : null);
		});
	}
}
