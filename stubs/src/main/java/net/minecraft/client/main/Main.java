// Stand-in for the game client's main: starts the mods as the loader does (main entrypoints, the client,
// client entrypoints), enters a world and runs the frame loop until the player quits. The world is a
// singleplayer one (--world NAME: the folder saves/NAME, with the client's integrated server), or, with
// --server, the folder "world" of a dedicated server started in this process, which the client joins as a
// remote player. Typed lines on standard input act as the player (help lists them); what each shows is
// printed, beside the game log.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Entrypoints;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.multiplayer.InProcessConnection;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Drives the client from lines typed on standard input, unlike the game's client main, which takes
 * no player actions from there. main runs the main entrypoints, creates Minecraft and runs the
 * client entrypoints. It optionally starts a dedicated server and joins, then starts a daemon
 * Input thread and runs the frame loop on the calling thread. Each action hops to the client or
 * server thread through onClient or onServer and blocks until it finishes, so typed lines run
 * strictly one after another.
 */
public final class Main {
    private static final String HELP = """
            Actions (one a line):
              /COMMAND              a chat command, run by the server as the player
              wait N                let N ticks (1/20 s) pass
              walk DX DZ            walk that many blocks, one a tick, on the ground unless flying
              look YAW PITCH        turn the player
              where                 the player's position
              options               open the Options screen
              widgets               list the open screen's widgets, numbered
              press N               click widget N (a button: press it)
              slide N F             drag slider N to the fraction F (0 to 1) and let go
              close                 close the open screen (Escape)
              f3 [off]              show the F3 overlay and print its lines, or hide it
              lan                   open the singleplayer world to the LAN
              dimension NAME        go to overworld, the_nether or the_end
              respawn               respawn at the world spawn
              break X Y Z           break a block
              place X Y Z BLOCK     place a block (stone, minecraft:glowstone, ...)
              console LINE          a command typed at the server's console
              leave / join          leave the world / enter it again
              quit                  leave and close the game""";
    /** Walking speed, in blocks a tick. */
    private static final double WALK_SPEED = 1.0;

    private final Minecraft minecraft;
    /** The singleplayer world folder, or null when the client joins {@link #dedicated}. */
    private final Path world;
    private final DedicatedServer dedicated;
    private final long seed;
    private final String name;
    private final UUID id;
    /** The server the player is on (the last one joined). */
    private volatile MinecraftServer server;

    private Main(Minecraft minecraft, Path world, DedicatedServer dedicated, long seed, String name) {
        this.minecraft = minecraft;
        this.world = world;
        this.dedicated = dedicated;
        this.seed = seed;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        boolean remote = List.of(args).contains("--server");
        String worldName = net.minecraft.server.Main.option(args, "--world");
        Path world = remote ? gameDir.resolve("world") : gameDir.resolve("saves").resolve(worldName != null ? worldName : "New World");
        String name = net.minecraft.server.Main.option(args, "--name");
        long seed = net.minecraft.server.Main.seed(args, world);

        Entrypoints.runMain();
        Minecraft minecraft = new Minecraft();
        Entrypoints.runClient();
        DedicatedServer dedicated = null;
        if (remote) {
            dedicated = new DedicatedServer(world, seed);
            net.minecraft.server.Main.start(dedicated);
        }
        Main main = new Main(minecraft, remote ? null : world, dedicated, seed, name != null ? name : "Player");
        main.join();
        Thread.ofPlatform().daemon().name("Input").start(main::readInput);
        minecraft.run();
        // The server last joined stops too, even one that had not let the player in yet.
        main.server.halt(true);
    }

    /** Client thread: enters the world, starting the integrated server of a singleplayer world. */
    private void join() {
        if (dedicated != null) {
            server = dedicated;
            InProcessConnection.connect(minecraft, dedicated, new ServerData("Dedicated server", "localhost"), id, name);
        } else {
            IntegratedServer own = new IntegratedServer(world, seed, id);
            net.minecraft.server.Main.start(own);
            server = own;
            InProcessConnection.connect(minecraft, own, null, id, name);
        }
    }

