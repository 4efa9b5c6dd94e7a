package dev.quanovan.config;

import com.mojang.serialization.Codec;

import dev.quanovan.client.GcAdvice;
import dev.quanovan.client.LodClient;
import dev.quanovan.client.LodSettings;
import dev.quanovan.client.LodStatus;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.InputType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * The dedicated settings page for the LOD mod. Everything lives here: radius, quality,
 * generation policy, and visual options.
 *
 * <p>Changes apply live and are saved when this screen closes.
 */
public final class LodSettingsScreen extends OptionsSubScreen {
    /**
     * Prefix of every translation key on this screen; option, section and value names are appended
     * to it.
     */
    private static final String KEY = "macos_voxel.settings.";

    private final ConfigStore store = ConfigStore.get();

    /** The enabled state when the screen opened: closing reloads resource packs if it changed. */
    private final boolean enabledAtOpen = store.current().enabled();
    /** The dissolve state when the screen opened: closing reloads resource packs if it changed. */
    private final boolean dissolveAtOpen = store.current().chunkDissolve();

    /** The streaming radius option; kept so the developer hook can focus it. */
    private @Nullable OptionInstance<Integer> radius;
    /** The advisory caption under the radius slider, if any. */
    private @Nullable StringWidget radiusNote;
    /** The memory cap shown by {@link #radiusNote}, so it is rebuilt only when the cap moves. */
    private int shownMemoryLimit = -1;
    /** The cache-size readout (left), and the Clear button (right) that wipes it. */
    private @Nullable StringWidget cacheLabel;
    private @Nullable Button clearButton;
    /**
     * True while a size measurement is in flight, so tick and showCacheSize never start a second
     * one on top of it.
     */
    private boolean cacheRequested;
    /** Per-tick counter for re-measuring the cache while the screen is open. */
    private int ticks;

    public LodSettingsScreen(final Screen parent) {
        super(parent, Minecraft.getInstance().options, Component.translatable(KEY + "title"));
    }

    @Override
    protected void addOptions() {
        final LodConfig c = this.store.current();
        final int cores = Runtime.getRuntime().availableProcessors();

        this.list.addHeader(header("general"));
        this.list.addSmall(
            toggle("enabled", c.enabled(), LodConfig::withEnabled),
            choice("quality", LodConfig.Quality.values(), c.quality(), LodConfig.Quality::id, LodConfig::withQuality));
        this.list.addBig(choice(
            "packQuality", LodConfig.PackQuality.values(), c.packQuality(), LodConfig.PackQuality::id, LodConfig::withPackQuality));
        this.radius = radiusOption(c.radiusChunks());
        this.list.addBig(this.radius);
        // Advisory caption under the radius slider; updateRadiusNote decides when it shows.
        this.radiusNote =
            new TextCell(310, 20, Component.translatable(KEY + "radius.note").withStyle(ChatFormatting.YELLOW), this.font);
        this.list.addBig(this.radiusNote);
        // Must follow the assignment above: updateRadiusNote does nothing while radiusNote is
        // null, and this call sets the caption's first text and visibility.
        updateRadiusNote(c.radiusChunks());

        this.list.addHeader(header("generation"));
        this.list.addSmall(
            toggle("savedChunks", c.useSavedChunks(), LodConfig::withUseSavedChunks),
            toggle("exactGeneration", c.exactGeneration(), LodConfig::withExactGeneration));
        this.list.addSmall(toggle("serverLods", c.serverLods(), LodConfig::withServerLods));
        // The saved thread count is clamped to this machine's cap before display, so a config from
        // a machine with more cores shows at the local maximum.
        this.list.addBig(intSlider(
            "threads", 1, LodConfig.maxThreads(cores), Math.min(c.generationThreads(), LodConfig.maxThreads(cores)),
            v -> Component.literal(Integer.toString(v)), LodConfig::withGenerationThreads));
        this.list.addBig(choice(
            "generationSpeed", LodConfig.GenerationSpeed.values(), c.generationSpeed(),
            LodConfig.GenerationSpeed::id, LodConfig::withGenerationSpeed));

        // A throughput hint under the speed control, added only when the GC advice has one.
        final Component hint = generationHint();
        if (hint != null) {
            final TextCell note = new TextCell(310, 20, hint.copy().withStyle(ChatFormatting.YELLOW), this.font);
            note.setTooltip(Tooltip.create(generationHintTooltip()));
            this.list.addBig(note);
        }

        this.list.addHeader(header("memory"));
        this.list.addBig(intSlider(
            "gpuMemory", LodConfig.MIN_GPU_MEMORY_GIB, LodConfig.MAX_GPU_MEMORY_GIB, c.gpuMemoryGiB(),
            v -> Component.translatable(KEY + "gpuMemory.value", v), LodConfig::withGpuMemoryGiB));
        // The on-disk cache of the current world, shown live next to a button that wipes it.
        this.cacheLabel = new TextCell(150, 20, Component.empty(), this.font);
        this.clearButton = Button
            .builder(Component.translatable(KEY + "clearCache"), button -> confirmClear())
            .tooltip(Tooltip.create(Component.translatable(KEY + "clearCache.tooltip")))
            .width(150)
            .build();
        this.list.addSmall(this.cacheLabel, this.clearButton);
        // Runs only after both cache widgets exist; while the size is still unknown it also starts
        // the first measurement.
        showCacheSize();

        this.list.addHeader(header("look"));
        this.list.addSmall(
            choice("fog", LodConfig.FogStrength.values(), c.distantFog(), LodConfig.FogStrength::id, LodConfig::withDistantFog),
            toggle("antiAliasing", c.antiAliasing(), LodConfig::withAntiAliasing));
        this.list.addSmall(
            toggle("rippleFilter", c.rippleFilter(), LodConfig::withRippleFilter),
            toggle("chunkDissolve", c.chunkDissolve(), LodConfig::withChunkDissolve));

        this.list.addHeader(header("debug"));
        this.list.addSmall(
            toggle("tintLevels", c.tintLevels(), LodConfig::withTintLevels),
            toggle("horizonCulling", c.horizonCulling(), LodConfig::withHorizonCulling));
        this.list.addSmall(toggle("debugOverlay", c.debugOverlay(), LodConfig::withDebugOverlay));
    }

