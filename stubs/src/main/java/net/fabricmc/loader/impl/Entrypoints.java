// Stand-in for the Fabric loader's start of the mods: the `main` entrypoints of every mod on the class
// path, called once per process before the game starts its server or client, and on a client then the
// `client` entrypoints.
package net.fabricmc.loader.impl;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class Entrypoints {
    private static boolean mainDone;
    private static boolean clientDone;

    private Entrypoints() {
    }

    /** Calls every mod's {@code main} entrypoint; later calls do nothing. */
    public static synchronized void runMain() {
        if (mainDone) {
            return;
        }
        mainDone = true;
        for (ModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            entrypoint.onInitialize();
        }
    }

    /** On a client: the {@code main} entrypoints if they have not run, then every mod's {@code client} one, once. */
    public static synchronized void runClient() {
        runMain();
        if (clientDone) {
            return;
        }
        clientDone = true;
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client",
                ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }
}
