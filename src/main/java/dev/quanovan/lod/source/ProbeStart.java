package dev.quanovan.lod.source;

import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * When an on-demand probe starts, as {@link LookProbe} does: once, on the integrated server, when its
 * system property is true and a player has been there for 100 ticks.
 */
public final class ProbeStart {
	/** Counts only ticks with a player. */
	private static final int SETTLE_TICKS = 100;

	/** Read once, when the probe is constructed. */
	private final boolean enabled;

	private int seenTicks;
	private boolean started;

	public ProbeStart(String property) {
		this.enabled = Boolean.getBoolean(property);
	}

	/** The player to probe around on the tick the probe starts; null on every other tick. */
	public ServerPlayer player(MinecraftServer server) {
		if (!enabled || started || !(server instanceof IntegratedServer)) {
			return null;
		}
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		if (players.isEmpty() || ++seenTicks < SETTLE_TICKS) {
			return null;
		}
		started = true;
		return players.getFirst();
	}
}