    /**
     * The advisory caption about this GC, or null when it needs none: the collector when it
     * has a launcher flag worth naming, otherwise the heap size.
     */
    private static @Nullable Component generationHint() {
        final GcAdvice advice = GcAdvice.current();
        // No hint text means no caption row at all; addOptions skips the widget on null.
        if (advice.hint().isEmpty()) {
            return null;
        }
        // A collector with a flag to name wins over the heap advice; the tooltip makes the same
        // test, so caption and tooltip stay on one topic.
        if (collectorArgument(advice.collector()) != null) {
            return Component.translatable(KEY + "gc.collector", advice.collector().displayName());
        }
        return Component.translatable(KEY + "gc.heap", heapGb(advice));
    }

    /** The hover text: the collector flag, or the heap advice. */
    private static Component generationHintTooltip() {
        final GcAdvice advice = GcAdvice.current();
        final String argument = collectorArgument(advice.collector());
        return argument != null
            ? Component.translatable(KEY + "gc.collector.tooltip", argument)
            : Component.translatable(KEY + "gc.heap.tooltip");
    }

    /** The launcher argument that selects the {@code collector}, or null when there is none to name. */
    private static @Nullable String collectorArgument(final GcAdvice.Collector collector) {
        return switch (collector) {
            case PARALLEL -> "-XX:+UseParallelGC";
            case SERIAL -> "-XX:+UseSerialGC";
            default -> null;
        };
    }

    /** The launching heap in GiB, to one decimal. */
    private static String heapGb(final GcAdvice advice) {
        // 1073741824 is 2^30, so 4294967296 bytes reads "4.0". Locale.ROOT keeps the decimal point
        // a period whatever the player's locale.
        return String.format(Locale.ROOT, "%.1f", advice.maxHeapBytes() / 1073741824.0);
    }

