#version 330
// Stand-in for the game's terrain fragment shader: the chunk's colour, faded from the fog colour
// while the chunk becomes visible.

uniform vec4 FogColor;

in float cylindricalVertexDistance;
in float chunkVisibility;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = vertexColor;
    color = mix(FogColor * vec4(1, 1, 1, color.a), color, chunkVisibility);
    fragColor = color;
}
