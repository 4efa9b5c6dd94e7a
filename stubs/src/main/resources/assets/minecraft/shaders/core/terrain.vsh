#version 330
// Stand-in for the game's terrain vertex shader: the chunk vertex in camera space, with the
// horizontal distance and visibility the fragment shader fades with.

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 ChunkOffset;
uniform float ChunkVisibility;

in vec3 Position;
in vec4 Color;

out float cylindricalVertexDistance;
out float chunkVisibility;
out vec4 vertexColor;

void main() {
    vec3 pos = Position + ChunkOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(pos, 1.0);
    cylindricalVertexDistance = max(length(pos.xz), abs(pos.y));
    chunkVisibility = ChunkVisibility;
    vertexColor = Color;
}
