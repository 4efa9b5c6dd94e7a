package dev.quanovan.render.vitrail;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

/**
 * Reflective binding to Vitrail's public LOD draw API.
 *
 * <p>Vitrail is optional, so its classes are never named in {@code import}s:
 * every crossing happens through handles resolved with {@link Class#forName}
 * at {@link #resolve} time.
 *
 * <p>Vitrail's section and piece records are built through {@link #section}
 * and {@link #piece} rather than by any constructor the caller can see.
 */
final class VitrailApi {
    private static final String DISTANT_DRAW = "dev.vitrail.render.DistantDraw";
    private static final String SECTION = "dev.vitrail.dh.DhLods$Section";
    private static final String PIECE = "dev.vitrail.dh.DhLods$Piece";
    private static final String PACK_CHAIN = "dev.vitrail.render.PackChain";

    /** {@code boolean draw(boolean opaque, List sections)} */
    private final MethodHandle draw;
    /** {@code Object section(int x, int y, int z, List pieces)} */
    private final MethodHandle section;
    /** {@code Object piece(GpuBuffer vertices, GpuBuffer indices, int indexCount)} */
    private final MethodHandle piece;

    private VitrailApi(MethodHandle draw, MethodHandle section, MethodHandle piece) {
        this.draw = draw;
        this.section = section;
        this.piece = piece;
    }

    /**
     * Resolve the three entry points.
     *
     * @throws ReflectiveOperationException if any is missing.
     */
    static VitrailApi resolve() throws ReflectiveOperationException {
        ClassLoader loader = VitrailApi.class.getClassLoader();
        // publicLookup reaches only public members. Loading with initialize false means resolving
        // runs none of Vitrail's static initializers.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Class<?> distantDraw = Class.forName(DISTANT_DRAW, false, loader);
        Class<?> sectionType = Class.forName(SECTION, false, loader);
        Class<?> pieceType = Class.forName(PIECE, false, loader);
        MethodHandle draw = lookup.findStatic(distantDraw, "draw",
            MethodType.methodType(boolean.class, boolean.class, List.class));
        MethodHandle section = lookup.findConstructor(sectionType,
                MethodType.methodType(void.class, int.class, int.class, int.class, List.class))
            .asType(MethodType.methodType(Object.class, int.class, int.class, int.class, List.class));
        MethodHandle piece = lookup.findConstructor(pieceType,
                MethodType.methodType(void.class, GpuBuffer.class, GpuBuffer.class, int.class))
            .asType(MethodType.methodType(Object.class, GpuBuffer.class, GpuBuffer.class, int.class));
        return new VitrailApi(draw, section, piece);
    }

    /**
     * The static {@code PackChain.drawingPack()} query, resolved separately from {@link #resolve}.
     */
    static MethodHandle drawingPack() throws ReflectiveOperationException {
        // This is resolved apart from resolve, so a missing PackChain does not make the three draw
        // entry points fail.
        Class<?> chain = Class.forName(PACK_CHAIN, false, VitrailApi.class.getClassLoader());
        return MethodHandles.publicLookup().findStatic(chain, "drawingPack",
            MethodType.methodType(boolean.class));
    }

    /**
     * Any exception thrown by Vitrail's method reaches the caller unwrapped.
     */
    boolean draw(boolean opaque, List<?> sections) throws Throwable {
        // invokeExact needs the call-site type to match the handle exactly. Without the (boolean)
        // cast, the call would be typed as returning Object and throw WrongMethodTypeException.
        return (boolean) draw.invokeExact(opaque, (List) sections);
    }

    /** A {@code dev.vitrail.dh.DhLods.Section} at the given origin holding {@code pieces}. */
    Object section(int x, int y, int z, List<?> pieces) throws Throwable {
        return (Object) section.invokeExact(x, y, z, (List) pieces);
    }

    Object piece(GpuBuffer vertices, GpuBuffer indices, int indexCount) throws Throwable {
        return (Object) piece.invokeExact(vertices, indices, indexCount);
    }
}
