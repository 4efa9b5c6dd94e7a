/*
 * Binds the native runtime's mv_* functions and exposes each one as a Java method that turns
 * native failure into an IllegalStateException carrying the text from mv_last_error. The
 * constructor looks up every symbol first and then runs the ABI check, so an instance exists only
 * once all handles are bound and the native side agrees on the shared sizes. Callers create a
 * context and pass it to the mesh, frame, stats and depth calls, then destroy it. A mesh either
 * goes up in one upload call, or is prepared and then registered or discarded; either way it
 * yields an int handle that is later released. Handles and small result structs come back through
 * out slots allocated in a per-call confined arena and are read at fixed offsets.
 */
package dev.quanovan.render.metal;

import dev.quanovan.metal.shared.BundledNativeLibrary;

import java.io.IOException;
import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.file.Path;

/**
 * Panama bindings to the native runtime's {@code mv_*} C ABI.
 * Every entry point reports failures through {@link #lastError()}.
 */
final class MetalNative {

    /**
     * JAVA_INT is a signed 32-bit Java int, so a native unsigned value above 2147483647 reads back
     * here as negative.
     */
    private static final ValueLayout.OfInt U32 = ValueLayout.JAVA_INT;
    private static final ValueLayout.OfFloat F32 = ValueLayout.JAVA_FLOAT;
    /**
     * Used for context pointers, caller buffers and out slots, all passed as MemorySegment.
     */
    private static final AddressLayout PTR = ValueLayout.ADDRESS;

    /**
     * Each handle is bound once in the constructor; invokeExact on it needs argument and cast
     * types that match its FunctionDescriptor exactly.
     */
    private final MethodHandle lastError;
    private final MethodHandle contextCreate;
    private final MethodHandle contextDestroy;
    private final MethodHandle contextWaitIdle;
    private final MethodHandle meshUpload;
    private final MethodHandle meshRelease;
    private final MethodHandle meshPrepare;
    private final MethodHandle meshRegister;
    private final MethodHandle meshDiscard;
    private final MethodHandle frameRender;
    private final MethodHandle stats;
    private final MethodHandle textureDescribe;
    private final MethodHandle depthProbe;
    private final MethodHandle timeDrawables;
    private final MethodHandle takeDrawableTimes;

    /** Texture properties reported by {@code mv_texture_describe}. */
    record TextureInfo(
        int width,
        int height,
        int pixelFormat,
        int usage,
        int storageMode,
        int hazardTracking,
        int textureType,
        int sampleCount
    ) {}

    /** Depth statistics from {@code mv_debug_depth_probe}. */
    record DepthProbe(
        int width,
        int height,
        int skyPixels,
        int geometryPixels,
        float minGeometry,
        float maxGeometry,
        float centerDepth,
        float cornerDepth
    ) {}

