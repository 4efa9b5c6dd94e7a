// Stand-in for the render library's shader stages, with the file extension of each.
package com.mojang.renderpearl.api.pipeline;

public enum ShaderType {
    VERTEX("vsh"),
    FRAGMENT("fsh");

    private final String extension;

    ShaderType(String extension) {
        this.extension = extension;
    }

    public String extension() {
        return extension;
    }
}
