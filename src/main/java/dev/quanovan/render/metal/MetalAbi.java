package dev.quanovan.render.metal;

/**
 * Offsets mirrored from the Metal shader structs.
 */
final class MetalAbi {

    // ---- version ----
    static final int VERSION = 2;

    // ---- uniform block ----
    static final int UNIFORMS_BYTES = 128;
    /**
     * Offsets must match the shader struct byte for byte. The float3 at 80 is padded to 16 bytes,
     * so the next field starts at 96.
     */
    static final int U_VIEW_PROJECTION = 0; // mat4
    static final int U_FOG_COLOR = 64;      // float4
    static final int U_SUN_DIRECTION = 80;  // float3
    static final int U_FOG_START = 96;      // world blocks
    static final int U_FOG_END = 100;       // world blocks
    static final int U_SKY_BRIGHTNESS = 104; // 0 night .. 1 noon
    static final int U_AMBIENT = 108;
    static final int U_FOCAL_PIXELS = 112;
    static final int U_FLIP_Y = 116;
    static final int U_SAMPLE_COUNT = 120;
    static final int U_SHADING_FLAGS = 124;
    /**
     * Bit within the word at U_SHADING_FLAGS.
     */
    static final int SHADING_SLOPE_PREFILTER = 1 << 0;

    // ---- per-draw record ----
    static final int DRAW_BYTES = 16;
    /**
     * The float3 origin fills bytes 0 to 11, so the mesh id fits at 12 and a record stays 16
     * bytes.
     */
    static final int D_ORIGIN = 0; // float3
    static final int D_MESH = 12;  // uint

    // ---- stats block ----
    static final int STATS_BYTES = 88;
    /**
     * ulong and double fields sit on 8-byte offsets. The uints fill 32 to 47, and the last double
     * ends at 88, which is STATS_BYTES.
     */
    static final int S_FRAMES_SUBMITTED = 0;   // ulong
    static final int S_FRAMES_COMPLETED = 8;   // ulong
    static final int S_RESIDENT_BYTES = 16;    // ulong
    static final int S_LAST_TRIANGLES = 24;    // uint
    static final int S_LIVE_MESHES = 32;       // uint
    static final int S_PENDING_RELEASES = 36;  // uint
    static final int S_LAST_DRAWS = 40;        // uint
    static final int S_WINDOW_FRAMES = 44;     // uint
    static final int S_GPU_ERRORS = 48;        // ulong
    static final int S_LAST_GPU_MS = 56;       // double
    static final int S_WINDOW_AVG_GPU_MS = 64; // double
    static final int S_WINDOW_MAX_GPU_MS = 72; // double
    static final int S_WINDOW_MIN_GPU_MS = 80; // double

    // ---- texture info, depth probe and MTLTextureDescriptor values ----
    static final int TEXTURE_INFO_BYTES = 32;
    static final int DEPTH_PROBE_BYTES = 32;
    /**
     * These must equal the Metal enum values of the same name.
     */
    static final int MTL_PIXEL_FORMAT_RGBA8_UNORM = 70;
    static final int MTL_PIXEL_FORMAT_DEPTH32_FLOAT = 252;
    static final int MTL_TEXTURE_USAGE_SHADER_READ = 1;
    static final int MTL_TEXTURE_USAGE_RENDER_TARGET = 4;

    private MetalAbi() {
    }
}
