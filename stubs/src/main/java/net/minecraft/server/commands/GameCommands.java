// Stand-in for the game's own commands, the few a player or an automated run types here: tp, gamemode,
// time set, weather, gamerule, save-all, and on a dedicated server op and stop. Targets are player
// names or @s, @p, @a; coordinates are numbers or ~ offsets from the player.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Registers a handful of the game's commands with brigadier, checking only permission levels and
 * parsing single-word arguments.
 */
public final class GameCommands {
    /** A coordinate as typed: absolute, or added to the player's own ({@code ~}). */
    public record Coordinate(boolean relative, double value) {
        double resolve(double own) {
            return relative ? own + value : value;
        }
    }

    private static final ArgumentType<Coordinate> COORDINATE = word -> {
        // Only "~" offsets are read; the game's "^" local coordinates are not understood here.
        boolean relative = word.startsWith("~");
        String number = relative ? word.substring(1) : word;
        try {
            return new Coordinate(relative, number.isEmpty() ? 0.0 : Double.parseDouble(number));
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Expected a coordinate, got " + word);
        }
    };
    private static final ArgumentType<String> TARGETS = word -> {
        // Only @a, @p, @s and plain names match, with no selector arguments or other selectors
        // such as @e, unlike the game.
        if (!word.matches("@[aps]|\\w{1,16}")) {
            throw new CommandSyntaxException("Expected a player, got " + word);
        }
        return word;
    };
    private static final ArgumentType<Long> TIME = word -> switch (word) {
        case "day" -> 1000L;
        case "noon" -> 6000L;
        case "night" -> 13000L;
        case "midnight" -> 18000L;
        default -> {
            try {
                // Plain tick counts only, whereas the game's time argument also takes suffixes
                // such as 1d or 20s.
                yield Long.parseLong(word);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a time, got " + word);
            }
        }
    };
    private static final ArgumentType<Boolean> BOOL = word -> switch (word) {
        case "true" -> true;
        case "false" -> false;
        default -> throw new CommandSyntaxException("Expected true or false, got " + word);
    };