    /**
     * Any missing symbol makes bind throw before the ABI check runs, so a partial library never
     * yields an instance.
     */
    private MetalNative(SymbolLookup symbols) {
        Linker linker = Linker.nativeLinker();
        lastError = bind(linker, symbols, "mv_last_error", FunctionDescriptor.of(PTR));
        // Kept local because it is called only once, below.
        MethodHandle abiCheck = bind(
            linker,
            symbols,
            "mv_abi_check",
            FunctionDescriptor.of(U32, U32, U32, U32, U32)
        );
        contextCreate = bind(
            linker,
            symbols,
            "mv_context_create",
            FunctionDescriptor.of(PTR, PTR)
        );
        contextDestroy = bind(linker, symbols, "mv_context_destroy", FunctionDescriptor.ofVoid(PTR));
        contextWaitIdle = bind(linker, symbols, "mv_context_wait_idle", FunctionDescriptor.of(U32, PTR));
        // Arguments are the context, four pointer and count pairs (opaque vertices, opaque
        // indices, water vertices, water indices), then a pointer to the 4-byte handle out slot.
        meshUpload = bind(
            linker,
            symbols,
            "mv_mesh_upload",
            FunctionDescriptor.of(U32, PTR, PTR, U32, PTR, U32, PTR, U32, PTR, U32, PTR)
        );
        meshRelease = bind(linker, symbols, "mv_mesh_release", FunctionDescriptor.of(U32, PTR, U32));
        // Split publish: prepare first, then register.
        meshPrepare = bind(
            linker,
            symbols,
            "mv_mesh_prepare",
            FunctionDescriptor.of(PTR, PTR, PTR, U32, PTR, U32, PTR, U32, PTR, U32)
        );
        // Arguments are the context, the pointer from mv_mesh_prepare and the handle out slot.
        meshRegister = bind(
            linker,
            symbols,
            "mv_mesh_register",
            FunctionDescriptor.of(U32, PTR, PTR, PTR)
        );
        meshDiscard = bind(linker, symbols, "mv_mesh_discard", FunctionDescriptor.ofVoid(PTR));
        // Arguments are the context, the LOD target address, the uniforms block, the draw array
        // and its count.
        frameRender = bind(
            linker,
            symbols,
            "mv_frame_render",
            FunctionDescriptor.of(U32, PTR, PTR, PTR, PTR, U32)
        );
        stats = bind(linker, symbols, "mv_stats", FunctionDescriptor.of(U32, PTR, PTR));
        textureDescribe = bind(
            linker,
            symbols,
            "mv_texture_describe",
            FunctionDescriptor.of(U32, PTR, PTR)
        );
        // The float is the depth value that counts a pixel as sky rather than geometry.
        depthProbe = bind(
            linker,
            symbols,
            "mv_debug_depth_probe",
            FunctionDescriptor.of(U32, PTR, PTR, F32, PTR)
        );
        timeDrawables = bind(
            linker,
            symbols,
            "mv_debug_time_drawables",
            FunctionDescriptor.of(U32)
        );
        takeDrawableTimes = bind(
            linker,
            symbols,
            "mv_debug_take_drawable_times",
            FunctionDescriptor.of(U32, PTR)
        );

        int status;
        try {
            // Values the native side must agree with before any other call.
            status = (int) abiCheck
                .invokeExact(
                    MetalAbi.VERSION,
                    MetalAbi.UNIFORMS_BYTES,
                    MetalAbi.DRAW_BYTES,
                    MetalAbi.STATS_BYTES
                );
        } catch (Throwable error) {
            // Covers any failure of the call itself, such as a type mismatch in invokeExact, as
            // opposed to a nonzero result.
            throw new IllegalStateException("mv_abi_check call failed", error);
        }
        if (status != 0) {
            // A nonzero status means the native side disagrees with at least one of the four
            // values; its own message is used.
            throw new IllegalStateException(lastError());
        }
    }

    /**
     * Same checks as load, but the symbols come from the bundled library for the game directory.
     */
    static MetalNative loadBundled(Path gameDir) throws IOException {
        return new MetalNative(BundledNativeLibrary.symbols(gameDir));
    }

    /** Loads the bindings from the native library at the given path. */
    static MetalNative load(Path library) {
        // The global arena is never closed, so the library stays loaded and every bound handle
        // stays valid for the life of the process.
        return new MetalNative(SymbolLookup.libraryLookup(library, Arena.global()));
    }

    private static MethodHandle bind(
        Linker linker,
        SymbolLookup symbols,
        String name,
        FunctionDescriptor descriptor
    ) {
        MemorySegment symbol = symbols
            .find(name)
            .orElseThrow(() -> new IllegalStateException("Native symbol missing: " + name));
        // For example, U32 returns must be cast to int, as in (int) handle.invokeExact(...).
        return linker.downcallHandle(symbol, descriptor);
    }

    String lastError() {
        try {
            // The returned pointer comes back as a zero-length segment; reinterpret(512) widens it
            // so getString can scan up to 512 bytes for the terminator.
            MemorySegment message = (MemorySegment) lastError.invokeExact();
            String text = message.reinterpret(512).getString(0);
            return text.isEmpty() ? "no native error message" : text;
        } catch (Throwable error) {
            // Any read failure becomes text, so building an error message never throws in turn.
            return "could not read native error: " + error;
        }
    }

    /**
     * Zero is success; any other status throws with the operation name and the native message.
     */
    private void check(int status, String what) {
        if (status != 0) {
            throw new IllegalStateException(what + ": " + lastError());
        }
    }

