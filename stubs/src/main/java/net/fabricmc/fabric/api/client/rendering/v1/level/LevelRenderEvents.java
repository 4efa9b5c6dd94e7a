// Stand-in for Fabric API's level render events: the start of the main level pass, the point before
// translucent terrain, and the end of the main pass.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<StartMain> START_MAIN = Event.create(listeners -> context -> {
        for (StartMain listener : listeners) {
            listener.onStartMain(context);
        }
    });
    public static final Event<BeforeTranslucentTerrain> BEFORE_TRANSLUCENT_TERRAIN = Event.create(listeners -> context -> {
        for (BeforeTranslucentTerrain listener : listeners) {
            listener.onBeforeTranslucentTerrain(context);
        }
    });
    public static final Event<EndMain> END_MAIN = Event.create(listeners -> context -> {
        for (EndMain listener : listeners) {
            listener.onEndMain(context);
        }
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface StartMain {
        void onStartMain(LevelTerrainRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeTranslucentTerrain {
        void onBeforeTranslucentTerrain(LevelTerrainRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void onEndMain(LevelTerrainRenderContext context);
    }
}
