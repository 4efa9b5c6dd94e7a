/*
 * Keeps GPU copies of LOD tile meshes and, each frame, turns the visible tiles into DistantDraw
 * sections for Vitrail: the opaque list at the start of the main pass and the water list before
 * translucent terrain. upload builds one vertex buffer and per-face-group index buffers per tile,
 * placed under a shared region corner when the tile fits its 16-bit fields. setFrame records the
 * visible list and camera and marks sections stale, and drawOpaqueHalf rebuilds the section lists
 * only when they are stale, when the diagnostic options object changes or when the block walk
 * changes. Replaced buffers pass through a retire queue, and a tick hook builds block compactions
 * under a time budget. One static active instance receives every event hook; creating a renderer
 * closes the previous one.
 */
package dev.quanovan.render.vitrail;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.GpuDeviceLossException;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import dev.quanovan.VoxelClient;
import dev.quanovan.dev.BenchStats;
import dev.quanovan.lod.MeshLayout;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileMesh;
import dev.quanovan.render.LodFrame;
import dev.quanovan.render.LodRenderer;

import java.lang.invoke.MethodHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import org.joml.Matrix4f;

/// LOD renderer that keeps tile buffers resident here and hands them to
/// Vitrail's DistantDraw as sections, the opaque half at the start of the main
/// pass and the water half before translucent terrain.
public final class VitrailLodRenderer implements LodRenderer {
    /// Frames a buffer survives after it is retired.
    static final int RETIRE_AFTER_FRAMES = 3;

    /// Margin in blocks for the facing tests.
    private static final double FACING_MARGIN = 1.0;
    /**
     * The one renderer reached by the static event hooks, BenchStats and sectionsForLight; create
     * replaces it, and close clears it only while it still points at the closing instance.
     */
    private static volatile VitrailLodRenderer active;
    /**
     * Guarded by the synchronized installHooks, so the Fabric events and BenchStats source are
     * registered once for the class, whichever renderer is active later.
     */
    private static boolean hooksInstalled;
    /**
     * Resolved lazily by packActive and set back to null once invoking it fails.
     */
    private static MethodHandle drawingPack;
    /**
     * Stays true after the first attempt even when resolution failed, so a failed lookup is not
     * retried.
     */
    private static boolean drawingPackResolved;

    /**
     * Reflective bridge used for every piece, section and draw call into DistantDraw.
     */
    private final VitrailApi api;

    /// Coordinates are absolute block X/Z and absolute Y.
    private record Corner(int x, int y, int z) {
    }

    /// Opaque pieces rebuilt around a tile's visible blocks, with the buffers
    /// they own.
    private record Compacted(BlockLayout.Compaction compaction, Object[] pieces, int[] triangles,
                             List<GpuBuffer> buffers, long bytes) {
    }

    /// A tile's opaque pieces per face group, with optional split halves and
    /// cached prefix pieces.
    private static final class Pieces {
        /**
         * One DistantDraw piece per face group, left null for groups with no indices.
         */
        final Object[] full = new Object[FaceGroups.GROUPS];
        /**
         * Filled only when SPLIT_DRAWS is on and the group has at least 6 indices.
         */
        final Object[][] halves = new Object[FaceGroups.GROUPS][]; // per group {first half, rest}, null for small groups
        /**
         * Triangles per group, the group's index count divided by 3.
         */
        final int[] triangles = new int[FaceGroups.GROUPS];
        final GpuBuffer[] indices = new GpuBuffer[FaceGroups.GROUPS]; // the full-group index buffers, reused for prefixes

        /**
         * Shared by every full, half, prefix and compacted piece of the tile.
         */
        final GpuBuffer vertices;
        /**
         * Last prefix length built per group; a matching count lets prefix return the cached piece
         * instead of making a new one.
         */
        private final int[] prefixTriangles = new int[FaceGroups.GROUPS];
        private final Object[] prefixPieces = new Object[FaceGroups.GROUPS];

        Pieces(GpuBuffer vertices) {
            this.vertices = vertices;
        }

        /**
         * Returns a piece that draws only the first count triangles of a group's full index
         * buffer, so no new buffer is uploaded. Example: a group of 120 triangles with 80 facing
         * the camera gets a piece of 240 indices; a later call with 80 again returns that same
         * object, while 90 replaces it.
         */
        Object prefix(VitrailApi api, int group, int count) throws Throwable {
            // The null test covers the first call, when the cached count is still 0.
            if (prefixTriangles[group] != count || prefixPieces[group] == null) {
                prefixPieces[group] = api.piece(vertices, indices[group],
                        VitrailDiagnostics.EMPTY_DRAWS ? 0 : count * 3);
                prefixTriangles[group] = count;
            }
            return prefixPieces[group];
        }
    }

    /**
     * Everything kept per tile: the buffers it owns, its section corner, both piece orders, the
     * water piece, absolute X/Z bounds, the highest downward-face Y, the byte total, census data,
     * the attached layout and the one-slot compaction holder.
     */
    private record Resident(List<GpuBuffer> buffers, Corner corner, Pieces opaque, Pieces alternate,
                            Object waterPiece, int waterTriangles, int minX, int maxX, int minZ, int maxZ,
                            int maxDownY, long bytes, FacingCensus.Planes planes, BlockCensus.Blocks blocks,
                            BlockLayout layout, Compacted[] compacted) {
        /**
         * Records are immutable, so attaching a layout makes a copy; the copy shares the same
         * Pieces objects and the same compacted array, so a compaction stored later through either
         * copy is seen by both.
         */
        Resident withLayout(BlockLayout attached) {
            return new Resident(buffers, corner, opaque, alternate, waterPiece, waterTriangles,
                    minX, maxX, minZ, maxZ, maxDownY, bytes, planes, blocks, attached, compacted);
        }
    }

