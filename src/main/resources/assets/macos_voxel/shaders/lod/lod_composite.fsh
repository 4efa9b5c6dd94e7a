#version 330

// The LOD colour the Metal side rendered this frame, already premultiplied by its alpha. The
// pipeline blends it over the main target with premultiplied alpha and writes no depth.
uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(InSampler, texCoord);
}
