package dev.quanovan.mixin;

import dev.quanovan.config.LodDebugEntry;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After vanilla rebuilds the enabled debug entries, appends the {@code lod} entry when the
 * overlay is visible, the id is absent and {@link LodDebugEntry#shown()} allows it, keeping the
 * list sorted.
 */
@Mixin(DebugScreenEntryList.class)
public abstract class DebugScreenEntryListMixin {
    @Shadow
    @Final
    private List<Identifier> currentlyEnabled;

    @Shadow
    private boolean isOverlayVisible;

    /**
     * Runs at TAIL, so the entry is added only after vanilla has rebuilt the list.
     */
    @Inject(method = "rebuildCurrentList", at = @At("TAIL"))
    private void quanoVan$addLodLines(final CallbackInfo callback) {
        // The contains check keeps repeated rebuilds from adding the id twice.
        if (this.isOverlayVisible
            && !this.currentlyEnabled.contains(LodDebugEntry.ID)
            && LodDebugEntry.shown()) {
            this.currentlyEnabled.add(LodDebugEntry.ID);
            // The id is appended at the end, so the list is sorted again to keep Identifier
            // natural order.
            this.currentlyEnabled.sort(Comparator.naturalOrder());
        }
    }
}