    private void readInput() {
        System.out.println("Type help for the actions.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; minecraft.isRunning() && (line = in.readLine()) != null; ) {
                if (!line.isBlank()) {
                    try {
                        act(line.strip());
                    } catch (RuntimeException | InterruptedException error) {
                        // join wraps a task's exception in a CompletionException, so the cause's
                        // message is printed instead, and the loop reads on.
                        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                        System.out.println("> " + line.strip() + ": " + cause.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("Input closed: " + e);
        }
    }

    private void act(String line) throws InterruptedException {
        String[] words = line.split(" +");
        onClient(() -> minecraft.getFramerateLimitTracker().onInputReceived());
        if (line.startsWith("/")) {
            onClient(() -> player().connection.sendCommand(line));
            return;
        }
        switch (words[0]) {
            case "help" -> System.out.println(HELP);
            case "wait" -> Thread.sleep(50L * Integer.parseInt(arg(words, 1)));
            case "walk" -> walk(Double.parseDouble(arg(words, 1)), Double.parseDouble(arg(words, 2)));
            case "look" -> onClient(() -> {
                LocalPlayer player = player();
                player.setYRot(Float.parseFloat(arg(words, 1)));
                player.setXRot(Float.parseFloat(arg(words, 2)));
                player.yRotO = player.getYRot();
                player.xRotO = player.getXRot();
            });
            case "where" -> onClient(() -> {
                LocalPlayer player = player();
                System.out.printf(Locale.ROOT, "%.2f %.2f %.2f in %s, facing %.0f %.0f, %s%s%n", player.getX(),
                        player.getY(), player.getZ(), player.level().dimension().identifier(), player.getYRot(),
                        player.getXRot(), minecraft.gameMode.getPlayerMode().getName(),
                        player.getAbilities().flying ? ", flying" : "");
            });
            case "options" -> onClient(() -> {
                minecraft.gui.setScreen(new OptionsScreen(minecraft.gui.screen(), minecraft.options));
                printScreen();
            });
            case "widgets" -> onClient(this::printScreen);
            case "press" -> onClient(() -> click(Integer.parseInt(arg(words, 1)), -1));
            case "slide" -> onClient(() -> click(Integer.parseInt(arg(words, 1)), Double.parseDouble(arg(words, 2))));
            case "close" -> onClient(() -> {
                screen().keyPressed(GuiEventListener.KEY_ESCAPE);
                printScreen();
            });
            case "f3" -> onClient(() -> f3(words.length < 2 || !words[1].equals("off")));
            case "lan" -> onServer((server, player) -> System.out.println(server instanceof IntegratedServer own
                    ? own.publishServer() ? "Opened to the LAN" : "Already open to the LAN"
                    : "Only a singleplayer world opens to the LAN"));
            case "dimension" -> onServer((server, player) -> {
                String wanted = arg(words, 1);
                for (ServerLevel level : server.getAllLevels()) {
                    Identifier dimension = level.dimension().identifier();
                    if (dimension.getPath().equals(wanted) || dimension.toString().equals(wanted)) {
                        player.teleportTo(level, player.getX(), level.standingY(player.getBlockX(), player.getBlockZ()),
                                player.getZ(), Set.of(), player.getYRot(), player.getXRot(), true);
                        System.out.println("Now in " + dimension);
                        return;
                    }
                }
                System.out.println("No dimension " + wanted);
            });
            case "respawn" -> onServer((server, player) -> server.getPlayerList().respawn(player, true));
            case "break" -> onClient(() -> player().connection.sendBreakBlock(pos(words)));
            case "place" -> onClient(() -> {
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(arg(words, 4)));
                if (block == null) {
                    throw new IllegalArgumentException("no block " + words[4]);
                }
                player().connection.sendPlaceBlock(pos(words), block.defaultBlockState());
            });
            case "console" -> net.minecraft.server.Main.console(server, line.substring("console".length()));
            case "leave" -> onClient(minecraft::disconnect);
            case "join" -> onClient(() -> {
                if (minecraft.getConnection() != null) {
                    throw new IllegalStateException("already in a world");
                }
                join();
            });
            case "quit" -> onClient(minecraft::stop);
            default -> System.out.println("Unknown action: " + line + " (help lists them)");
        }
    }

    /** Walks by whole ticks, so the client sends each step to the server as it goes. */
    private void walk(double dx, double dz) throws InterruptedException {
        // Example: walk 3 4 gives hypot 5, so 5 steps of 0.6 and 0.8 blocks, each its own client
        // task 50 ms apart; walk 0 0 gives no steps.
        int steps = (int) Math.ceil(Math.hypot(dx, dz) / WALK_SPEED);
        for (int i = 0; i < steps; i++) {
            onClient(() -> {
                LocalPlayer player = player();
                double x = player.getX() + dx / steps, z = player.getZ() + dz / steps, y = player.getY();
                LevelChunk chunk = player.level().getChunkSource().getChunkNow((int) Math.floor(x) >> 4,
                        (int) Math.floor(z) >> 4);
                if (chunk != null && !player.getAbilities().flying) {
                    // The MOTION_BLOCKING height plus one stands the player on top of the column;
                    // in a chunk not yet sent, Y stays as it was.
                    y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)) + 1;
                }
                // In the game's yaw convention 0 faces +Z, so walk 1 0 gives atan2(-1, 0), which
                // is -90.
                player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                player.setPos(x, y, z);
            });
            Thread.sleep(50);
        }
    }

