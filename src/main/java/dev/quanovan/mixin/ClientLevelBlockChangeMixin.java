/*
 * Hooks the client level's block-update notification and reports the horizontal column of each
 * actual state change to BlockChangeTracker, keyed by the level it happened in.
 */
package dev.quanovan.mixin;

import dev.quanovan.world.BlockChangeTracker;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Feeds the shared "did the LOD world change under me?" tracker on every client-side block state change. */
@Mixin(ClientLevel.class)
public abstract class ClientLevelBlockChangeMixin {
    /**
     * Runs at RETURN, so the tracker is told only after vanilla has finished handling the update.
     */
    @Inject(method = "sendBlockUpdated", at = @At("RETURN"))
    private void quanoVan$trackBlockChange(
        final BlockPos pos, final BlockState oldState, final BlockState newState,
        final int flags, final CallbackInfo callback) {
        // Reference comparison: an update that keeps the same state object is not reported.
        if (oldState != newState) {
            // Only X and Z are passed; the block's height is dropped.
            BlockChangeTracker.blockChanged((ClientLevel) (Object) this, pos.getX(), pos.getZ());
        }
    }
}
