/*
 * Runs one configured command once on the integrated server after a delay in a world. install
 * reads the system properties, strips a leading slash and turns the delay into ticks at 20 per
 * second. It then registers tick for the end of every client tick, and tick counts only the ticks
 * that have a player.
 */
package dev.quanovan.dev;

import dev.quanovan.VoxelClient;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;

/**
 * Runs one command on the integrated server a configurable delay after joining a world
 * ({@code quanoVan.devCommandDelay}, in seconds, default 20). Disabled unless
 * {@code quanoVan.devCommand=/command} is set.
 */
public final class DevCommand {
	private final String command;
	private final int delayTicks;
	private int ticksInWorld;
	private boolean done;

	private DevCommand(String command, int delayTicks) {
		this.command = command;
		this.delayTicks = delayTicks;
	}

	public static void install() {
		String command = System.getProperty("quanoVan.devCommand", "").trim();
		if (command.isEmpty()) {
			return;
		}
		int delaySeconds = Integer.getInteger("quanoVan.devCommandDelay", 20);
		// Example: the default 20 s gives 400 ticks, and "/time set 0" is run as "time set 0".
		DevCommand devCommand = new DevCommand(command.startsWith("/") ? command.substring(1) : command, delaySeconds * 20);
		ClientTickEvents.END_CLIENT_TICK.register(devCommand::tick);
		VoxelClient.LOGGER.info("Dev command scheduled {} s after joining: {}", delaySeconds, devCommand.command);
	}

	private void tick(Minecraft minecraft) {
		if (done || minecraft.player == null) {
			return;
		}
		// Ticks add up across worlds because the count is never reset.
		if (++ticksInWorld < delayTicks) {
			return;
		}
		// Setting done before the server check means a multiplayer join skips the command for good
		// instead of retrying it every tick.
		done = true;
		IntegratedServer server = minecraft.getSingleplayerServer();
		if (server == null) {
			VoxelClient.LOGGER.warn("Dev command needs singleplayer; skipped");
			return;
		}
		server.execute(() -> {
			CommandSourceStack source = server.createCommandSourceStack();
			server.getCommands().performPrefixedCommand(source, command);
			VoxelClient.LOGGER.info("Dev command ran: {}", command);
		});
	}
}