    private GameCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, Commands.CommandSelection selection) {
        // Only coordinate forms exist here, with no teleport to another entity and no rotation
        // arguments, unlike the game's tp.
        dispatcher.register(Commands.literal("tp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(location(context -> List.of(player(context.getSource()))))
                .then(Commands.argument("targets", TARGETS).then(location(context -> targets(context)))));
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameType mode : GameType.values()) {
            gamemode.then(Commands.literal(mode.getName())
                    .executes(context -> gameMode(context, List.of(player(context.getSource())), mode))
                    .then(Commands.argument("targets", TARGETS)
                            .executes(context -> gameMode(context, targets(context), mode))));
        }
        dispatcher.register(gamemode);
        dispatcher.register(Commands.literal("time").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("set").then(Commands.argument("time", TIME).executes(context -> {
                    long time = context.getArgument("time", Long.class);
                    for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
                        level.setDayTime(time);
                    }
                    context.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
                    // Returns 1, where the game returns the resulting time of day.
                    return 1;
                }))));
        // The stand-in world has no weather, so its skies are always clear; scripted runs ask for them.
        dispatcher.register(Commands.literal("weather")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("clear").executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Set the weather to clear"), true);
                    return 1;
                })));
        LiteralArgumentBuilder<CommandSourceStack> gamerule = Commands.literal("gamerule")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (String rule : MinecraftServer.GAME_RULES) {
            gamerule.then(Commands.literal(rule)
                    .executes(context -> {
                        boolean value = context.getSource().getServer().getGameRule(rule);
                        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + rule + " is currently set to: " + value), false);
                        return value ? 1 : 0;
                    })
                    .then(Commands.argument("value", BOOL).executes(context -> {
                        boolean value = context.getArgument("value", Boolean.class);
                        context.getSource().getServer().setGameRule(rule, value);
                        context.getSource().sendSuccess(() -> Component.literal("Gamerule " + rule + " is now set to: " + value), true);
                        return 1;
                    })));
        }
        dispatcher.register(gamerule);
        dispatcher.register(Commands.literal("save-all").requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Saving the game"), true);
                    context.getSource().getServer().saveAllChunks();
                    context.getSource().sendSuccess(() -> Component.literal("Saved the game"), true);
                    return 1;
                }));
        if (selection == Commands.CommandSelection.INTEGRATED) {
            return;
        }
        dispatcher.register(Commands.literal("op").requires(Commands.hasPermission(3))
                .then(Commands.argument("targets", TARGETS).executes(context -> {
                    for (ServerPlayer player : targets(context)) {
                        context.getSource().getServer().getPlayerList().op(player.getUUID(), Commands.LEVEL_OWNERS);
                        context.getSource().sendSuccess(
                                () -> Component.literal("Made " + player.getScoreboardName() + " a server operator"), true);
                    }
                    return 1;
                })));
        dispatcher.register(Commands.literal("stop").requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    context.getSource().getServer().halt(false);
                    return 1;
                }));
    }

    /** {@code <x> <y> <z>}: teleports the players {@code who} names, within their own level. */
    private static RequiredArgumentBuilder<CommandSourceStack, Coordinate> location(Targets who) {
        return Commands.argument("x", COORDINATE).then(Commands.argument("y", COORDINATE)
                .then(Commands.argument("z", COORDINATE).executes(context -> {
                    Coordinate x = context.getArgument("x", Coordinate.class);
                    Coordinate y = context.getArgument("y", Coordinate.class);
                    Coordinate z = context.getArgument("z", Coordinate.class);
                    List<ServerPlayer> players = who.resolve(context);
                    for (ServerPlayer player : players) {
                        // Offsets are added to each target's own position, whereas the game
                        // resolves "~" against the command source's position.
                        player.teleportTo(player.level(), x.resolve(player.getX()), y.resolve(player.getY()),
                                z.resolve(player.getZ()), Set.of(), player.getYRot(), player.getXRot(), true);
                        context.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                                "Teleported %s to %.2f, %.2f, %.2f", player.getScoreboardName(), player.getX(),
                                player.getY(), player.getZ())), true);
                    }
                    return players.size();
                })));
    }

    private static int gameMode(CommandContext<CommandSourceStack> context, List<ServerPlayer> players, GameType mode) {
        for (ServerPlayer player : players) {
            // Every target is set and counted, even one already in that mode, whereas the game
            // skips such players.
            player.setGameMode(mode);
            String name = player == context.getSource().getPlayer() ? "own" : player.getScoreboardName() + "'s";
            context.getSource().sendSuccess(() -> Component.literal("Set " + name + " game mode to " + mode.getName()), true);
        }
        return players.size();
    }

    @FunctionalInterface
    private interface Targets {
        List<ServerPlayer> resolve(CommandContext<CommandSourceStack> context) throws CommandSyntaxException;
    }

    private static ServerPlayer player(CommandSourceStack source) throws CommandSyntaxException {
        if (source.getPlayer() == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return source.getPlayer();
    }

    /** The players the {@code targets} argument names; none found is an error. */
    private static List<ServerPlayer> targets(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String selector = context.getArgument("targets", String.class);
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> found = new ArrayList<>();
        switch (selector) {
            case "@a" -> found.addAll(online);
            case "@s" -> found.add(player(source));
            case "@p" -> {
                // Picks the source's own player, else the first online player, not the player
                // nearest the source as in the game.
                if (source.getPlayer() != null) {
                    found.add(source.getPlayer());
                } else if (!online.isEmpty()) {
                    found.add(online.getFirst());
                }
            }
            default -> online.stream().filter(p -> p.getScoreboardName().equals(selector)).forEach(found::add);
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }
}
