// Stand-in for Fabric API's level render context: the renderer and the level state of the frame.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public record LevelTerrainRenderContext(GameRenderer gameRenderer, LevelRenderState levelState) {
}
