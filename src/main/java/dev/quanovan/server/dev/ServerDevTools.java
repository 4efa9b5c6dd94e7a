package dev.quanovan.server.dev;

import dev.quanovan.VoxelCommon;
import dev.quanovan.server.TickMonitor;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

/**
 * Server dev tools, switched on by {@code -DquanoVan.serverDevTools=true}: a live status line in the
 * log every {@link #STATUS_TICKS} ticks, the mean tick time first, then every line added through
 * {@link #addStatus}. Off, they cost nothing: nothing is registered and the lines are never asked for.
 */
public final class ServerDevTools {
    /** Ten seconds at the normal 20 ticks per second. */
    static final int STATUS_TICKS = 200;

    private static final List<Supplier<String>> STATUS = new CopyOnWriteArrayList<>();

    private ServerDevTools() {
    }

    /** Registers the status line when the dev tools are on; {@code ticks} is the server's tick monitor. */
    public static void install(TickMonitor ticks) {
        if (!Boolean.getBoolean("quanoVan.serverDevTools")) {
            return;
        }
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (server.getTickCount() % STATUS_TICKS == 0) {
                VoxelCommon.LOGGER.info("Server dev: {}", statusLine(ticks));
            }
        });
        VoxelCommon.LOGGER.info("Server dev tools on: a status line every {} ticks", STATUS_TICKS);
    }

    /** Adds a line to the status. */
    public static void addStatus(Supplier<String> status) {
        STATUS.add(status);
    }

    static String statusLine(TickMonitor ticks) {
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "tick %.1f ms (mean of 60)", ticks.meanMs(60)));
        for (Supplier<String> status : STATUS) {
            line.append(" | ").append(status.get());
        }
        return line.toString();
    }
}
