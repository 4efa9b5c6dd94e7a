package dev.quanovan.client;

import dev.quanovan.VoxelClient;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The scripted head to head of horizon culling. Gated on -DquanoVan.horizonCullCompare=&lt;seconds&gt;
 * (the warmup after joining) and a no-op without it.
 *
 * At each yaw the run takes a screenshot with the cull on, turns the cull off and takes one, then turns
 * it back on and takes another, logging the tile counts beside each screenshot.
 */
final class HorizonCullDev {
	private static final int TICKS_PER_SECOND = 20;
	/** Ticks the view holds after a yaw is set, before it is screenshotted. */
	private static final int SETTLE_TICKS = 60;
	/** Ticks the view holds after each switch, before the next step. */
	private static final int SWITCH_TICKS = 10;
	/** Yaw held for every flip pair, in degrees. */
	private static final float[] YAWS = {0f, 90f, 180f, 270f};

	/** Published by {@link #tick} on the client thread, read by the renderer. */
	private static volatile boolean forcedOff;

	static void install() {
		// Integer.getInteger yields 0 when the property is absent or not an integer, so the run
		// stays off unless it is given a positive number of seconds.
		int compareSeconds = Integer.getInteger("quanoVan.horizonCullCompare", 0);
		if (compareSeconds <= 0) return;
		// A blank value, one without exactly three parts, or one with a part that does not parse
		// leaves the player where it joined.
		double[] benchPos = parse(System.getProperty("quanoVan.benchPos", ""));
		var dev = new HorizonCullDev(compareSeconds, benchPos);
		ClientTickEvents.END_CLIENT_TICK.register(dev::tick);
		VoxelClient.LOGGER.info("Horizon cull compare armed: {} s after joining, pose {}",
			compareSeconds, benchPos == null ? "unchanged" : benchPos[0] + ", " + benchPos[1] + ", " + benchPos[2]);
	}

	/** True during the off half of a flip pair. */
	static boolean forcedOff() { return forcedOff; }
	/** The last pass's tile counts, logged with each screenshot. */
	private static volatile int lastSelected;
	private static volatile int lastHidden;

	static void publish(int selected, int hidden) {
		lastSelected = selected;
		lastHidden = hidden;
	}

	private final int startTicks;
	private final double[] pose;
	private long ticks;
	private int step;
	private long stepTick;
	private boolean prepared;

	private HorizonCullDev(int startSeconds, double[] pose) {
		// For example, 30 seconds gives 600 ticks, and the settle starts at tick 540. Below 3
		// seconds the settle mark falls before the first tick, so only the first teleport is sent.
		this.startTicks = startSeconds * TICKS_PER_SECOND;
		this.pose = pose;
	}

	private void tick(Minecraft client) {
		LocalPlayer player = client.player;
		// Ticks outside a world are not counted, so the warmup runs from the first tick in a
		// level.
		if (client.level == null || player == null) return;

		// Client ticks while in a world.
		ticks++;

		// Runs once per instance. The pause, HUD and server commands are not undone after the run.
		if (!prepared) {
			prepared = true;
			// Losing focus must not pause the run.
			client.options.pauseOnLostFocus = false;
			if (!client.gui.hud.isHidden()) client.gui.hud.toggle();
			IntegratedServer server = client.getSingleplayerServer();
			// The commands run on the server thread with their output suppressed, so every
			// screenshot is taken at the same time of day and in clear weather.
			if (server != null) server.execute(() -> {
				CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
				for (String command : new String[] {
					"time set 6000", "gamerule advance_time false", "weather clear", "gamemode spectator @a"
				}) server.getCommands().performPrefixedCommand(source, command);
			});
			teleport(client);
		}
		// Sent to the pose once more as the settle begins.
		if (ticks == startTicks - SETTLE_TICKS) teleport(client);

		// Held at the pose every tick from the settle on, so the view stays where it was placed.
		if (pose != null && ticks >= startTicks - SETTLE_TICKS) {
			player.setPos(pose[0], pose[1], pose[2]);
			player.setDeltaMovement(Vec3.ZERO);
		}

		// There are four steps per yaw, so sixteen in all. Nothing advances before the warmup ends
		// or after the last step.
		if (ticks < startTicks || step >= YAWS.length * 4) return;
		int yawIndex = step / 4;
		// Reapplied every tick so the yaw holds for the whole step.
		aim(player, YAWS[yawIndex]);

		// stepTick starts at 0, so the first step's settle already counts the held pose before
		// startTicks, and its sample is taken right at startTicks.
		long held = ticks - stepTick;
		String yaw = "yaw" + (int) YAWS[yawIndex];
		// Step order per yaw: 0 sample on, 1 force off, 2 sample off, then clear the flag after
		// the capture is requested so that frame is still off, 3 sample on again.
		switch (step % 4) {
			// on, settled, sampled
			case 0 -> {
				forcedOff = false;
				if (held >= SETTLE_TICKS) next("on-" + yaw, client);
			}
			// switch the cull off, no screenshot
			case 1 -> { if (held >= SWITCH_TICKS) { forcedOff = true; next(null, client); } }
			// off: the sample
			case 2 -> { if (held >= SWITCH_TICKS) { next("off-" + yaw, client); forcedOff = false; } }
			// back on: the second sample
			case 3 -> {
				if (held >= SWITCH_TICKS) {
					next("on2-" + yaw, client);
					// next has already advanced step, so this check sees the count after the final
					// sample.
					if (step >= YAWS.length * 4) VoxelClient.LOGGER.info("Horizon cull compare complete");
				}
			}
			default -> throw new IllegalStateException();
		}
	}