    // Every downcall wraps Throwable as IllegalStateException, passing
    // through failures that already are one.
    private static IllegalStateException callFailed(String what, Throwable error) {
        // check throws inside the try blocks; returning that exception unchanged keeps its message
        // from being wrapped a second time.
        return error instanceof IllegalStateException state
            ? state
            : new IllegalStateException(what + " call failed", error);
    }

    MemorySegment createContext(long commandQueue) {
        MemorySegment context;
        try {
            // The queue arrives as a raw address and is wrapped as a zero-length segment only to
            // pass it through.
            context = (MemorySegment) contextCreate.invokeExact(MemorySegment.ofAddress(commandQueue));
        } catch (Throwable error) {
            throw callFailed("mv_context_create", error);
        }
        // A NULL context is the failure signal here, as there is no status code.
        if (context.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("mv_context_create: " + lastError());
        }
        return context;
    }

    void destroyContext(MemorySegment context) {
        try {
            contextDestroy.invokeExact(context);
        } catch (Throwable error) {
            throw callFailed("mv_context_destroy", error);
        }
    }

    void waitIdle(MemorySegment context) {
        try {
            // A failing check throws inside the try and passes through callFailed unchanged.
            check((int) contextWaitIdle.invokeExact(context), "mv_context_wait_idle");
        } catch (Throwable error) {
            throw callFailed("mv_context_wait_idle", error);
        }
    }

    int uploadMesh(
        MemorySegment context,
        MemorySegment opaqueVertices,
        int opaqueVertexCount,
        MemorySegment opaqueIndices,
        int opaqueIndexCount,
        MemorySegment waterVertices,
        int waterVertexCount,
        MemorySegment waterIndices,
        int waterIndexCount
    ) {
        // The arena frees the handle slot when the block exits, so the value is read before
        // returning.
        try (Arena call = Arena.ofConfined()) {
            MemorySegment handle = call.allocate(U32);
            int status = (int) meshUpload
                .invokeExact(
                    context,
                    opaqueVertices,
                    opaqueVertexCount,
                    opaqueIndices,
                    opaqueIndexCount,
                    waterVertices,
                    waterVertexCount,
                    waterIndices,
                    waterIndexCount,
                    handle
                );
            check(status, "mv_mesh_upload");
            // Read only after check passes; on failure the slot's contents are never used.
            return handle.get(U32, 0);
        } catch (Throwable error) {
            throw callFailed("mv_mesh_upload", error);
        }
    }

    // === Split publish ======================================================
    // prepare = build a mesh without a handle; register = publish it and
    // return its handle; discard = drop a prepared mesh that was never
    // registered. The one-shot upload does both steps in one call.

    MemorySegment prepareMesh(
        MemorySegment context,
        MemorySegment opaqueVertices,
        int opaqueVertexCount,
        MemorySegment opaqueIndices,
        int opaqueIndexCount,
        MemorySegment waterVertices,
        int waterVertexCount,
        MemorySegment waterIndices,
        int waterIndexCount
    ) {
        MemorySegment prepared;
        try {
            prepared = (MemorySegment) meshPrepare.invokeExact(
                context,
                opaqueVertices,
                opaqueVertexCount,
                opaqueIndices,
                opaqueIndexCount,
                waterVertices,
                waterVertexCount,
                waterIndices,
                waterIndexCount
            );
        } catch (Throwable error) {
            throw callFailed("mv_mesh_prepare", error);
        }
        // NULL is the failure signal; unlike the other calls, the message has no operation prefix.
        if (prepared.equals(MemorySegment.NULL)) {
            throw new IllegalStateException(lastError());
        }
        return prepared;
    }

    int registerMesh(MemorySegment context, MemorySegment prepared) {
        try (Arena call = Arena.ofConfined()) {
            MemorySegment handle = call.allocate(U32);
            // On success the native side writes the new handle into the slot, which is read after
            // check passes.
            check((int) meshRegister.invokeExact(context, prepared, handle), "mv_mesh_register");
            return handle.get(U32, 0);
        } catch (Throwable error) {
            throw callFailed("mv_mesh_register", error);
        }
    }

