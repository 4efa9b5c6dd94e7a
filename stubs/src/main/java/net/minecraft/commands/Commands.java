// Stand-in for the game's command set of a server: the dispatcher the mods register their commands into
// (through Fabric's registration callback) after the game's own, permission levels, and running a typed
// command line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.GameCommands;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    /** Operators who may use game-changing commands. */
    public static final int LEVEL_GAMEMASTERS = 2;
    /** The server console and the host of a singleplayer world. */
    public static final int LEVEL_OWNERS = 4;

    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");

    /** Which kind of server the commands are built for. */
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, RegistryAccess registryAccess) {
        GameCommands.register(dispatcher, selection);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, registryAccess, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    /** Runs a command line as typed, with or without its leading slash; errors go back to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException error) {
            source.sendFailure(Component.literal(error.getMessage()));
        } catch (RuntimeException error) {
            LOGGER.error("Command '{}' failed", line, error);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }
}
