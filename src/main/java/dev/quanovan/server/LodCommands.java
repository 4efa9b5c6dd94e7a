package dev.quanovan.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * The {@code /lod} operator surface over the live {@link LodServer}: {@code status} shows what is
 * being served, {@code pause}/{@code resume} hold and release background work, and {@code reload}
 * reloads the server.
 *
 * <p>The commands resolve the server at execution time, so nothing here pins the server object that
 * was current when they were registered.
 */
final class LodCommands {
    /**
     * Static holder only; never instantiated.
     */
    private LodCommands() {}

    /** Registers {@code /lod}. */
    static void install(Supplier<LodServer> current) {
        // The callback can run more than once. Each time it registers against the supplier, not
        // against a server object.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) ->
                register(dispatcher, current));
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 Supplier<LodServer> current) {
        // Only callers with game-master permission see or run /lod.
        dispatcher.register(Commands.literal("lod")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("status").executes(c -> reply(c, current, LodServer::statusLines)))
                .then(Commands.literal("pause").executes(c -> reply(c, current, lod -> List.of(
                        lod.hold(true)
                                ? "Metalith: LOD background work held; players are still answered. /lod resume releases it."
                                : "Metalith: LOD serving is off; nothing to pause."))))
                .then(Commands.literal("resume").executes(c -> reply(c, current, lod -> List.of(
                        lod.hold(false)
                                ? "Metalith: LOD background work released."
                                : "Metalith: LOD serving is off; nothing to resume."))))
                .then(Commands.literal("reload").executes(c -> reply(c, current, LodServer::reload))));
    }

    /**
     * Brigadier result: 0 when no server is running, 1 otherwise.
     */
    private static int reply(CommandContext<CommandSourceStack> context, Supplier<LodServer> current,
                             Function<LodServer, List<String>> action) {
        // Resolved on every execution, so a reloaded or stopped server is seen immediately.
        LodServer lod = current.get();
        if (lod == null) {
            context.getSource().sendFailure(Component.literal(
                    "The Metalith LOD server is not running."));
            return 0;
        }
        List<String> lines = action.apply(lod);
        // Status lines answer only the caller; any other outcome is also broadcast to operators.
        boolean broadcast = !lines.isEmpty() && !lines.get(0).startsWith("Metalith LOD serving ");
        for (String line : lines) {
            context.getSource().sendSuccess(() -> Component.literal(line), broadcast);
        }
        return 1;
    }
}