	private void teleport(Minecraft client) {
		if (pose == null) return;
		IntegratedServer server = client.getSingleplayerServer();
		if (server == null || client.player == null) return;
		UUID id = client.player.getUUID();
		server.execute(() -> {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null) return;
			// Runs on the server thread. The client-side aim still sets the view rotation every
			// tick.
			player.teleportTo(player.level(), pose[0], pose[1], pose[2], Set.of(), 0f, 0f, true);
			// Kept flying where flight is allowed, so the player does not fall away from the pose.
			if (player.getAbilities().mayfly && !player.getAbilities().flying) {
				player.getAbilities().flying = true;
				player.onUpdateAbilities();
			}
			VoxelClient.LOGGER.info("Horizon cull compare: teleported to {}, {}, {} (flying={})",
				pose[0], pose[1], pose[2], player.getAbilities().flying);
		});
	}

	/** Takes the current state's screenshot, then advances. */
	private void next(String shot, Minecraft client) {
		if (shot != null) {
			// Locale.ROOT keeps the digits plain. For example, step 6 at yaw 90 is
			// "hc-06-off-yaw90.png".
			String name = String.format(Locale.ROOT, "hc-%02d-%s.png", step, shot);
			// Read now, so the log line carries the counts of the frame being captured.
			int selected = lastSelected, hidden = lastHidden;
			// The callback logs the counts that were read above, together with the message the
			// grab reports.
			Screenshot.grab(FabricLoader.getInstance().getGameDir().toFile(), name,
				client.gameRenderer.mainRenderTarget(), 1,
				c -> VoxelClient.LOGGER.info("Horizon cull compare {}: {} of {} tiles hidden, {}",
					name, hidden, selected, c.getString()));
		}
		step++;
		stepTick = ticks;
	}

	/** Turns the player to the given yaw, looking level, and stops it. */
	private static void aim(LocalPlayer player, float yaw) {
		player.setYRot(yaw);
		// The previous-tick rotations are set too, so interpolation within a frame does not swing
		// the view.
		player.yRotO = yaw;
		player.setXRot(0f);
		player.xRotO = 0f;
		// The head follows the yaw too.
		player.yHeadRot = yaw;
		player.yHeadRotO = yaw;
		player.setDeltaMovement(Vec3.ZERO);
	}

	/** "x,y,z", or null so the run stays where the player is. */
	private static double[] parse(String s) {
		if (s == null || s.isBlank()) return null;
		// Inputs such as "1,2" or "1,2,3,4" give null.
		String[] parts = s.split(",");
		if (parts.length != 3) return null;
		try {
			return new double[] {
				Double.parseDouble(parts[0].trim()),
				Double.parseDouble(parts[1].trim()),
				Double.parseDouble(parts[2].trim())
			};
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