    /** Keeps the cache readout fresh, re-measuring every {@link #CACHE_REFRESH_TICKS} ticks. */
    @Override
    public void tick() {
        super.tick();
        // The memory cap moved under us: refresh the caption.
        if (LodStatus.memoryLimitedRadiusChunks() != this.shownMemoryLimit) {
            updateRadiusNote(this.store.current().radiusChunks());
        }
        // At 20 ticks a second this re-measures about every 5 s, but never while an earlier
        // request is still outstanding.
        if (++this.ticks % CACHE_REFRESH_TICKS == 0 && !this.cacheRequested) {
            requestCacheSize();
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        this.store.save();
        LodClient.settingsScreenClosed();
        // Reload resource packs when the mod was switched, or when it is on and chunk dissolve
        // was switched.
        final LodConfig closed = this.store.current();
        // Compares against the snapshots taken at construction, so flipping a setting and flipping
        // it back in one visit triggers no reload. A dissolve change made while the mod stays off
        // triggers none either.
        if (closed.enabled() != this.enabledAtOpen
                || (closed.enabled() && closed.chunkDissolve() != this.dissolveAtOpen)) {
            this.minecraft.reloadResourcePacks();
        }
    }

    /**
     * removed also runs when this screen is swapped out, such as for the clear-cache confirmation,
     * so edits are saved before that dialog shows.
     */
    @Override
    public void removed() {
        super.removed();
        this.store.save();
    }

    /** Scrolls the options list to {@code fraction} of its range — a developer verification hook. */
    void scrollTo(final double fraction) {
        // The list is null before the screen's first init.
        if (this.list != null) {
            this.list.setScrollAmount(fraction * this.list.maxScrollAmount());
        }
    }

    /**
     * The cache-wipe button — for the developer verification hook to drive the confirm flow.
     * Null only before the screen is initialized.
     */
    @Nullable Button clearButtonForDev() {
        return this.clearButton;
    }

    /** Whether the cache size has been measured (not still pending) — the readout shows a value. */
    boolean cacheSizeKnownForDev() {
        // Unknown is -2: before the first measurement, after a failed one, and after a cleared
        // cache until it is re-measured.
        return this.cacheBytes >= 0;
    }

    /** Moves keyboard focus to the radius slider — a developer verification hook. */
    void focusRadiusForDev() {
        if (this.list == null || this.radius == null) {
            return;
        }
        final AbstractWidget widget = this.list.findOption(this.radius);
        if (widget == null) {
            return;
        }
        for (final GuiEventListener child : this.list.children()) {
            // Each list row is a container of its widgets; the row holding the slider is the
            // middle link of the focus path.
            if (child instanceof ContainerEventHandler entry && entry.children().contains(widget)) {
                // Keyboard focus only shows its ring under the Tab input source.
                this.minecraft.setLastInputType(InputType.KEYBOARD_TAB);
                // The path runs from this screen down through the list and the row to the slider,
                // so every level records its focused child.
                ComponentPath.path(this, ComponentPath.path(this.list, ComponentPath.path(entry, ComponentPath.leaf(widget))))
                    .applyFocus(true);
                return;
            }
        }
    }

    // Sections.

    private static Component header(final String section) {
        return Component.translatable(KEY + "section." + section)
            .withStyle(ChatFormatting.UNDERLINE, ChatFormatting.BOLD);
    }

    // Option builders — each reads the current value and commits the edit.

    private void change(final UnaryOperator<LodConfig> edit) {
        this.store.change(edit);
    }

    private OptionInstance<Boolean> toggle(final String name, final boolean value, final BooleanEdit edit) {
        return OptionInstance.createBoolean(
            KEY + name,
            OptionInstance.cachedConstantTooltip(tooltip(name)),
            value,
            on -> change(config -> edit.apply(config, on)));
    }

    private <E extends Enum<E>> OptionInstance<E> choice(
        final String name, final E[] values, final E value, final Function<E, String> id, final ValueEdit<E> edit) {
        // An id that matches no entry decodes to the initial value rather than failing.
        final Codec<E> codec = Codec.STRING.xmap(
            text -> {
                for (final E entry : values) {
                    if (id.apply(entry).equals(text)) {
                        return entry;
                    }
                }
                return value;
            },
            id);
        return new OptionInstance<>(
            KEY + name,
            OptionInstance.cachedConstantTooltip(tooltip(name)),
            (caption, shown) -> Component.translatable(KEY + name + "." + id.apply(shown)),
            new OptionInstance.Enum<>(List.of(values), codec),
            value,
            picked -> change(config -> edit.apply(config, picked)));
    }

    private OptionInstance<Integer> intSlider(
        final String name,
        final int min,
        final int max,
        final int value,
        final Function<Integer, Component> label,
        final ValueEdit<Integer> edit) {
        return new OptionInstance<>(
            KEY + name,
            OptionInstance.cachedConstantTooltip(tooltip(name)),
            (caption, shown) -> Options.genericValueLabel(caption, label.apply(shown)),
            new OptionInstance.IntRange(min, max),
            Math.clamp(value, min, max),
            picked -> change(config -> edit.apply(config, picked)));
    }

    /** Streaming radius: a stepped slider ({@link RadiusSlider}) plus the advisory caption. */
    private OptionInstance<Integer> radiusOption(final int value) {
        return new OptionInstance<>(
            KEY + "radius",
            OptionInstance.cachedConstantTooltip(tooltip("radius")),
            (caption, shown) -> Options.genericValueLabel(caption, Component.translatable("options.chunks", shown)),
            new RadiusSlider(value),
            value,
            picked -> {
                // The config changes first, then the caption, so the caption reflects the new
                // radius.
                change(config -> config.withRadiusChunks(picked));
                updateRadiusNote(picked);
            });
    }

    /**
     * The radius slider's value set. Fractions are index-proportional over {@link RadiusSteps},
     * so equal grip movements cross equal numbers of steps. Arrow keys move one step, and the
     * initial value's own step maps back to the initial value, so opening the screen leaves
     * an off-step config value exactly as found.
     */
    record RadiusSlider(int initial) implements OptionInstance.SliderableValueSet<Integer> {
        @Override
        public double toSliderValue(final Integer value) {
            return RadiusSteps.toFraction(value);
        }

        @Override
        public Integer fromSliderValue(final double slider) {
            // Example: an initial 300 lies nearest the step 304, so the grip on 304 reports 300;
            // every other notch reports its own step.
            final int step = RadiusSteps.fromFraction(slider);
            // The grip on the initial value's step reports the initial value itself, so an
            // off-step value is not replaced by its nearest step.
            return step == RadiusSteps.at(RadiusSteps.nearest(this.initial)) ? this.initial : step;
        }

        @Override
        public Optional<Integer> next(final Integer current) {
            // Off-step values snap first: from 300 the next step is 320, the one after 304.
            return Optional.of(RadiusSteps.next(current));
        }

        @Override
        public Optional<Integer> previous(final Integer current) {
            // Below the first step (8 to 31) the step before snaps up to 32; the value stays instead.
            return Optional.of(Math.min(current, RadiusSteps.previous(current)));
        }

        @Override
        public boolean applyValueImmediately() {
            // False: the value is committed when the grip is released rather than on every drag
            // step, so the store and the caption do not churn during a drag.
            return false;
        }

        /**
         * Values 8 to 31 lie below the first step of 32 and are accepted off-step.
         */
        @Override
        public Optional<Integer> validateValue(final Integer value) {
            // From 8 chunks up to the last step.
            return value >= DevOverrides.DEV_MIN_RADIUS_CHUNKS && value <= LodSettings.MAX_RADIUS_CHUNKS
                    ? Optional.of(value) : Optional.empty();
        }

        @Override
        public Codec<Integer> codec() {
            return Codec.INT;
        }
    }

    /**
     * A horizontally centred caption that allows itself a second line, and vertically centres
     * whatever it uses.
     */
    private static final class TextCell extends StringWidget {
        /**
         * Lines past the second are dropped.
         */
        private static final int MAX_LINES = 2;
        private final int cellWidth;

        TextCell(final int width, final int height, final Component message, final Font font) {
            super(width, height, message, font);
            this.cellWidth = width;
        }

        @Override
        public void setMessage(final Component message) {
            super.setMessage(message);
            // The base caption shrinks to its text; ours keeps the cell, as addSmall placed it.
            setWidth(this.cellWidth);
        }

        @Override
        public void visitLines(final ActiveTextCollector output) {
            final Font font = getFont();
            final List<FormattedCharSequence> lines = font.split(getMessage(), getWidth());
            final int count = Math.min(MAX_LINES, lines.size());
            // 9 is the font's line height: two lines in a 20-high cell start 1 pixel down, one
            // line 5.
            final int y = getY() + (getHeight() - count * font.lineHeight) / 2;
            for (int i = 0; i < count; i++) {
                final FormattedCharSequence line = lines.get(i);
                // A line wider than the cell starts at its left edge instead of at a negative
                // indent.
                final int centreIndent = Math.max(0, (getWidth() - font.width(line)) / 2);
                output.accept(getX() + centreIndent, y + i * font.lineHeight, line);
            }
        }
    }

    /** The radius, in chunks, above which the advisory caption shows. */
    static final int NOTE_ABOVE_CHUNKS = 256;

    /** Keep the caption honest when the slider (or the memory cap) moves it. */
    private void updateRadiusNote(final int chunks) {
        if (this.radiusNote == null) {
            return;
        }
        // Negative means no memory cap; storing it lets tick notice when the cap appears, moves or
        // lifts.
        final int limited = LodStatus.memoryLimitedRadiusChunks();
        this.shownMemoryLimit = limited;
        if (limited >= 0) {
            // The memory cap is in force: show the radius it limits loading to.
            this.radiusNote.setMessage(
                Component.translatable(KEY + "radius.memory", limited).withStyle(ChatFormatting.YELLOW));
            this.radiusNote.visible = true;
            return;
        }
        this.radiusNote.setMessage(Component.translatable(KEY + "radius.note").withStyle(ChatFormatting.YELLOW));
        // Without a cap the generic note shows only above 256 chunks; exactly 256 hides it.
        this.radiusNote.visible = chunks > NOTE_ABOVE_CHUNKS;
    }

    private static Component tooltip(final String name) {
        return Component.translatable(KEY + name + ".tooltip");
    }

    // On-disk cache.

    /** How often the open screen re-measures the cache while sitting still (~5 s). */
    private static final int CACHE_REFRESH_TICKS = 100;

    /**
     * Bytes on disk for the current world's cache; negative while unknown (not yet measured,
     * or the measurement failed).
     */
    private long cacheBytes = -2;

    /** Redraws the cache label: the button is greyed when there is no cache to clear. */
    private void showCacheSize() {
        if (this.cacheLabel == null || this.clearButton == null) {
            return;
        }
        final boolean worldOpen = LodClient.worldCacheDirectory() != null;
        // An unknown size (-2) keeps the button enabled; only a measured empty cache, or no world
        // cache directory, greys it.
        this.clearButton.active = worldOpen && this.cacheBytes != 0;
        final Component size;
        // No level means no world is open; a level without a cache directory is reported as
        // multiplayer.
        if (this.minecraft.level == null) {
            size = Component.translatable(KEY + "cache.noWorld");
        } else if (!worldOpen) {
            size = Component.translatable(KEY + "cache.multiplayer");
        } else if (this.cacheBytes < 0) {
            size = Component.translatable(KEY + "cache.value", Component.translatable(KEY + "cache.calculating"));
            // Starts a measurement unless one is already running.
            if (!this.cacheRequested) {
                requestCacheSize();
            }
        } else {
            size = Component.translatable(KEY + "cache.value", formatBytes(this.cacheBytes));
        }
        this.cacheLabel.setMessage(size.copy().withStyle(ChatFormatting.GRAY));
    }

    private void requestCacheSize() {
        if (LodClient.worldCacheDirectory() == null) {
            return;
        }
        this.cacheRequested = true;
        // The future may complete off the client thread; execute hands the result back to it
        // before any field or widget is touched.
        LodClient.worldCacheBytes().whenComplete((bytes, error) -> this.minecraft.execute(() -> {
            this.cacheRequested = false;
            // A failed measurement falls back to unknown.
            this.cacheBytes = error == null ? bytes : -2;
            showCacheSize();
        }));
    }

    /** A real confirmation before the cache is wiped. */
    private void confirmClear() {
        // The size is captured now for the dialog text; "?" when it is not yet measured.
        final Component size = this.cacheBytes >= 0 ? formatBytes(this.cacheBytes) : Component.literal("?");
        this.minecraft.gui.setScreen(new ConfirmScreen(
            confirmed -> {
                if (confirmed) {
                    // Marked unknown at once so the readout and the dev hook stop reporting the
                    // old size; the re-measure runs once the wipe finishes, whether or not it
                    // failed.
                    this.cacheBytes = -2;
                    LodClient.clearWorldCache().whenComplete(
                        (removed, error) -> this.minecraft.execute(this::requestCacheSize));
                }
                // Either answer returns to this screen.
                this.minecraft.gui.setScreen(this);
            },
            Component.translatable(KEY + "clearCache.confirmTitle"),
            Component.translatable(KEY + "clearCache.confirmMessage", size),
            Component.translatable(KEY + "clearCache.confirmYes"),
            CommonComponents.GUI_CANCEL));
    }

    /** Binary units, as disk sizes read out to people; one decimal for GiB. */
    static Component formatBytes(final long bytes) {
        // Below 1 MiB: whole KiB, with any non-zero size shown as at least 1, so 300 bytes reads 1
        // KiB and 0 reads 0.
        if (bytes < 1L << 20) {
            return Component.translatable(KEY + "size.kib", Math.max(bytes == 0 ? 0 : 1, bytes >> 10));
        } else if (bytes < 10L << 30) {
            return Component.translatable(KEY + "size.mib", bytes >> 20);
        }
        return Component.translatable(KEY + "size.gib", String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0 * 1024.0)));
    }

    @FunctionalInterface
    private interface BooleanEdit {
        LodConfig apply(LodConfig config, boolean value);
    }

    @FunctionalInterface
    private interface ValueEdit<T> {
        LodConfig apply(LodConfig config, T value);
    }
}