    void discardMesh(MemorySegment prepared) {
        try {
            meshDiscard.invokeExact(prepared);
        } catch (Throwable error) {
            throw callFailed("mv_mesh_discard", error);
        }
    }

    /**
     * mesh is a handle returned by uploadMesh or registerMesh; a nonzero status throws.
     */
    void releaseMesh(MemorySegment context, int mesh) {
        try {
            check((int) meshRelease.invokeExact(context, mesh), "mv_mesh_release");
        } catch (Throwable error) {
            throw callFailed("mv_mesh_release", error);
        }
    }

    void renderFrame(
        MemorySegment context,
        long lodTarget,
        MemorySegment uniforms,
        MemorySegment draws,
        int drawCount
    ) {
        try {
            // lodTarget is a raw address, wrapped like the command queue in createContext.
            int status = (int) frameRender.invokeExact(
                context,
                MemorySegment.ofAddress(lodTarget),
                uniforms,
                draws,
                drawCount
            );
            check(status, "mv_frame_render");
        } catch (Throwable error) {
            throw callFailed("mv_frame_render", error);
        }
    }

    /**
     * out is caller-owned; the stats struct size checked at load is MetalAbi.STATS_BYTES.
     */
    void stats(MemorySegment context, MemorySegment out) {
        try {
            check((int) stats.invokeExact(context, out), "mv_stats");
        } catch (Throwable error) {
            throw callFailed("mv_stats", error);
        }
    }

    TextureInfo describe(long texture) {
        try (Arena call = Arena.ofConfined()) {
            // Eight-byte aligned. Eight 4-byte ints are read back at offsets 0 through 28, so 32
            // bytes are used.
            MemorySegment out = call.allocate(MetalAbi.TEXTURE_INFO_BYTES, 8);
            check(
                (int) textureDescribe.invokeExact(MemorySegment.ofAddress(texture), out),
                "mv_texture_describe"
            );
            // Field order follows the offsets: width at 0, height at 4, and so on up to
            // sampleCount at 28.
            return new TextureInfo(
                out.get(U32, 0), out.get(U32, 4), out.get(U32, 8), out.get(U32, 12),
                out.get(U32, 16), out.get(U32, 20), out.get(U32, 24), out.get(U32, 28)
            );
        } catch (Throwable error) {
            throw callFailed("mv_texture_describe", error);
        }
    }

    DepthProbe probeDepth(MemorySegment context, long depthTexture, float skyDepth) {
        try (Arena call = Arena.ofConfined()) {
            // Same layout pattern as describe, but the last four slots hold floats.
            MemorySegment out = call.allocate(MetalAbi.DEPTH_PROBE_BYTES, 8);
            int status = (int) depthProbe.invokeExact(
                context,
                MemorySegment.ofAddress(depthTexture),
                skyDepth,
                out
            );
            check(status, "mv_debug_depth_probe");
            // Offsets 0 to 12 are ints (size and pixel counts) and offsets 16 to 28 are floats
            // (depth values).
            return new DepthProbe(
                out.get(U32, 0), out.get(U32, 4), out.get(U32, 8), out.get(U32, 12),
                out.get(F32, 16), out.get(F32, 20), out.get(F32, 24), out.get(F32, 28)
            );
        } catch (Throwable error) {
            throw callFailed("mv_debug_depth_probe", error);
        }
    }

    // === Diagnostics-only ===================================================

    void timeDrawables() {
        try {
            // The separate IllegalStateException catch gives the same pass-through as callFailed,
            // so the native message is not wrapped.
            if ((int) timeDrawables.invokeExact() != 0) {
                throw new IllegalStateException(lastError());
            }
        } catch (IllegalStateException error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("mv_debug_time_drawables call failed", error);
        }
    }

    void takeDrawableTimes(MemorySegment out) {
        try {
            // out is caller-owned and written by the native side; a nonzero status throws with the
            // native message.
            if ((int) takeDrawableTimes.invokeExact(out) != 0) {
                throw new IllegalStateException(lastError());
            }
        } catch (IllegalStateException error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("mv_debug_take_drawable_times call failed", error);
        }
    }
}
