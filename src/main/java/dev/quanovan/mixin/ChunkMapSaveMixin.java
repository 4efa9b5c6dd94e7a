package dev.quanovan.mixin;

import dev.quanovan.server.ChunkSaves;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells {@link ChunkSaves} about every chunk the server saves, so the LOD tiles over it are rebuilt. */
@Mixin(ChunkMap.class)
public abstract class ChunkMapSaveMixin {
    @Shadow
    @Final
    private ServerLevel level;

    /**
     * At return the write is already queued on the storage thread, so a rebuild that reads the chunk
     * back is queued behind it and sees the saved data.
     */
    @Inject(method = "save", at = @At("RETURN"))
    private void quanoVan$saved(ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        ChunkSaves.saved(this.level, chunk.getPos().x(), chunk.getPos().z());
    }
}
