package dev.quanovan.config;

import dev.quanovan.client.LodClient;
import dev.quanovan.mixin.DebugScreenEntriesAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** The {@code macos_voxel:lod} F3 entry — a custom {@link DebugScreenEntry} so the full LOD
 *  status renders under one id, via {@link DebugScreenDisplayer#addToGroup}.
 *
 *  <p>The lines are cached and rebuilt at most once per {@link #REFRESH_NANOS}, since F3
 *  renders every frame. */
public final class LodDebugEntry implements DebugScreenEntry {
	public static final Identifier ID = Identifier.fromNamespaceAndPath("macos_voxel", "lod");
	private static final long REFRESH_NANOS = 250_000_000L;
	private final List<String> lines = new ArrayList<>();
	private boolean filled;
	private long refreshedAt;

	private LodDebugEntry() {
	}

	public static void install() {
		DebugScreenEntriesAccessor.quanoVan$register(ID, new LodDebugEntry());
		// Rebuild the F3 entry list when the overlay setting is toggled.
		ConfigStore.get().addListener((previous, next, keys) -> {
			if (keys.contains(LodConfig.DEBUG_OVERLAY)) {
				Minecraft.getInstance().debugEntries.rebuildCurrentList();
			}
		});
	}

	public static boolean shown() {
		return ConfigStore.get().current().debugOverlay();
	}

	@Override
	public void display(
		DebugScreenDisplayer displayer,
		@Nullable Level level,
		@Nullable LevelChunk clientChunk,
		@Nullable LevelChunk serverChunk
	) {
		long now = System.nanoTime();
		// The filled flag forces the first build, since nanoTime has an arbitrary origin and a
		// zero refreshedAt proves nothing. Comparing a difference stays correct even if the
		// counter wraps.
		if (!filled || now - refreshedAt >= REFRESH_NANOS) {
			filled = true;
			refreshedAt = now;
			// The same list instance is cleared and refilled in place and is handed to the
			// displayer on every frame.
			lines.clear();
			LodClient.debugLines(lines);
		}
		displayer.addToGroup(ID, lines);
	}

	@Override
	public boolean isAllowed(boolean reducedDebugInfo) {
		// The entry is allowed even when reduced debug info is on.
		return true;
	}
}