    /**
     * Resident tiles by key; together with the retire queue it holds every live buffer this
     * renderer created.
     */
    private final Map<TileKey, Resident> tiles = new HashMap<>();
    /**
     * Buffers wait here RETIRE_AFTER_FRAMES frames after replacement or removal before
     * drawOpaqueHalf closes them.
     */
    private final RetireQueue<GpuBuffer> retired = new RetireQueue<>(RETIRE_AFTER_FRAMES);
    /**
     * Immutable copies, replaced only when setFrame receives a list that differs by equals.
     */
    private List<TileKey> visible = List.of();
    private List<TileKey> shadowCasters = List.of();
    /**
     * Current section lists handed to DistantDraw, replaced on each rebuild and emptied by close.
     */
    private List<Object> opaqueSections = List.of();
    private List<Object> waterSections = List.of();
    /**
     * Null means sectionsForLight builds it lazily; a rebuild points it at opaqueSections when
     * face culling is off and the shadow casters equal the visible tiles.
     */
    private List<Object> lightSections;
    /**
     * One MiB direct little-endian scratch reused for rebased vertices; vertexBuffer grows it when
     * a mesh is larger.
     */
    private ByteBuffer rebaseScratch = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Set by every change that affects which pieces are drawn; cleared only by rebuildSections.
     */
    private boolean sectionsStale;
    /**
     * Compared by identity with the options for the current frame, so any new options object
     * forces a rebuild.
     */
    private VitrailDiagnostics.Options builtOptions;
    /**
     * Updated on every setFrame; used to order face groups at upload and passed with layout
     * submissions.
     */
    private double sortCameraX;
    private double sortCameraY;
    private double sortCameraZ;
    /**
     * Start as NaN, so the first face-culled frame always counts as a camera move; later they
     * change only after a move of half a block or more on some axis.
     */
    private double cameraX = Double.NaN;
    private double cameraY = Double.NaN;
    private double cameraZ = Double.NaN;
    /**
     * Result of the last rebuild, read by recordFrame, stats and lastBuildLine.
     */
    private Built built = Built.EMPTY;
    /**
     * Null unless some block-cull diagnostic is on; every block-cull path checks for null.
     */
    private final BlockCuller blockCuller = VitrailDiagnostics.ANY_BLOCK_CULL ? new BlockCuller() : null;
    /// Built only when block culling and face culling are both on; finished
    /// layouts are attached to the residents.
    private final LayoutBuilder layouts = VitrailDiagnostics.ANY_BLOCK_CULL && VitrailDiagnostics.FACE_CULL
            ? new LayoutBuilder() : null;
    /// The walk the built sections were culled with; a different walk rebuilds them.
    private BlockCuller.Result builtWalk;
    /**
     * Whether builtWalk was close enough to the camera to use when the sections were built.
     */
    private boolean builtWalkValid;
    /// Per-tick time budget for compactions.
    private static final long COMPACT_NANOS_PER_TICK = 3_000_000L;
    /// Tiles owed a compaction, with the union of the block masks wanted since.
    private final Map<TileKey, Long> compactionsWanted = new LinkedHashMap<>();
    /// The vanilla render radius in blocks, passed to the block walks and census.
    private double occluderDistance;
    /**
     * Time of the last block census, used to run it at most once a second.
     */
    private long lastBlockCensusNanos;
    private BlockCensus.Result blockCensus;
    /**
     * Projection times view of the latest frame, kept only for the block census.
     */
    private Matrix4f censusFrustum;
    private final DrawStats stats = new DrawStats();
    /**
     * Counts opaque halves; used as the time stamp for retired buffers.
     */
    private long frame;
    /**
     * Sum of buffer sizes of resident tiles and their compactions; buffers leave the sum when
     * retired, not when closed.
     */
    private long residentBytes;
    /**
     * Set when DistantDraw.draw throws anything but device loss; stops drawing and compaction for
     * good.
     */
    private boolean failed;
    private boolean closed;
    /**
     * Reset every frame and gates the water half, so water is drawn only when the opaque half was
     * accepted the same frame.
     */
    private boolean drewOpaque;
    /**
     * Each of these two logs its message at most once per renderer.
     */
    private boolean reportedAccepted;
    private boolean reportedDeclined;
    /**
     * Compactions and their time since the last recorded frame; recordFrame reports and zeroes
     * them.
     */
    private int tickCompactions;
    private long tickCompactNanos;

    /**
     * Private; instances come from create, which also installs the hooks and publishes the
     * instance.
     */
    private VitrailLodRenderer(VitrailApi api) {
        this.api = api;
    }

    /**
     * Resolves the DistantDraw bridge first, so a reflective failure throws before the previous
     * renderer is closed or replaced.
     */
    public static VitrailLodRenderer create() throws ReflectiveOperationException {
        VitrailLodRenderer renderer = new VitrailLodRenderer(VitrailApi.resolve());
        installHooks();
        // Closing the previous renderer clears active, since it still points at that renderer, and
        // the new one is published right after.
        VitrailLodRenderer previous = active;
        if (previous != null) {
            previous.close();
        }
        active = renderer;
        return renderer;
    }

