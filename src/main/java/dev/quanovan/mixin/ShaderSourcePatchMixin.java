package dev.quanovan.mixin;

import com.google.common.collect.ImmutableMap;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import dev.quanovan.VoxelClient;
import dev.quanovan.config.ConfigStore;

import java.util.Map;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Patches the Sodium and vanilla terrain fragment shaders so that chunks beyond the LOD near
 * plane show at full colour instead of fading in from the fog colour, optionally dissolving in
 * with screen-space noise.
 *
 * <p>A shader whose source no longer contains the expected line is left untouched and logged.
 */
@Mixin(ShaderManager.class)
public abstract class ShaderSourcePatchMixin {
    /**
     * Gives a per-pixel value in [0, 1) from the fragment's screen position. A pixel is discarded
     * while this value is at least the fade factor, so fewer pixels are dropped as the factor
     * rises towards 1.
     */
    @Unique
    private static final String NOISE =
        "fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))))";

    /** Distance beyond which the patched shaders skip the fog-colour fade. */
    @Unique
    private static final String DISSOLVE_FROM = "40.0";

    /**
     * Built on each call, so the dissolve setting at the moment a shader loads decides the text.
     * The find strings include the leading spaces and the newline, so any whitespace change in a
     * shader stops the match. Beyond the distance, the vanilla patch skips the fog mix entirely,
     * and the Sodium patch forces the factor to 1.0. With dissolve on and a fade factor of 0.25,
     * only pixels whose noise is below 0.25 are drawn.
     */
    @Unique
    private static Map<String, String[]> quanoVan$patches(final boolean dissolve) {
        // Each entry maps a shader id to the line to find and the text that replaces it.
        return Map.of(
            "sodium:shaders/blocks/block_layer_opaque.fsh", new String[] {
                "    float factor = fadeFactor;\n",
                "    // macos_voxel: beyond the LOD near plane, show new chunks at full colour instead of fading from fog colour.\n"
                    + "    float factor = fadeFactor;\n"
                    + "    if (v_FragDistance.x > " + DISSOLVE_FROM + ") {\n"
                    + (dissolve
                        ? "        if (fadeFactor < 1.0 && " + NOISE + " >= fadeFactor) discard;\n"
                        : "")
                    + "        factor = 1.0;\n"
                    + "    }\n"
            },
            "minecraft:shaders/core/terrain.fsh", new String[] {
                "    color = mix(FogColor * vec4(1, 1, 1, color.a), color, chunkVisibility);\n",
                "    // macos_voxel: beyond the LOD near plane, show new chunks at full colour instead of fading from fog colour.\n"
                    + "    if (cylindricalVertexDistance > " + DISSOLVE_FROM + ") {\n"
                    + (dissolve
                        ? "        if (chunkVisibility < 1.0 && " + NOISE + " >= chunkVisibility) discard;\n"
                        : "")
                    + "    } else {\n"
                    + "        color = mix(FogColor * vec4(1, 1, 1, color.a), color, chunkVisibility);\n"
                    + "    }\n"
            }
        );
    }

    /**
     * Set at loadShader's HEAD and read by the argument hook during the same call on the same
     * thread, because that hook receives only the source.
     */
    @Unique
    private static final ThreadLocal<Identifier> MACOS_VOXEL$LOADING = new ThreadLocal<>();

    @Inject(method = "loadShader", at = @At("HEAD"))
    private static void quanoVan$rememberShader(
        final Identifier id,
        final Resource resource,
        final ShaderType type,
        final ImmutableMap.Builder<?, String> shaders,
        final CallbackInfo callback
    ) {
        MACOS_VOXEL$LOADING.set(id);
    }

    /** Second argument of loadShader()'s {@code shaders.put(...)}: the shader source. */
    @ModifyArg(
        method = "loadShader",
        index = 1,
        at = @At(
            value = "INVOKE",
            target = "Lcom/google/common/collect/ImmutableMap$Builder;"
                + "put(Ljava/lang/Object;Ljava/lang/Object;)"
                + "Lcom/google/common/collect/ImmutableMap$Builder;"
        )
    )
    private static Object quanoVan$patchSource(final Object source) {
        final Identifier id = MACOS_VOXEL$LOADING.get();
        // Cleared at once, so a put() that follows no HEAD hook sees null and leaves the source
        // alone.
        MACOS_VOXEL$LOADING.remove();
        final ConfigStore lod = ConfigStore.get();
        // The source is returned unchanged when there is no id, LOD is disabled, the
        // quanoVan.noDissolve system property is "true" (any case), or the value is not a
        // String.
        if (id == null || !lod.current().enabled()
            || Boolean.getBoolean("quanoVan.noDissolve")
            || !(source instanceof String glsl)) {
            return source;
        }
        final String[] patch = quanoVan$patches(lod.current().chunkDissolve()).get(id.toString());
        // Shaders without an entry pass through without any log line.
        if (patch == null) {
            return source;
        } else if (!glsl.contains(patch[0])) {
            VoxelClient.LOGGER.warn(
                "Chunk dissolve not applied: {} changed shape; new chunks will fade from fog", id);
            return source;
        } else {
            VoxelClient.LOGGER.info("Chunk dissolve applied to {}", id);
            // replace() rewrites every occurrence of the line, not only the first.
            return glsl.replace(patch[0], patch[1]);
        }
    }
}
