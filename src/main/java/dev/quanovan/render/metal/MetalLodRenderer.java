package dev.quanovan.render.metal;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.quanovan.MetalExportScope;
import dev.quanovan.VoxelClient;
import dev.quanovan.VulkanMetalInterop;
import dev.quanovan.lod.MeshLayout;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;
import dev.quanovan.render.LodFrame;
import dev.quanovan.render.LodRenderer;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * The macOS distant-terrain renderer: direct Metal through a native library that this class calls with the Panama
 * FFM API.
 *
 * LOD tiles are drawn by the native side into exported Vulkan textures, two of them used in rotation, and the
 * rendered one is then composited onto Minecraft's main target. A frame hands the native side one packed uniform
 * block and one list of per-tile draw records with fixed offsets.
 *
 * GPU timings are polled from a native stats block after each rendered frame and folded into the queue timing
 * display and a timing window that {@link #stats()} reports and resets.
 */
public final class MetalLodRenderer implements LodRenderer {

    /** The depth value of sky pixels in Minecraft's depth buffer. */
    static final float MINECRAFT_SKY_DEPTH = 0.0f;

    /**
     * Written into the uniform block at byte 108 every frame.
     */
    private static final float AMBIENT = 0.55f;

    /** The composite touches only sky pixels. */
    private static final RenderPipeline COMPOSITE =
            compositePipeline("lod_composite", CompareOp.EQUAL);
    /** The same composite without a depth test, used when Minecraft's depth is ignored. */
    private static final RenderPipeline COMPOSITE_EVERYWHERE =
            compositePipeline("lod_composite_everywhere", CompareOp.ALWAYS_PASS);

    // The LOD color targets alternate from frame to frame.
    private static final int TARGETS = 2;

    // Defaults read from system properties; the setters below override them.
    /** The sample count this renderer starts with: 1 unless configured otherwise. */
    private static final int DEFAULT_SAMPLES =
            Integer.getInteger("quanoVan.lodMsaa", 1) == 4 ? 4 : 1;
    /** Whether the slope prefilter starts enabled. */
    private static final boolean DEFAULT_PREFILTER =
            "true".equals(System.getProperty("quanoVan.lodPrefilter"));
    /**
     * Timestamp CAMetalLayer drawable acquisition.
     *
     * <p>This is a development probe, not part of the renderer contract. Its readings are reported through
     * {@link QueueTimings}.
     */
    private static final boolean DRAWABLE_TIMING =
            Boolean.getBoolean("quanoVan.drawableTiming");

    private final MetalNative metal;
    private final MemorySegment context;
    private final Arena frameArena = Arena.ofShared();
    private final MemorySegment uniforms;     // the native frame block, packed field by field each frame
    private final MemorySegment stats;        // the native stats block, polled after each rendered frame
    private final Matrix4f viewProjection = new Matrix4f();
    private final float[] matrix = new float[16];

    private final Map<TileKey, Resident> resident = new HashMap<>();
    /** Meshes prepared on build threads, keyed by the identity of their vertex buffer, awaiting upload. */
    private final Map<ByteBuffer, MemorySegment> prepared = Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Reader: prepare on the build threads. Writer: close. Builds run in parallel, so they share the read side of
     * this lock and exclude only close; close waits out every prepare in flight, so a racing build can never add a
     * prepared mesh after close has discarded them.
     */
    private final ReentrantReadWriteLock prepareLock = new ReentrantReadWriteLock();
    /**
     * Read under prepareLock's read side by prepare().
     */
    private boolean closed;                       // written under prepareLock's write side
    private final ArrayList<TileKey> visible = new ArrayList<>();
    private MemorySegment drawList;
    private int drawCapacity;
    private long residentBytes;

    /**
     * Null until the first setFrame(); wantsDraw() is false until then.
     */
    private LodFrame frame;
    private boolean disabled;
    private boolean ignoreMinecraftDepth;

    /** 1 or 4, written into the uniform block each frame. */
    private int samples = DEFAULT_SAMPLES;
    /** Whether the shader applies the slope prefilter; written into the uniform block each frame. */
    private boolean slopePrefilter = DEFAULT_PREFILTER;
    /** The armed one-shot depth probe's sink, or null. */
    private Consumer<String> depthProbeSink;

    /**
     * Empty until the first render; ensureTargets() fills both at once.
     */
    private final LodTarget[] targets = new LodTarget[TARGETS];
    private int targetIndex;
    /** The target rendered this frame; null means there is nothing for the composite to draw. */
    private LodTarget rendered;

    // Timing window: folded from the stats block after each render and reset by stats().
    private int windowFrames;
    private double windowSumMs;
    private double windowMaxMs;
    private double windowMinMs;
    private int exports;

    /** A tile's native mesh handle, its byte size, its origin and its triangle count. */
    private record Resident(int mesh, long bytes, int originX, int originY, int originZ, long triangles) {}

    /** One of the rotating LOD color targets, with its exported Metal texture. */
    private record LodTarget(
            GpuTexture texture,
            GpuTextureView view,
            long metalTexture, int width, int height) {

        void close() {
            view.close();      // the view goes before its texture
            texture.close();
        }
    }

    /**
     * Counters from the native stats block together with the timing window, as returned by {@link #stats()}.
     */
    public record Stats(
            long framesSubmitted, long framesCompleted, int windowFrames,
            double avgGpuMs, double minGpuMs, double maxGpuMs,
            int lastDraws, long lastTriangles, int liveMeshes, int pendingReleases,
            long residentBytes, int gpuErrors, int exports) {}

    private MetalLodRenderer(MetalNative metal, MemorySegment context) {
        this.metal = metal;
        this.context = context;
        // The frame block is 128 bytes: the 64-byte matrix, fog colour, padded sun direction, four
        // floats and two ints, as packed by writeUniforms().
        this.uniforms = frameArena.allocate(MetalAbi.UNIFORMS_BYTES, 16);
        // Wide enough for every counter the stats block carries.
        this.stats = frameArena.allocate(MetalAbi.STATS_BYTES, 8);
        // 512 records of 16 bytes make an initial 8192-byte draw list.
        ensureDrawCapacity(512);
    }

    /**
     * Loads the bundled native library and opens a Metal context on the main target's exported graphics queue.
     * Throws if the main target cannot be exported to Metal.
     */
    public static MetalLodRenderer create(RenderTarget mainTarget, Path gameDir) throws Exception {
        GpuTexture color = mainTarget.getColorTexture();
        if (!VulkanMetalInterop.supported(color)) {
            throw new IllegalStateException("main target is not a Vulkan texture with VK_EXT_metal_objects");
        }
        MetalNative metal = MetalNative.loadBundled(gameDir);
        // The Metal context is opened on the queue exported from the main target's color texture.
        MemorySegment context = metal.createContext(VulkanMetalInterop.exportGraphicsQueue(color));
        if (DRAWABLE_TIMING) {
            metal.timeDrawables();
            // One reusable block the native side writes the drawable timings into.
            MemorySegment times = Arena.global().allocate(24, 8);
            QueueTimings.drawableNanos(() -> {
                metal.takeDrawableTimes(times);
                return times.get(ValueLayout.JAVA_LONG, 8);
            });
            VoxelClient.LOGGER.info("Timing CAMetalLayer nextDrawable calls (dev)");
        }
        return new MetalLodRenderer(metal, context);
    }

    @Override
    public String name() {
        return "metal";
    }

    @Override
    public boolean available() {
        return !disabled;
    }

    // ========== Meshes ==========

    /**
     * Builds the mesh's Metal resources on the calling (parallel build) thread; a later upload of the same mesh
     * registers them instead of building them again.
     */
    public void prepare(TileMesh mesh) {
        ByteBuffer key = prepareKey(mesh);
        // A null key means both vertex buffers are empty. Malformed meshes are skipped silently
        // here, so the synchronous path in upload() is the one that throws.
        if (key == null || disabled || !wellFormed(mesh)) {
            return;   // upload() reports a malformed mesh; an empty tile has nothing to prepare
        }
        // The read side keeps close() from clearing the store while this prepare may still add to
        // it.
        prepareLock.readLock().lock();
        try {
            if (closed) {
                return;
            }
            MemorySegment made;
            try (Arena call = Arena.ofConfined()) {
                made = metal.prepareMesh(context,
                        segment(mesh.opaqueVertices(), call), mesh.opaqueVertexCount(),
                        segment(mesh.opaqueIndices(), call), mesh.opaqueIndexCount(),
                        segment(mesh.waterVertices(), call), mesh.waterVertexCount(),
                        segment(mesh.waterIndices(), call), mesh.waterIndexCount());
            } catch (RuntimeException error) {
                return;   // upload() rebuilds synchronously and owns the failure policy
            }
            // A second prepare of the same vertex buffer replaces the earlier result. The earlier
            // one is discarded here so that it does not leak.
            MemorySegment previous = prepared.put(key, made);
            if (previous != null) {
                metal.discardMesh(previous);
            }
        } finally {
            prepareLock.readLock().unlock();
        }
    }

    /** Discards a worker-prepared mesh that was never uploaded. */
    public void discard(TileMesh mesh) {
        ByteBuffer key = prepareKey(mesh);
        if (key == null) {
            return;
        }
        // This needs no lock: the map is synchronized, and after close it is empty, so the removal
        // finds nothing.
        MemorySegment made = prepared.remove(key);
        if (made != null) {
            metal.discardMesh(made);
        }
    }

    private static ByteBuffer prepareKey(TileMesh mesh) {
        if (mesh.opaqueVertices().capacity() > 0) {
            return mesh.opaqueVertices();   // the first non-empty vertex buffer's identity keys the prepared mesh
        }
        if (mesh.waterVertices().capacity() > 0) {
            return mesh.waterVertices();
        }
        return null;
    }

    /**
     * This mirrors the guard in upload(), so a mesh that prepare() builds would also pass that
     * check.
     */
    private static boolean wellFormed(TileMesh mesh) {
        return mesh.opaqueIndices().limit() >= (long) mesh.opaqueIndexCount() * MeshLayout.INDEX_BYTES
                && mesh.waterIndices().limit() >= (long) mesh.waterIndexCount() * MeshLayout.INDEX_BYTES
                && mesh.opaqueVertices().limit() % MeshLayout.STRIDE == 0
                && mesh.waterVertices().limit() % MeshLayout.STRIDE == 0;
    }

    @Override
    public void upload(TileMesh mesh) {
        if (disabled) {
            return;
        }
        // A re-upload of a live key releases the old mesh first.
        remove(mesh.key());
        ByteBuffer key = prepareKey(mesh);
        // The prepared mesh is taken out of the store before registration, so close() never
        // discards a mesh that was handed to registerMesh.
        MemorySegment made = key == null ? null : prepared.remove(key);
        if (made != null) {
            // A failed registration disables the renderer instead of escaping to the caller.
            try {
                int handle = metal.registerMesh(context, made);
                long bytes = mesh.byteSize();
                resident.put(mesh.key(), new Resident(handle, bytes, mesh.originX(), mesh.originY(), mesh.originZ(),
                        (mesh.opaqueIndexCount() + mesh.waterIndexCount()) / 3));
                residentBytes += bytes;
            } catch (RuntimeException error) {
                disable("tile upload", error);
            }
            return;
        }
        int opaqueIndices = mesh.opaqueIndexCount();
        int waterIndices = mesh.waterIndexCount();
        // Guard lengths: a short buffer would have the native side read past it.
        if (mesh.opaqueIndices().limit() < (long) opaqueIndices * MeshLayout.INDEX_BYTES
                || mesh.waterIndices().limit() < (long) waterIndices * MeshLayout.INDEX_BYTES
                || mesh.opaqueVertices().limit() % MeshLayout.STRIDE != 0
                || mesh.waterVertices().limit() % MeshLayout.STRIDE != 0) {
            // A malformed mesh is the caller's error, so it throws here without disabling the
            // renderer.
            throw new IllegalArgumentException("Malformed mesh buffers for " + mesh.key());
        }
        try (Arena call = Arena.ofConfined()) {
            int handle = metal.uploadMesh(context,
                    segment(mesh.opaqueVertices(), call), mesh.opaqueVertexCount(),
                    segment(mesh.opaqueIndices(), call), opaqueIndices,
                    segment(mesh.waterVertices(), call), mesh.waterVertexCount(),
                    segment(mesh.waterIndices(), call), waterIndices);
            long bytes = mesh.byteSize();
            resident.put(mesh.key(), new Resident(handle, bytes, mesh.originX(), mesh.originY(), mesh.originZ(),
                    (opaqueIndices + waterIndices) / 3));
            residentBytes += bytes;
        } catch (RuntimeException error) {
            disable("tile upload", error);
        }
    }

    /** Wraps direct buffers without copying and copies heap buffers into the call's arena; empty ones become NULL. */
    private static MemorySegment segment(ByteBuffer buffer, Arena call) {
        int length = buffer.limit();
        if (length == 0) {
            return MemorySegment.NULL;
        }
        // This slices from 0 to limit and ignores position, so the whole written range is passed
        // whatever the buffer's position is.
        ByteBuffer data = buffer.slice(0, length);
        if (data.isDirect()) {
            // The segment aliases the buffer's memory, so the buffer must not change while the
            // native call runs.
            return MemorySegment.ofBuffer(data);
        }
        // A heap buffer has no stable native address, so it is copied.
        MemorySegment copy = call.allocate(length, 16);
        copy.copyFrom(MemorySegment.ofBuffer(data));
        return copy;
    }

    @Override
    public void remove(TileKey key) {
        Resident gone = resident.remove(key);
        if (gone == null) {
            return;
        }
        // The residency accounting leaves with the tile even when no release follows below.
        residentBytes -= gone.bytes();
        // A disabled renderer makes no native calls; the accounting above is still kept in step.
        if (disabled) {
            return;   // the context is torn down wholesale at close
        }
        try {
            metal.releaseMesh(context, gone.mesh());
        } catch (RuntimeException error) {
            disable("tile release", error);   // the map entry is already gone
        }
    }

    @Override
    public boolean isResident(TileKey key) {
        return resident.containsKey(key);
    }

    // ========== Frames ==========

    @Override
    public void setFrame(LodFrame frame, List<TileKey> visible) {
        this.frame = frame;
        this.visible.clear();
        this.visible.addAll(visible);
    }

    @Override
    public long residentBytes() {
        return residentBytes;
    }

    boolean wantsDraw() {
        return !disabled && frame != null && !visible.isEmpty();
    }

    /**
     * The LOD radius whenever this renderer will actually draw, otherwise 0.
     */
    float activeRadiusBlocks() {
        // The radius drops to 0 whenever the renderer is disabled, has no frame, or has nothing
        // visible.
        return wantsDraw() ? frame.lodRadiusBlocks() : 0.0f;
    }

    /**
     * Switches the MSAA sample count: 1 or 4. The count is handed to the native side in the uniform block.
     */
    public void setMsaaSamples(int samples) {
        // Other counts are rejected before they can reach the uniform block.
        if (samples != 1 && samples != 4) {
            throw new IllegalArgumentException("LOD MSAA samples must be 1 or 4: " + samples);
        }
        this.samples = samples;
    }

    public void setSlopePrefilter(boolean enabled) {
        slopePrefilter = enabled;
    }

    /**
     * When set, the composite stops testing Minecraft's depth and draws over every pixel, not only the sky.
     */
    public void setIgnoreMinecraftDepth(boolean ignore) {
        ignoreMinecraftDepth = ignore;
    }

    /** Arms a one-shot depth diagnostic for the next rendered frame. */
    public void requestDepthProbe(Consumer<String> sink) {
        this.depthProbeSink = sink;
    }

    /**
     * Renders the visible tiles into the next LOD target on the native side and keeps it for
     * {@link #composite}. Returns false when nothing was rendered this frame.
     */
    boolean renderLods(RenderTarget mainTarget) {
        // This is cleared first so that a skipped or failed frame never leaves an older target for
        // composite() to draw.
        rendered = null;
        if (!wantsDraw()) {
            return false;
        }
        try {
            if (depthProbeSink != null) {
                probeDepth(mainTarget);
            }
            if (!ensureTargets(mainTarget.width, mainTarget.height)) {
                // A zero-length draw list is skipped as well, so the native side is never asked to
                // render nothing.
                return false;   // the targets were just (re)allocated: skip this frame
            }
            writeUniforms();
            int count = writeDrawList();
            if (count == 0) {
                return false;
            }
            LodTarget target = targets[targetIndex];
            // The targets alternate 0, 1, 0, ... and the index advances before the native call, so
            // a failed render still moves the rotation on.
            targetIndex = (targetIndex + 1) % TARGETS;
            // This measures only the CPU time spent in the native call. GPU time arrives later
            // through pollGpu().
            long nativeStart = System.nanoTime();
            metal.renderFrame(context, target.metalTexture(), uniforms, drawList, count);
            QueueTimings.lodNative(System.nanoTime() - nativeStart);
            pollGpu();
            rendered = target;
            return true;
        } catch (RuntimeException error) {
            disable("frame render", error);
            return false;
        }
    }

    /** Draws the target rendered this frame over the main target in the given pass. */
    void composite(RenderPass pass) {
        // A rendered target is composited at most once. A second composite in the same frame finds
        // null and draws nothing.
        LodTarget target = rendered;
        rendered = null;
        if (target == null || disabled) {
            return;
        }
        try {
            pass.setPipeline(RenderSystem.getCompiledPipeline(
                    ignoreMinecraftDepth ? COMPOSITE_EVERYWHERE : COMPOSITE));
            pass.setUniform("InSampler", target.view(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            // Three vertices with no vertex buffer, drawn under the screenquad vertex shader.
            pass.draw(3, 1, 0, 0);
        } catch (RuntimeException error) {
            disable("composite", error);
        }
    }

    /**
     * A full-screen composite pipeline on the vanilla screenquad vertex shader, blending the LOD target with
     * premultiplied alpha under the given depth test, without depth writes.
     */
    private static RenderPipeline compositePipeline(String name, CompareOp depthTest) {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("macos_voxel", "pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(Identifier.fromNamespaceAndPath("macos_voxel", "lod/lod_composite"))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withColorTargetState(new ColorTargetState(
                        Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA),
                        GpuFormat.RGBA8_UNORM, 15))
                .withDepthStencilState(new DepthStencilState(depthTest, false))
                .build();
    }

    /** @return false when anything was (re)allocated, asking the caller to start the rotation clean. */
    private boolean ensureTargets(int width, int height) {
        LodTarget first = targets[0];
        // Both targets are always allocated together at one size, so the first one decides whether
        // the set matches the main target.
        if (first != null && first.width() == width && first.height() == height) {
            return true;
        }
        closeTargets();
        // Each target gets a distinct label.
        GpuDevice device = RenderSystem.getDevice();
        for (int i = 0; i < TARGETS; i++) {
            String label = "macos_voxel LOD target " + i;
            GpuTexture texture = MetalExportScope.around(() -> device.createTexture(
                    () -> label,
                    12,
                    GpuFormat.RGBA8_UNORM, width, height, 1, 1));
            GpuTextureView view = device.createTextureView(texture);
            long metalTexture = VulkanMetalInterop.exportTexture(texture);
            MetalNative.TextureInfo info = metal.describe(metalTexture);
            // The target is stored before the usage check, so if the check throws, closeTargets()
            // can still find it and release it on the next allocation or at close.
            targets[i] = new LodTarget(texture, view, metalTexture, width, height);
            // Usage bits 4 and 1: render target and shader read.
            if ((info.usage() & MetalAbi.MTL_TEXTURE_USAGE_RENDER_TARGET) == 0
                    || (info.usage() & MetalAbi.MTL_TEXTURE_USAGE_SHADER_READ) == 0) {
                throw new IllegalStateException("exported LOD target is not a readable Metal render target: " + info);
            }
            if (i == 0) {
                // One log line per allocation of the pair; exports counts the pairs for the stats.
                exports++;
                VoxelClient.LOGGER.info("Metal LOD targets #{}: {} x {}",
                        exports, TARGETS, info);
            }
        }
        targetIndex = 0;
        // This returns false even after a successful allocation, so the frame that resized is
        // skipped and rendering restarts at target 0.
        return false;
    }

    private void closeTargets() {
        for (int i = 0; i < TARGETS; i++) {
            if (targets[i] != null) {
                targets[i].close();
            }
            targets[i] = null;
        }
    }

    /**
     * One-shot readback of Minecraft's depth buffer (development aid), reported to the armed sink.
     */
    private void probeDepth(RenderTarget mainTarget) {
        // The probe is disarmed before the readback, so it fires once even if the readback throws.
        Consumer<String> sink = depthProbeSink;
        depthProbeSink = null;
        long depth = VulkanMetalInterop.exportTexture(mainTarget.getDepthTexture());
        MetalNative.DepthProbe probe = metal.probeDepth(context, depth, MINECRAFT_SKY_DEPTH);
        sink.accept(String.format(
                "%dx%d, %d pixels at the sky value %.1f, %d geometry pixels in %.6f..%.6f, "
                        + "centre %.6f, corner %.6f",
                probe.width(), probe.height(), probe.skyPixels(), MINECRAFT_SKY_DEPTH,
                probe.geometryPixels(), probe.minGeometry(), probe.maxGeometry(),
                probe.centerDepth(), probe.cornerDepth()));
    }

    private void writeUniforms() {
        LodFrame f = frame;
        LodProjection.viewProjection(f.projection(), f.view(), f.lodNear(), f.lodFar(), viewProjection)
                .get(matrix);
        MemorySegment u = uniforms;
        MemorySegment.copy(matrix, 0, u, ValueLayout.JAVA_FLOAT, MetalAbi.U_VIEW_PROJECTION, 16);
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR, f.fogColor().x());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR + 4, f.fogColor().y());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR + 8, f.fogColor().z());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_COLOR + 12, f.fogColor().w());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SUN_DIRECTION, f.sunDirection().x());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SUN_DIRECTION + 4, f.sunDirection().y());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SUN_DIRECTION + 8, f.sunDirection().z());
        // This pads the sun direction to four floats so that the fog distances start at byte 96.
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SUN_DIRECTION + 12, 0.0f);
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_START, f.fogStart());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOG_END, f.fogEnd());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_SKY_BRIGHTNESS, f.skyBrightness());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_AMBIENT, AMBIENT);
        // Viewport height times half the projection's m11. For example, a 1080-pixel view with m11
        // of 1.732 gives about 935.
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FOCAL_PIXELS, f.height() * 0.5f * f.projection().m11());
        u.set(ValueLayout.JAVA_FLOAT, MetalAbi.U_FLIP_Y, 1.0f);
        // The ints follow the floats, ending the block exactly at byte 128.
        u.set(ValueLayout.JAVA_INT, MetalAbi.U_SAMPLE_COUNT, samples);
        u.set(ValueLayout.JAVA_INT, MetalAbi.U_SHADING_FLAGS, slopePrefilter ? MetalAbi.SHADING_SLOPE_PREFILTER : 0);
    }

    /**
     * Packs the camera-relative draw records and returns the count. Visible tiles without a resident mesh
     * are skipped.
     */
    private int writeDrawList() {
        ensureDrawCapacity(visible.size());
        // Origins are made relative to the camera in double before narrowing to float. This keeps
        // precision for tiles far from the world origin.
        double cameraX = frame.cameraX();
        double cameraY = frame.cameraY();
        double cameraZ = frame.cameraZ();
        int count = 0;
        for (TileKey key : visible) {
            Resident tile = resident.get(key);
            if (tile == null) {
                continue;
            }
            // Records are 16 bytes wide, so the third packed record starts at byte 32. Skipped
            // tiles leave no gap.
            long offset = count * (long) MetalAbi.DRAW_BYTES;
            drawList.set(ValueLayout.JAVA_FLOAT, offset + MetalAbi.D_ORIGIN,
                    (float) (tile.originX() - cameraX));
            drawList.set(ValueLayout.JAVA_FLOAT, offset + MetalAbi.D_ORIGIN + 4,
                    (float) (tile.originY() - cameraY));
            drawList.set(ValueLayout.JAVA_FLOAT, offset + MetalAbi.D_ORIGIN + 8,
                    (float) (tile.originZ() - cameraZ));
            drawList.set(ValueLayout.JAVA_INT, offset + MetalAbi.D_MESH, tile.mesh());
            count++;
        }
        return count;
    }

    private void ensureDrawCapacity(int draws) {
        if (draws <= drawCapacity) {
            return;
        }
        // Capacity at least doubles. For example, 512 with 600 draws grows to 1024. Earlier blocks
        // stay in the arena until close.
        int capacity = Math.max(draws, drawCapacity * 2);
        drawList = frameArena.allocate(capacity * (long) MetalAbi.DRAW_BYTES, 16);
        drawCapacity = capacity;
    }

    // ========== Timing ==========

    /**
     * Pulls the counters the native side maintains and folds the frames completed since the last poll into
     * the queue timings and the timing window.
     */
    private void pollGpu() {
        metal.stats(context, stats);
        // The native side counts the frames completed since its previous poll here. Zero means no
        // new GPU timings, so the window's min and max are left unchanged.
        int frames = stats.get(ValueLayout.JAVA_INT, MetalAbi.S_WINDOW_FRAMES);
        if (frames == 0) {
            return;
        }
        // The average, max and min GPU milliseconds of those frames; the average is weighted by their count.
        double average = stats.get(ValueLayout.JAVA_DOUBLE, MetalAbi.S_WINDOW_AVG_GPU_MS);
        double max = stats.get(ValueLayout.JAVA_DOUBLE, MetalAbi.S_WINDOW_MAX_GPU_MS);
        double min = stats.get(ValueLayout.JAVA_DOUBLE, MetalAbi.S_WINDOW_MIN_GPU_MS);
        // Each completed frame is reported to the queue timings once, at the batch average, so the
        // timing display counts every frame and not just one per poll.
        for (int i = 0; i < frames; i++) {
            QueueTimings.lodGpu(average);
        }
        // The first batch after a reset replaces min and max outright. Otherwise the zeros written
        // by stats() would pin the minimum at 0.
        windowMaxMs = windowFrames == 0 ? max : Math.max(windowMaxMs, max);
        windowMinMs = windowFrames == 0 ? min : Math.min(windowMinMs, min);
        windowFrames += frames;
        // The sum is weighted by the frame count so that stats() can divide by windowFrames. For
        // example, 3 frames averaging 2.0 ms and then 1 frame at 6.0 ms give a sum of 12.0 over 4
        // frames, an average of 3.0.
        windowSumMs += average * frames;
    }

    /**
     * The latest counters and the timing window since the previous call, which is then reset; null once the
     * renderer is disabled.
     */
    public Stats stats() {
        // After disabling, no native call is made, so there are no stats.
        if (disabled) {
            return null;
        }
        pollGpu();
        MemorySegment s = stats;
        Stats result = new Stats(
                s.get(ValueLayout.JAVA_LONG, MetalAbi.S_FRAMES_SUBMITTED),  // submitted
                s.get(ValueLayout.JAVA_LONG, MetalAbi.S_FRAMES_COMPLETED),  // completed
                windowFrames,
                windowFrames == 0 ? 0.0 : windowSumMs / windowFrames,
                windowMinMs, windowMaxMs,
                s.get(ValueLayout.JAVA_INT, MetalAbi.S_LAST_DRAWS),  // drawsLast
                s.get(ValueLayout.JAVA_LONG, MetalAbi.S_LAST_TRIANGLES),  // trianglesLast
                s.get(ValueLayout.JAVA_INT, MetalAbi.S_LIVE_MESHES),  // meshesAlive
                s.get(ValueLayout.JAVA_INT, MetalAbi.S_PENDING_RELEASES),  // meshesPendingFree
                s.get(ValueLayout.JAVA_LONG, MetalAbi.S_RESIDENT_BYTES),  // physicalBytes
                s.get(ValueLayout.JAVA_INT, MetalAbi.S_GPU_ERRORS),  // errors
                exports);
        // The zeroed min and max are never reported as they are: the next poll that sees frames
        // overwrites them, and an empty window reports 0.
        windowFrames = 0;
        windowSumMs = 0;
        windowMaxMs = 0;
        windowMinMs = 0;
        return result;
    }

    // ========== Failure ==========

    /** Disables the renderer on its first failure and logs that one. */
    void disable(String stage, Throwable error) {
        // Only the first failure is logged. Later failures return here without a log.
        if (disabled) {
            return;
        }
        disabled = true;
        VoxelClient.LOGGER.error("Metal LOD renderer disabled after {} failure: {}", stage, error.toString());
    }

    @Override
    public void close() {
        // Deactivation comes before any native resource is torn down.
        MetalFrameHooks.deactivate(this);
        prepareLock.writeLock().lock();
        try {
            closed = true;   // no prepare past this line adds to the store cleared below
            // Iterating a synchronized map's values must hold the map's own lock, because
            // discard() removes entries without taking prepareLock.
            synchronized (prepared) {
                for (MemorySegment made : prepared.values()) {
                    metal.discardMesh(made);
                }
                prepared.clear();
            }
        } finally {
            prepareLock.writeLock().unlock();
        }
        // The finally block closes the LOD targets, clears the residency and frees the arena's
        // blocks (uniforms, stats and draw lists) even if destroying the context throws.
        try {
            metal.destroyContext(context);
        } finally {
            closeTargets();
            resident.clear();
            frameArena.close();
        }
    }
}