    /**
     * Every hook reads active at call time, so after create or close they reach the current
     * renderer or do nothing.
     */
    private static synchronized void installHooks() {
        if (hooksInstalled) {
            return;
        }
        hooksInstalled = true;
        // Compactions and layout attachment run on the client tick rather than in the render pass.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            VitrailLodRenderer renderer = active;
            if (renderer != null) {
                renderer.compactWanted();
            }
        });
        // The opaque half runs first; it also advances the frame counter and releases retired
        // buffers.
        LevelRenderEvents.START_MAIN.register(context -> {
            VitrailLodRenderer renderer = active;
            if (renderer != null) {
                renderer.drawOpaqueHalf();
            }
        });
        // Runs only after the opaque half of the same frame, which the drewOpaque check inside
        // relies on.
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(context -> {
            VitrailLodRenderer renderer = active;
            if (renderer != null) {
                renderer.drawWaterHalf();
            }
        });
        // Reports a single active=false entry while no renderer is active.
        BenchStats.register(new BenchStats() {
            @Override
            public String name() {
                return "vitrail";
            }

            @Override
            public Map<String, Object> snapshot() {
                VitrailLodRenderer renderer = active;
                return renderer == null ? Map.of("active", false) : renderer.stats();
            }
        });
    }

    @Override
    public String name() {
        return "vitrail";
    }

    @Override
    public boolean available() {
        // Also false while no GPU device exists, which upload needs too.
        return !failed && !closed && RenderSystem.tryGetDevice() != null;
    }

    /// Whether a Vitrail shader pack is loaded, read reflectively. Unreadable
    /// state reports true, so the Metal LOD renderer stays off when the answer
    /// is unknown. The answer is asked again on every call.
    public static boolean packActive() {
        // Resolution is tried once; the handle it produces is invoked on every call.
        if (!drawingPackResolved) {
            drawingPackResolved = true;
            try {
                drawingPack = VitrailApi.drawingPack();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                VoxelClient.LOGGER.warn("Cannot ask Vitrail whether a shader pack is loaded; treating one "
                        + "as loaded, so the Metal LOD renderer stays off while Vitrail is installed", error);
            }
        }
        // Null covers both a failed lookup and a handle dropped after a failed call.
        if (drawingPack == null) {
            return true;
        }
        try {
            // invokeExact needs the exact boolean return type, which the cast supplies.
            return (boolean) drawingPack.invokeExact();
        } catch (Throwable error) {
            // Dropping the handle makes every later call return true without invoking it again.
            drawingPack = null;
            VoxelClient.LOGGER.warn("Vitrail's pack state could not be read; treating a pack as loaded", error);
            return true;
        }
    }

    /// Whether DistantDraw ever accepted the opaque half since this renderer was
    /// created; unlike {@link #drewLastFrame}, this stays true once set.
    public boolean everDrew() {
        return reportedAccepted;
    }

    /// Whether DistantDraw accepted the opaque half on the last frame.
    public boolean drewLastFrame() {
        return drewOpaque;
    }

    @Override
    public void upload(TileMesh mesh) {
        // Builds all GPU state for one tile and replaces any resident tile with the same key;
        // sections rebuild on the next frame.
        if (closed) {
            throw new IllegalStateException("Vitrail LOD renderer is closed");
        }
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            throw new IllegalStateException("No GPU device for LOD upload");
        }
        // Collects every buffer made for this mesh so a failure can close all of them.
        List<GpuBuffer> buffers = new ArrayList<>(8);
        try {
            TileKey key = mesh.key();
            // X and Z snap to the region origin so several tiles can share one section; Y stays
            // the mesh's own.
            Corner corner = new Corner(SectionRegions.regionOrigin(mesh.originX()), mesh.originY(),
                    SectionRegions.regionOrigin(mesh.originZ()));
            // Falls back to the tile's own origin when any vertex would pass MAX_COORDINATE after
            // shifting onto the region corner.
            if (!fitsRegion(mesh, corner)) {
                corner = new Corner(mesh.originX(), mesh.originY(), mesh.originZ()); // the tile's own origin
            }
            Pieces opaque = null;
            Pieces alternate = null;
            Object water = null;
            // Facing planes are needed only by the census and prefix diagnostics, and only for
            // tiles with opaque indices.
            FacingCensus.Planes planes = !VitrailDiagnostics.CENSUS && !VitrailDiagnostics.ANY_PREFIX
                    || mesh.opaqueIndexCount() <= 0 ? null
                    : FacingCensus.planes(mesh.opaqueVertices(), mesh.opaqueIndices(), mesh.opaqueIndexCount(),
                    mesh.originX(), mesh.originY(), mesh.originZ());
            if (mesh.opaqueIndexCount() > 0) {
                GpuBuffer vertices = vertexBuffer(device, mesh, corner, "opaque", mesh.opaqueVertices(), buffers);
                // Both orders share the one opaque vertex buffer; the alternate order adds its own
                // index buffers.
                opaque = pieces(device, mesh, vertices, groups(mesh, VitrailDiagnostics.ORDER), "opaque", buffers);
                if (VitrailDiagnostics.ALTERNATE_ORDER != null) {
                    alternate = pieces(device, mesh, vertices,
                            groups(mesh, VitrailDiagnostics.ALTERNATE_ORDER), "alternate", buffers);
                }
            }
            if (mesh.waterIndexCount() > 0) {
                GpuBuffer vertices = vertexBuffer(device, mesh, corner, "water", mesh.waterVertices(), buffers);
                // Water is one piece; the limit keeps index bytes past the count out of the
                // upload.
                water = piece(device, key, "water", vertices,
                        mesh.waterIndices().duplicate().limit(mesh.waterIndexCount() * MeshLayout.INDEX_BYTES),
                        mesh.waterIndexCount(), buffers);
            }
            // The tile's byte total covers every buffer it owns, alternates and halves included.
            long bytes = 0;
            for (GpuBuffer buffer : buffers) {
                bytes += buffer.size();
            }
            // X is the 16-bit field at vertex offset 0 and Z the one at offset 4, both relative to
            // the mesh origin. An empty half gives MAX_COORDINATE for minima and 0 for maxima, so
            // it never narrows the bounds: opaque X of 0 to 64 with no water gives origin to
            // origin+64.
            int minX = mesh.originX()
                    + Math.min(minCoordinate(mesh.opaqueVertices(), 0), minCoordinate(mesh.waterVertices(), 0));
            int maxX = mesh.originX()
                    + Math.max(maxCoordinate(mesh.opaqueVertices(), 0), maxCoordinate(mesh.waterVertices(), 0));
            int minZ = mesh.originZ()
                    + Math.min(minCoordinate(mesh.opaqueVertices(), 4), minCoordinate(mesh.waterVertices(), 4));
            int maxZ = mesh.originZ()
                    + Math.max(maxCoordinate(mesh.opaqueVertices(), 4), maxCoordinate(mesh.waterVertices(), 4));
            // Triangles are the water index count divided by 3; the layout starts null and the
            // one-slot compacted array is filled later by compactWanted.
            Resident resident = new Resident(List.copyOf(buffers), corner, opaque, alternate, water,
                    mesh.waterIndexCount() / 3, minX, maxX, minZ, maxZ, maxDownY(mesh), bytes, planes,
                    VitrailDiagnostics.BLOCK_CENSUS && mesh.opaqueIndexCount() > 0
                            ? BlockCensus.of(mesh) : null, null,
                    new Compacted[1]);
            // Retiring the replaced tile subtracts its bytes before the new total is added below.
            Resident previous = tiles.put(key, resident);
            if (previous != null) {
                retire(previous);
            }
            // Tiles with opaque geometry get a layout built in the background; tiles without it
            // cancel any pending one.
            if (layouts != null) {
                if (mesh.opaqueIndexCount() > 0) {
                    layouts.submit(key, resident, mesh, sortCameraX, sortCameraZ);
                } else {
                    layouts.forget(key);
                }
            }
            residentBytes += bytes;
            sectionsStale = true;
        } catch (RuntimeException | Error error) {
            buffers.forEach(UncheckedAutoCloseable::close);
            throw error;
        } catch (Throwable error) {
            buffers.forEach(UncheckedAutoCloseable::close);
            throw new IllegalStateException("Could not build Vitrail section for " + mesh.key(), error);
        }
    }

    /**
     * With face culling, splits the opaque indices into face groups in the given order, using the
     * sort camera relative to the tile origin; otherwise one group holds every index up to the
     * count.
     */
    private ByteBuffer[] groups(TileMesh mesh, FaceGroups.Order order) {
        return VitrailDiagnostics.FACE_CULL
                ? FaceGroups.split(mesh.opaqueVertices(), mesh.opaqueIndices(), mesh.opaqueIndexCount(), order,
                sortCameraX - mesh.originX(), sortCameraY - mesh.originY(), sortCameraZ - mesh.originZ())
                : new ByteBuffer[]{mesh.opaqueIndices().duplicate()
                        .limit(mesh.opaqueIndexCount() * MeshLayout.INDEX_BYTES)};
    }

    /**
     * Makes one full piece per non-null group and, when SPLIT_DRAWS is on, two half pieces over
     * separate index buffers.
     */
    private Pieces pieces(GpuDevice device, TileMesh mesh, GpuBuffer vertices, ByteBuffer[] groups,
                          String part, List<GpuBuffer> buffers) throws Throwable {
        Pieces pieces = new Pieces(vertices);
        for (int g = 0; g < groups.length; g++) {
            if (groups[g] == null) {
                continue;
            }
            int count = groups[g].limit() / MeshLayout.INDEX_BYTES;
            pieces.full[g] = piece(device, mesh.key(), part + " " + g, vertices, groups[g], count, buffers);
            // piece appends the index buffer it just created, so the last entry is this group's
            // buffer.
            pieces.indices[g] = buffers.getLast();
            pieces.triangles[g] = count / 3;
            // first is a multiple of 3 near half the indices: 21 indices give first 9 and a rest
            // of 12; 6 indices give one triangle each.
            if (VitrailDiagnostics.SPLIT_DRAWS && count >= 6) {
                int first = (count / 6) * 3;
                // slice makes each half start at index 0 of its own buffer.
                ByteBuffer a = groups[g].duplicate().position(0).limit(first * MeshLayout.INDEX_BYTES).slice();
                ByteBuffer b = groups[g].duplicate().position(first * MeshLayout.INDEX_BYTES)
                        .limit(count * MeshLayout.INDEX_BYTES).slice();
                pieces.halves[g] = new Object[]{
                        piece(device, mesh.key(), part + " " + g + "a", vertices, a, first, buffers),
                        piece(device, mesh.key(), part + " " + g + "b", vertices, b, count - first, buffers)
                };
            }
        }
        return pieces;
    }

    /// The highest absolute Y of any opaque vertex whose face byte (offset 13)
    /// is 0, the downward face; Integer.MIN_VALUE when there is none.
    private static int maxDownY(TileMesh mesh) {
        // Y is the unsigned 16-bit field at vertex offset 2, added to the mesh origin.
        ByteBuffer v = mesh.opaqueVertices().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int max = Integer.MIN_VALUE;
        // Only whole 16-byte vertices are read; trailing bytes are ignored.
        for (int at = 0; at + MeshLayout.STRIDE <= v.limit(); at += MeshLayout.STRIDE) {
            if (v.get(at + MeshLayout.NORMAL_OFFSET) == MeshLayout.NORMAL_DOWN) {
                max = Math.max(max, mesh.originY() + Short.toUnsignedInt(v.getShort(at + 2)));
            }
        }
        return max;
    }

    /// Whether every opaque and water vertex of the mesh rebases into the region
    /// corner's 16-bit fields.
    private boolean fitsRegion(TileMesh mesh, Corner corner) {
        // Adds the X and Z shift from mesh origin to corner onto the largest relative coordinate
        // of each half. Example: a shift of 36 and a largest X of 40 give 76, which must not
        // exceed MAX_COORDINATE.
        int dx = mesh.originX() - corner.x();
        int dz = mesh.originZ() - corner.z();
        return dx + maxCoordinate(mesh.opaqueVertices(), 0) <= MeshLayout.MAX_COORDINATE
                && dz + maxCoordinate(mesh.opaqueVertices(), 4) <= MeshLayout.MAX_COORDINATE
                && dx + maxCoordinate(mesh.waterVertices(), 0) <= MeshLayout.MAX_COORDINATE
                && dz + maxCoordinate(mesh.waterVertices(), 4) <= MeshLayout.MAX_COORDINATE;
    }

    /// Smallest unsigned 16-bit value at the given offset of each 16-byte
    /// vertex, 0xFFFF when empty.
    private static int minCoordinate(ByteBuffer vertices, int offset) {
        // Reads the field at the given offset in each stride, starting with that offset.
        ByteBuffer v = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int min = MeshLayout.MAX_COORDINATE;
        for (int at = offset; at < v.limit(); at += MeshLayout.STRIDE) {
            min = Math.min(min, Short.toUnsignedInt(v.getShort(at)));
        }
        return min;
    }

    /// Largest unsigned 16-bit value at the given offset of each 16-byte
    /// vertex, 0 when empty.
    private static int maxCoordinate(ByteBuffer vertices, int offset) {
        // Same walk as minCoordinate, keeping the maximum.
        ByteBuffer v = vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int max = 0;
        for (int at = offset; at < v.limit(); at += MeshLayout.STRIDE) {
            max = Math.max(max, Short.toUnsignedInt(v.getShort(at)));
        }
        return max;
    }

    /// Uploads a mesh half's vertices, rebased onto the corner when the corner
    /// differs from the mesh origin.
    private GpuBuffer vertexBuffer(GpuDevice device, TileMesh mesh, Corner corner, String half,
                                   ByteBuffer vertices, List<GpuBuffer> buffers) {
        // Rejects empty or ragged vertex data, rebases into the scratch buffer when the corner is
        // not the mesh origin, and uploads the result.
        TileKey key = mesh.key();
        if (vertices.limit() == 0 || vertices.limit() % MeshLayout.STRIDE != 0) {
            throw new IllegalArgumentException("Vertex bytes of " + key + " " + half
                    + " are not a positive multiple of 16: " + vertices.limit());
        }
        ByteBuffer data = vertices.duplicate();
        int dx = mesh.originX() - corner.x();
        int dz = mesh.originZ() - corner.z();
        if (dx != 0 || dz != 0) {
            // Growth doubles the highest power of two: a 1,500,000-byte mesh gets a 2,097,152-byte
            // scratch.
            if (rebaseScratch.capacity() < vertices.limit()) {
                rebaseScratch = ByteBuffer.allocateDirect(Integer.highestOneBit(vertices.limit()) << 1)
                        .order(ByteOrder.LITTLE_ENDIAN);
            }
            // rebase reports false when shifted coordinates leave the 16-bit range, which
            // fitsRegion was meant to prevent.
            if (!SectionRegions.rebase(vertices, dx, dz, rebaseScratch)) {
                throw new IllegalStateException("Vertices of " + key + " do not fit their region");
            }
            data = rebaseScratch;
        }
        String label = "macos_voxel LOD " + key.level() + "/" + key.x() + "/" + key.z() + " " + half + " vertices";
        GpuBuffer buffer = device.createBuffer(() -> label, 32, data);
        // Registered in the caller's list at once so a later failure can close it.
        buffers.add(buffer);
        return buffer;
    }

    /// Uploads one index buffer and wraps it in a DistantDraw piece.
    private Object piece(GpuDevice device, TileKey key, String part, GpuBuffer vertices,
                         ByteBuffer indices, int indexCount, List<GpuBuffer> buffers) throws Throwable {
        // Widened to long so a large index count cannot overflow before the comparison.
        if (indexCount * (long) MeshLayout.INDEX_BYTES > indices.limit()) {
            throw new IllegalArgumentException("Index count of " + key + " " + part + " exceeds its buffer");
        }
        String label = "macos_voxel LOD " + key.level() + "/" + key.x() + "/" + key.z() + " " + part + " indices";
        // Uploads through a duplicate, leaving the caller's buffer position and limit untouched.
        GpuBuffer indexBuffer = device.createBuffer(() -> label, 64, indices.duplicate());
        buffers.add(indexBuffer);
        // With EMPTY_DRAWS the piece draws zero indices even though the buffer is uploaded.
        return api.piece(vertices, indexBuffer, VitrailDiagnostics.EMPTY_DRAWS ? 0 : indexCount);
    }

    @Override
    public void remove(TileKey key) {
        // Also cancels a pending layout; sections are marked stale only when a tile was actually
        // resident.
        Resident resident = tiles.remove(key);
        if (layouts != null) {
            layouts.forget(key);
        }
        if (resident != null) {
            retire(resident);
            sectionsStale = true;
        }
    }

    /// Retires every buffer of a tile, its compacted parts included, and drops
    /// their bytes from the resident total.
    private void retire(Resident resident) {
        // Stamped with the current frame so the queue closes them after the retire delay.
        for (GpuBuffer buffer : resident.buffers()) {
            retired.retire(buffer, frame);
        }
        residentBytes -= resident.bytes();
        // A tile's compaction buffers are not in its own list, so they are retired separately.
        Compacted compacted = resident.compacted()[0];
        if (compacted != null) {
            retire(compacted);
        }
    }

    private void retire(Compacted compacted) {
        for (GpuBuffer buffer : compacted.buffers()) {
            retired.retire(buffer, frame);
        }
        residentBytes -= compacted.bytes();
    }

    @Override
    public boolean isResident(TileKey key) {
        return tiles.containsKey(key);
    }

    @Override
    public void setFrame(LodFrame frame, List<TileKey> visible) {
        setFrame(frame, visible, visible);
    }

    @Override
    public void setFrame(LodFrame frame, List<TileKey> visible, List<TileKey> shadowCasters) {
        // Copies only on change, so steady frames keep the same list objects.
        if (!visible.equals(this.visible)) {
            this.visible = List.copyOf(visible);
            sectionsStale = true;
        }
        if (!shadowCasters.equals(this.shadowCasters)) {
            // Shares the visible instance when the lists are equal.
            this.shadowCasters = shadowCasters.equals(this.visible) ? this.visible : List.copyOf(shadowCasters);
            sectionsStale = true;
        }
        // A move under half a block on every axis keeps the face-cull camera, so small motion
        // causes no rebuild. Each test is negated, so a NaN start counts as a move.
        if (VitrailDiagnostics.FACE_CULL
                && (!(Math.abs(frame.cameraX() - cameraX) < 0.5)
                || !(Math.abs(frame.cameraZ() - cameraZ) < 0.5)
                || !(Math.abs(frame.cameraY() - cameraY) < 0.5))) {
            cameraX = frame.cameraX();
            cameraY = frame.cameraY();
            cameraZ = frame.cameraZ();
            sectionsStale = true;
        }
        sortCameraX = frame.cameraX();
        sortCameraY = frame.cameraY();
        sortCameraZ = frame.cameraZ();
        // Negative radii are clamped to 0.
        occluderDistance = Math.max(frame.vanillaRadiusBlocks(), 0);
        if (VitrailDiagnostics.BLOCK_CENSUS) {
            // Copies the projection before multiplying, so the frame's matrices are left
            // unchanged.
            censusFrustum = new Matrix4f(frame.projection()).mul(frame.view());
        }
        VitrailBridge.setVolume(frame.lodNear(), frame.lodFar(), frame.lodRadiusBlocks());
    }

    @Override
    public long residentBytes() {
        return residentBytes;
    }

    /// Runs at the start of the main level pass: releases retired buffers,
    /// rebuilds stale sections and hands the opaque half to DistantDraw.
    private void drawOpaqueHalf() {
        // The frame advances and old retired buffers are released even when drawing is disabled,
        // failed or closed.
        frame += 1;
        retired.release(frame, UncheckedAutoCloseable::close);
        // Cleared first so every early return leaves the water half off.
        drewOpaque = false;
        if (failed || closed || !VitrailBridge.enabled()) {
            return;
        }
        long rebuildStart = System.nanoTime();
        // Options may change at any time; a different object forces a rebuild.
        VitrailDiagnostics.Options options = VitrailDiagnostics.options(rebuildStart);
        boolean rebuild = sectionsStale || options != builtOptions;
        if (blockCuller != null) {
            // Starts a walk over visible tiles that have layouts; tiles still waiting for one are
            // left out.
            if (blockCuller.wantsWalk(visible, cameraX, cameraY, cameraZ)) {
                List<BlockCuller.Input> inputs = new ArrayList<>(visible.size());
                for (TileKey key : visible) {
                    Resident resident = tiles.get(key);
                    if (resident != null && resident.layout() != null) {
                        inputs.add(new BlockCuller.Input(key, resident.layout().maxTop,
                                resident.layout().minSolid));
                    }
                }
                blockCuller.start(inputs, cameraX, cameraY, cameraZ, occluderDistance);
            }
            BlockCuller.Result walk = blockCuller.latest();
            // A changed walk result, or the same walk moving in or out of range of the camera,
            // forces a rebuild.
            boolean valid = walk != null && walkValid(walk);
            if (walk != builtWalk || valid != builtWalkValid) {
                rebuild = true;
            }
        }
        if (rebuild) {
            rebuildSections(options);
        }
        long drawStart = System.nanoTime();
        // An empty opaque list hands nothing over, so drewOpaque stays false and the water half is
        // skipped.
        if (opaqueSections.isEmpty()) {
            return;
        }
        drewOpaque = handOver(true, opaqueSections);
        long drawEnd = System.nanoTime();
        if (drewOpaque) {
            // A rebuild time of -1 tells recordFrame no rebuild happened this frame.
            recordFrame(drawEnd, options.alternated(), rebuild ? drawStart - rebuildStart : -1L, drawEnd - drawStart);
        }
        if (drewOpaque && !reportedAccepted) {
            reportedAccepted = true;
            VoxelClient.LOGGER.info(
                    "Vitrail draws the LOD opaque half: {} sections, {} water sections, {} MiB resident{}",
                    opaqueSections.size(), waterSections.size(), residentBytes >> 20,
                    VitrailDiagnostics.describe().isBlank() ? "" : " (diagnostics "
                            + VitrailDiagnostics.describe() + ")");
        } else if (!drewOpaque && !reportedAccepted && !reportedDeclined && !failed) {
            reportedDeclined = true;
            VoxelClient.LOGGER.info("Vitrail declined the LOD opaque half (no pack, pack without dh_terrain, "
                    + "or pack still loading); retrying every frame");
        }
    }

    private void drawWaterHalf() {
        // Water draws only after an accepted opaque half of the same frame.
        if (VitrailDiagnostics.SKIP_WATER || failed || closed || !drewOpaque || waterSections.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        handOver(false, waterSections);
        long end = System.nanoTime();
        // builtOptions is set here, because an accepted opaque half needs a non-empty opaque list,
        // which only a rebuild stores.
        stats.add(end, builtOptions.alternated(), 8, end - start);
    }

    /**
     * Adds one frame's counters to numbered stat slots; per-level triangles take slots 17 onward,
     * one per level.
     */
    private void recordFrame(long now, boolean alternated, long rebuildNanos, long opaqueDrawNanos) {
        Built b = built;
        stats.add(now, alternated, 0, 1.0);
        stats.add(now, alternated, 1, b.drawn());
        stats.add(now, alternated, 12, b.waterTriangles());
        stats.add(now, alternated, 2, b.opaquePieces());
        stats.add(now, alternated, 3, b.waterPieces());
        stats.add(now, alternated, 4, b.tiles());
        stats.add(now, alternated, 7, opaqueDrawNanos);
        if (rebuildNanos >= 0) {
            stats.add(now, alternated, 5, 1.0);
            stats.add(now, alternated, 6, rebuildNanos);
        }
        stats.add(now, alternated, 13, b.blockHiddenTiles());
        stats.add(now, alternated, 14, b.blockSavedTriangles());
        stats.add(now, alternated, 15, tickCompactions);
        stats.add(now, alternated, 16, tickCompactNanos);
        // Zeroed after recording, so each frame reports compactions since the previous recorded
        // frame.
        tickCompactions = 0;
        tickCompactNanos = 0;
        for (int level = 0; level < b.levelTriangles().length; level++) {
            stats.add(now, alternated, 17 + level, b.levelTriangles()[level]);
        }
        if (VitrailDiagnostics.CENSUS) {
            stats.add(now, alternated, 9, b.back()[0]);
            stats.add(now, alternated, 10, b.back()[1]);
            stats.add(now, alternated, 11, b.back()[2]);
        }
    }

    /// Hands a section list to DistantDraw; any error but device loss disables
    /// this backend.
    private boolean handOver(boolean opaque, List<Object> sections) {
        try {
            return api.draw(opaque, sections);
        } catch (GpuDeviceLossException loss) {
            throw loss; // device loss does not disable the backend
        } catch (Throwable error) {
            failed = true;
            VoxelClient.LOGGER.error("Vitrail LOD backend disabled after an error in DistantDraw.draw", error);
            return false;
        }
    }

    /**
     * Straight-line distance from where the walk ran to the face-cull camera. Example: a walk at
     * (0, 64, 0) with the camera at (3, 68, 0) is 5 blocks away and valid when the margin is at
     * least 5.
     */
    private boolean walkValid(BlockCuller.Result walk) {
        double dx = cameraX - walk.x();
        double dy = cameraY - walk.y();
        double dz = cameraZ - walk.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= walk.margin();
    }

    /**
     * Takes a snapshot of the walk before building, since build reads builtWalk and builtWalkValid
     * for its masks.
     */
    private void rebuildSections(VitrailDiagnostics.Options options) {
        if (blockCuller != null) {
            builtWalk = blockCuller.latest();
            builtWalkValid = builtWalk != null && walkValid(builtWalk);
        }
        // reversed gives a back-to-front view of the same list.
        built = build(options.backToFront() ? visible.reversed() : visible, VitrailDiagnostics.FACE_CULL,
                options);
        opaqueSections = built.opaque();
        waterSections = built.water();
        // Without face culling, the light pass can reuse the opaque sections when it draws the
        // same tiles; otherwise sectionsForLight builds them on demand.
        lightSections = !VitrailDiagnostics.FACE_CULL && shadowCasters.equals(visible)
                ? opaqueSections : null;
        builtOptions = options;
        sectionsStale = false;
        long now = System.nanoTime();
        // Gathers census data from visible tiles that carry it, with the frustum when a frame has
        // supplied one.
        if (VitrailDiagnostics.BLOCK_CENSUS && now - lastBlockCensusNanos > 1_000_000_000L) {
            // Diagnostic only, at most once a second; it draws nothing.
            lastBlockCensusNanos = now;
            List<BlockCensus.Blocks> drawn = new ArrayList<>(visible.size());
            for (TileKey key : visible) {
                Resident resident = tiles.get(key);
                if (resident != null && resident.blocks() != null) {
                    drawn.add(resident.blocks());
                }
            }
            org.joml.FrustumIntersection frustum = censusFrustum == null ? null
                    : new org.joml.FrustumIntersection(censusFrustum, false);
            blockCensus = BlockCensus.census(drawn, cameraX, cameraY, cameraZ, occluderDistance, frustum, -64, 320);
            VoxelClient.LOGGER.info("Block census: {} of {} opaque triangles of the drawn tiles lie "
                            + "only in hidden 8x8 blocks ({} of {} blocks hidden), {} only in blocks outside "
                            + "the frustum ({} blocks), {} ms",
                    blockCensus.hiddenTriangles(), blockCensus.triangles(),
                    blockCensus.hiddenBlocks(), blockCensus.blocks(),
                    blockCensus.outsideTriangles(), blockCensus.outsideBlocks(),
                    (System.nanoTime() - now) / 1_000_000);
        }
    }

    /// back: back-facing triangles counted by the census for facing 0, facing 1
    /// and the remaining facings.
    private record Built(List<Object> opaque, List<Object> water,
                         long drawn, long total, long waterTriangles, int opaquePieces, int waterPieces, int tiles,
                         long[] levelTriangles, long[] back, int blockHiddenTiles, long blockSavedTriangles,
                         int compactions, int compactionsOwed, long compactNanos) {
        /**
         * Arrays sized like those in build: 10 level slots and 3 census buckets.
         */
        static final Built EMPTY = new Built(List.of(), List.of(),
                0, 0, 0, 0, 0, 0, new long[10], new long[3], 0, 0, 0, 0, 0);
    }

    /**
     * Collects each tile's drawable pieces and wraps them in sections, one per corner with tiles
     * merged in list order, or one per tile when SECTION_PER_TILE is on. Null options, as from the
     * light path, turn off every camera-dependent step: alternate order, block culling, prefixes,
     * splits and the diagnostics. Face culling follows cull on its own.
     */
    private Built build(List<TileKey> tileList, boolean cull, VitrailDiagnostics.Options options) {
        boolean camera = options != null;
        boolean perTile = VitrailDiagnostics.SECTION_PER_TILE;
        Map<Corner, List<Object>> opaque = new LinkedHashMap<>();
        Map<Corner, List<Object>> water = new LinkedHashMap<>();
        List<Object> opaquePerTile = new ArrayList<>();
        List<Object> waterPerTile = new ArrayList<>();
        long drawn = 0;
        long total = 0;
        long waterDrawn = 0;
        int pieceCount = 0;
        int waterCount = 0;
        int tileCount = 0;
        long[] back = new long[3];
        long[] perLevel = new long[10];
        int blockHiddenTiles = 0;
        long blockSaved = 0;
        int compactions = 0;
        int owed = 0;
        long compactNanos = 0;
        // Block culling needs camera options, the option on and a culler.
        boolean blockCull = camera && options.blockCull() && blockCuller != null;
        try {
            for (TileKey key : tileList) {
                Resident resident = tiles.get(key);
                if (resident == null) {
                    continue;
                }
                Corner c = resident.corner();
                // The alternate order is used only when asked for and built for this tile.
                Pieces pieces = camera && options.alternateOrder() && resident.alternate() != null
                        ? resident.alternate() : resident.opaque();
                // Block culling applies only to the main opaque pieces, not to the
                // alternate order.
                Compacted compacted = null;
                // Block culling needs the tile's layout.
                if (blockCull && resident.layout() != null && pieces == resident.opaque()) {
                    // -1 sets every bit: all blocks count as visible when the walk is out of
                    // range, facingOnly is on or the walk has no mask for the tile.
                    long visibleBlocks = -1L;
                    if (builtWalkValid && !options.facingOnly()) {
                        Long mask = builtWalk.masks().get(key);
                        if (mask != null) {
                            visibleBlocks = mask;
                        }
                    }
                    // A zero mask hides the whole tile; the saved count takes only groups face
                    // culling would have drawn.
                    if (visibleBlocks == 0) {
                        blockHiddenTiles++;
                        for (int g = 0; g < pieces.full.length; g++) {
                            if (pieces.full[g] != null && (!cull || !groupHidden(g, resident))) {
                                blockSaved += pieces.triangles[g];
                            }
                        }
                        continue;
                    }
                    // A missing compaction, or one that does not cover the visible
                    // blocks, is requested with the union of both masks; the full
                    // pieces draw until it is built.
                    compacted = resident.compacted()[0];
                    // The compaction is reused only if it covers the visible blocks from this
                    // camera.
                    if (compacted == null
                            || !compacted.compaction().covers(visibleBlocks, cameraX, cameraY, cameraZ)) {
                        // Requests the union with the old mask, so repeated requests widen it:
                        // visible 0b0110 with a compaction of 0b0011 asks for 0b0111, and merge
                        // ORs in any earlier request.
                        long wanted = compacted == null ? visibleBlocks
                                : visibleBlocks | compacted.compaction().mask();
                        compactionsWanted.merge(key, wanted, (a, b) -> a | b);
                        compacted = null;
                        owed++;
                    }
                }
                tileCount++;
                List<Object> tilePieces = new ArrayList<>(6);
                for (int g = 0; pieces != null && g < pieces.full.length; g++) {
                    Object piece = pieces.full[g];
                    if (piece == null) {
                        continue;
                    }
                    int triangles = pieces.triangles[g];
                    // total counts every group of the tile before face culling, block culling or
                    // prefixes.
                    total += triangles;
                    if (cull && groupHidden(g, resident)) {
                        continue;
                    }
                    // The compacted piece replaces the full one; a null compacted piece means no
                    // triangles of that group were kept.
                    if (compacted != null) {
                        blockSaved += triangles - compacted.triangles()[g];
                        piece = compacted.pieces()[g];
                        triangles = compacted.triangles()[g];
                        if (piece == null) {
                            continue;
                        }
                    }
                    boolean flat = g == 0 || g == 5; // top and bottom groups
                    if (camera && (options.noTops() && flat || options.noWalls() && !flat)) {
                        continue;
                    }
                    if (camera && VitrailDiagnostics.CENSUS && resident.planes() != null) {
                        census(resident.planes(), g, back);
                    }
                    // Prefixes index into the full group buffer, so they are skipped once a
                    // compaction is in use.
                    if (camera && options.prefix() && resident.planes() != null && compacted == null) {
                        int front = FaceGroups.prefixTriangles(g, resident.planes(), triangles,
                                cameraX, cameraY, cameraZ, FACING_MARGIN);
                        if (front == 0) {
                            continue; // group fully back-facing: nothing to draw
                        }
                        // A partial front gets a prefix piece; a full front keeps the full piece.
                        if (front < triangles) {
                            piece = pieces.prefix(api, g, front);
                        }
                        triangles = front;
                    }
                    drawn += triangles;
                    // Per-level counts are indexed by the tile level, so levels must stay below
                    // 10.
                    perLevel[key.level()] += triangles;
                    // Halves replace only an unchanged full piece: both halves are drawn, first
                    // then rest, and the triangle count stays the same.
                    if (camera && compacted == null && piece == pieces.full[g]
                            && pieces.halves[g] != null) {
                        tilePieces.add(pieces.halves[g][0]);
                        piece = pieces.halves[g][1];
                    }
                    tilePieces.add(piece);
                    if (camera && options.doubleDraws()) {
                        tilePieces.add(piece); // diagnostic: the piece is drawn twice
                    }
                }
                pieceCount += tilePieces.size();
                if (!tilePieces.isEmpty()) {
                    // Pieces of tiles under the same corner are appended to one list, so that
                    // corner yields one section.
                    if (perTile) {
                        opaquePerTile.add(api.section(c.x(), c.y(), c.z(), tilePieces));
                    } else {
                        opaque.computeIfAbsent(c, k -> new ArrayList<>()).addAll(tilePieces);
                    }
                }
                // Water is never face-culled or block-culled.
                if (resident.waterPiece() != null) {
                    waterCount++;
                    waterDrawn += resident.waterTriangles();
                    if (perTile) {
                        waterPerTile.add(api.section(c.x(), c.y(), c.z(), List.of(resident.waterPiece())));
                    } else {
                        water.computeIfAbsent(c, k -> new ArrayList<>()).add(resident.waterPiece());
                    }
                }
            }
            return new Built(perTile ? List.copyOf(opaquePerTile) : sections(opaque),
                    perTile ? List.copyOf(waterPerTile) : sections(water),
                    drawn, total, waterDrawn, pieceCount, waterCount, tileCount,
                    perLevel, back, blockHiddenTiles, blockSaved, compactions, owed, compactNanos);
        } catch (RuntimeException | Error error) {
            // Runtime errors pass through; checked ones from the reflective piece and section
            // calls are wrapped.
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("Could not build Vitrail sections", error);
        }
    }

    /// Whether a face group of the tile faces away from the camera, judged from
    /// the tile's bounds.
    private boolean groupHidden(int group, Resident resident) {
        // Bottoms are judged by camera height against the highest downward face; the other groups
        // by camera X/Z against the tile's bounds.
        if (group == 5) {
            return FaceGroups.bottomsHidden(cameraY, resident.maxDownY());
        }
        return FaceGroups.hidden(group, cameraX, cameraZ, resident.minX(), resident.maxX(),
                resident.minZ(), resident.maxZ());
    }

    /// Runs each client tick: attaches finished layouts, then builds wanted
    /// compactions within a per-tick time budget.
    private void compactWanted() {
        // Stops once the backend has failed or closed.
        if (failed || closed) {
            return;
        }
        if (layouts != null) {
            for (LayoutBuilder.Done done : layouts.take()) {
                Resident resident = tiles.get(done.key());
                // Attaches a layout only if the tile still holds the very Resident it was built
                // for.
                if (resident == done.owner() && done.layout() != null) {
                    // Only if the tile was not replaced since its layout was submitted.
                    tiles.put(done.key(), resident.withLayout(done.layout()));
                    sectionsStale = true;
                }
            }
        }
        if (compactionsWanted.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        int done = 0;
        var iterator = compactionsWanted.entrySet().iterator();
        // The budget is tested before each entry, so at least one compaction runs per tick when
        // any is wanted; entries not reached stay in insertion order for the next tick.
        while (iterator.hasNext() && System.nanoTime() - start < COMPACT_NANOS_PER_TICK) {
            var entry = iterator.next();
            // Removed before work, so a request for a tile that is gone or lacks a layout or
            // opaque pieces is dropped.
            iterator.remove();
            Resident resident = tiles.get(entry.getKey());
            if (resident == null || resident.layout() == null || resident.opaque() == null) {
                continue;
            }
            try {
                Compacted fresh = compact(entry.getKey(), resident, resident.opaque(), entry.getValue());
                // The new compaction is built before the old one is retired; retired buffers stay
                // open for the retire delay.
                Compacted old = resident.compacted()[0];
                if (old != null) {
                    retire(old);
                }
                // The slot array is shared by every copy of the resident, so withLayout copies see
                // the compaction too.
                resident.compacted()[0] = fresh;
                done++;
            } catch (RuntimeException | Error error) {
                throw error;
            } catch (Throwable error) {
                throw new IllegalStateException("Could not compact " + entry.getKey(), error);
            }
        }
        if (done > 0) {
            sectionsStale = true;
            tickCompactions += done;
            tickCompactNanos += System.nanoTime() - start;
        }
    }

    /// Uploads index buffers for the tile's triangles in the masked blocks and
    /// wraps them as compacted pieces.
    private Compacted compact(TileKey key, Resident resident, Pieces pieces, long mask) throws Throwable {
        // Builds index lists for the triangles in the masked blocks that face the current camera,
        // and uploads one piece per group over the tile's shared vertices.
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            throw new IllegalStateException("No GPU device for LOD compaction");
        }
        BlockLayout.Compaction compaction = resident.layout()
                .compact(mask, cameraX, cameraY, cameraZ, FACING_MARGIN);
        Object[] out = new Object[FaceGroups.GROUPS];
        List<GpuBuffer> buffers = new ArrayList<>(6);
        long bytes = 0;
        try {
            for (int g = 0; g < FaceGroups.GROUPS; g++) {
                ByteBuffer list = compaction.indices()[g];
                // Groups without a full piece or without kept indices get no compacted piece.
                if (pieces.full[g] == null || list == null) {
                    continue;
                }
                int count = list.limit() / MeshLayout.INDEX_BYTES;
                out[g] = piece(device, key, "kept " + g, pieces.vertices, list, count, buffers);
                bytes += buffers.getLast().size();
            }
        } catch (RuntimeException | Error error) {
            buffers.forEach(UncheckedAutoCloseable::close);
            throw error;
        }
        residentBytes += bytes;
        // Keep the compaction's mask, triangles and bounds, but not its index lists.
        BlockLayout.Compaction kept = new BlockLayout.Compaction(new ByteBuffer[FaceGroups.GROUPS],
                compaction.triangles(), compaction.mask(),
                compaction.minX(), compaction.maxX(), compaction.minY(), compaction.maxY(),
                compaction.minZ(), compaction.maxZ());
        // Triangle counts per group are what build compares with the full counts to work out saved
        // triangles.
        return new Compacted(kept, out, compaction.triangles(), List.copyOf(buffers), bytes);
    }

    /// Adds the back-facing triangles of every facing in the drawn group:
    /// facing 0, facing 1 and the remaining facings are counted separately.
    private void census(FacingCensus.Planes planes, int group, long[] back) {
        // Each of the six facings belongs to one group; only facings of the drawn group are
        // counted.
        for (int f = 0; f < 6; f++) {
            if (FacingCensus.group(f) != group) {
                continue;
            }
            // Facings 0 and 1 are tested against camera Y, 2 and 3 against X, and the rest against
            // Z.
            double coordinate = switch (f) {
                case 0, 1 -> cameraY;
                case 2, 3 -> cameraX;
                default -> cameraZ;
            };
            int count = FacingCensus.backFacing(planes, f, coordinate, FACING_MARGIN);
            back[f == 0 ? 0 : f == 1 ? 1 : 2] += count;
        }
    }

    /**
     * One section per corner, in the order corners were first added.
     */
    private List<Object> sections(Map<Corner, List<Object>> byCorner) throws Throwable {
        List<Object> sections = new ArrayList<>(byCorner.size());
        for (var entry : byCorner.entrySet()) {
            Corner c = entry.getKey();
            sections.add(api.section(c.x(), c.y(), c.z(), entry.getValue()));
        }
        return List.copyOf(sections);
    }

    /// For the opaque list this renderer handed over, returns sections of the
    /// shadow casters, built without face culling or diagnostics; any other
    /// list is returned unchanged.
    public static List<?> sectionsForLight(List<?> sections) {
        VitrailLodRenderer renderer = active;
        // Matched by identity, so only the exact list object handed to DistantDraw is swapped.
        if (renderer != null && sections == renderer.opaqueSections) {
            if (renderer.lightSections == null) {
                // Built with null options, so no camera-dependent step applies; the result is
                // cached until the next rebuild resets it.
                renderer.lightSections = renderer.build(renderer.shadowCasters, false, null).opaque();
            }
            return renderer.lightSections;
        }
        return sections;
    }

    /**
     * Summarizes the last build for display, or says that no renderer is active.
     */
    public static String lastBuildLine() {
        VitrailLodRenderer renderer = active;
        if (renderer == null) {
            return "no Vitrail renderer";
        }
        Built b = renderer.built;
        VitrailDiagnostics.Options options = renderer.builtOptions;
        return b.tiles() + " tiles, " + b.drawn() + " opaque triangles drawn, "
                + b.blockHiddenTiles() + " tiles hidden by blocks, " + b.blockSavedTriangles()
                + " triangles left out by block culling"
                + (options != null && options.alternated() ? " (alternated)" : " (steady)");
    }

    /**
     * Walk time turns to milliseconds with two decimals: 1,234,567 ns becomes 123.4567, rounds to
     * 123 and gives 1.23.
     */
    Map<String, Object> stats() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("opaqueSections", opaqueSections.size());
        values.put("waterSections", waterSections.size());
        values.put("opaqueTrianglesDrawn", built.drawn());
        values.put("opaqueTrianglesOfVisibleTiles", built.total());
        values.put("faceCull", VitrailDiagnostics.FACE_CULL);
        values.put("order", VitrailDiagnostics.ORDER.name());
        values.put("diagnostics", VitrailDiagnostics.describe());
        values.putAll(stats.report(VitrailDiagnostics.CENSUS));
        if (blockCuller != null && blockCuller.latest() != null) {
            BlockCuller.Result walk = blockCuller.latest();
            values.put("blockCuller", Map.of(
                    "walks", blockCuller.walks(),
                    "lastBlocks", walk.blocks(),
                    "lastHiddenBlocks", walk.hidden(),
                    "lastWalkMs", Math.round(walk.nanos() / 10_000.0) / 100.0,
                    "margin", walk.margin()));
        }
        if (layouts != null) {
            values.put("layouts", layouts.stats());
        }
        BlockCensus.Result census = blockCensus;
        if (census != null) {
            values.put("blockCensus", Map.of(
                    "triangles", census.triangles(),
                    "hiddenTriangles", census.hiddenTriangles(),
                    "blocks", census.blocks(),
                    "hiddenBlocks", census.hiddenBlocks(),
                    "outsideTriangles", census.outsideTriangles(),
                    "outsideBlocks", census.outsideBlocks()));
        }
        return values;
    }

    @Override
    public void close() {
        // Closing twice does nothing.
        if (closed) {
            return;
        }
        closed = true;
        if (active == this) {
            active = null;
        }
        opaqueSections = List.of();
        waterSections = List.of();
        // Buffers of resident tiles and their compactions are closed at once rather than retired.
        for (Resident resident : tiles.values()) {
            resident.buffers().forEach(UncheckedAutoCloseable::close);
            if (resident.compacted()[0] != null) {
                resident.compacted()[0].buffers().forEach(UncheckedAutoCloseable::close);
            }
        }
        tiles.clear();
        compactionsWanted.clear();
        if (blockCuller != null) {
            blockCuller.close();
        }
        if (layouts != null) {
            layouts.close();
        }
        // Then every buffer still waiting in the retire queue is closed, whatever its age.
        retired.releaseAll(UncheckedAutoCloseable::close);
        residentBytes = 0;
    }
}