    /** Clicks widget {@code n} of the open screen at its centre, or at {@code fraction} along a slider. */
    private void click(int n, double fraction) {
        Screen screen = screen();
        List<AbstractWidget> widgets = widgets(screen);
        if (n < 1 || n > widgets.size()) {
            throw new IllegalArgumentException("no widget " + n);
        }
        AbstractWidget widget = widgets.get(n - 1);
        // A widget scrolled out of its list is scrolled into view first, as a player would.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof OptionsList list && widgets(list).contains(widget)
                    && (widget.getY() < list.getY() || widget.getY() + widget.getHeight() > list.getY() + list.getHeight())) {
                // Brings the widget's top to the list's middle: list top 32, height 100, widget at
                // 200 adds 200 - 32 - 50 = 118 to the scroll amount.
                list.setScrollAmount(list.scrollAmount() + widget.getY() - list.getY() - list.getHeight() / 2.0);
            }
        }
        // A button is hit at its centre; a slider is hit inside its INSET margins, so fraction 0
        // and 1 reach its two ends. For example, 0.5 on a 150-wide widget at x 10 lands at 85,
        // whatever INSET is.
        double x = fraction < 0 ? widget.getX() + widget.getWidth() / 2.0
                : widget.getX() + AbstractSliderButton.INSET + fraction * (widget.getWidth() - 2 * AbstractSliderButton.INSET);
        double y = widget.getY() + widget.getHeight() / 2.0;
        if (!screen.mouseClicked(x, y, 0)) {
            System.out.println("Widget " + n + " took no click");
        }
        screen.mouseReleased(x, y, 0);
        printScreen();
    }

    private void printScreen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            System.out.println("No screen open");
            return;
        }
        System.out.println("Screen: " + screen.getTitle().getString());
        List<AbstractWidget> widgets = widgets(screen);
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            Class<?> type = widget.getClass().isAnonymousClass() ? widget.getClass().getSuperclass() : widget.getClass();
            System.out.printf("  %2d %s \"%s\"%s%s%n", i + 1, type.getSimpleName(), widget.getMessage().getString(),
                    widget.active ? "" : " (inactive)", widget.visible ? "" : " (hidden)");
        }
    }

    /** The widgets a player sees, rows of lists included, in order. */
    private static List<AbstractWidget> widgets(ContainerEventHandler container) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : container.children()) {
            if (child instanceof ContainerEventHandler inner) {
                widgets.addAll(widgets(inner));
            } else if (child instanceof AbstractWidget widget) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    private void f3(boolean show) {
        minecraft.debugEntries.setOverlayVisible(show);
        if (!show) {
            return;
        }
        LocalPlayer player = player();
        int chunkX = player.chunkPosition().x(), chunkZ = player.chunkPosition().z();
        ServerLevel serverLevel = server.getLevel(player.level().dimension());
        System.out.printf(Locale.ROOT, "F3: XYZ %.3f / %.3f / %.3f, chunk %d %d in %s%n", player.getX(), player.getY(),
                player.getZ(), chunkX, chunkZ, player.level().dimension().identifier());
        for (String line : minecraft.debugEntries.lines(player.level(), player.level().getChunk(chunkX, chunkZ),
                minecraft.hasSingleplayerServer() ? serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) : null, false)) {
            System.out.println("F3: " + line);
        }
    }

    private LocalPlayer player() {
        if (minecraft.player == null) {
            throw new IllegalStateException("not in a world");
        }
        return minecraft.player;
    }

    private Screen screen() {
        if (minecraft.gui.screen() == null) {
            throw new IllegalStateException("no screen open");
        }
        return minecraft.gui.screen();
    }

    private static BlockPos pos(String[] words) {
        return new BlockPos(Integer.parseInt(arg(words, 1)), Integer.parseInt(arg(words, 2)), Integer.parseInt(arg(words, 3)));
    }

    private static String arg(String[] words, int i) {
        if (i >= words.length) {
            throw new IllegalArgumentException("missing argument " + i + " of " + words[0]);
        }
        return words[i];
    }

    /** Runs {@code task} on the client thread, at the next frame, and waits for it. */
    private void onClient(Runnable task) {
        CompletableFuture.runAsync(task, minecraft::execute).join();
    }

    /** Runs {@code task} with the player's server side on the server thread, between ticks, and waits for it. */
    private void onServer(BiConsumer<MinecraftServer, ServerPlayer> task) {
        // server is read once, so a join to another server in the meantime cannot split the player
        // lookup and the execute across two servers.
        MinecraftServer current = server;
        CompletableFuture.runAsync(() -> {
            ServerPlayer player = current.getPlayerList().getPlayer(id);
            if (player == null) {
                throw new IllegalStateException("not on the server");
            }
            task.accept(current, player);
        }, current::execute).join();
    }
}
