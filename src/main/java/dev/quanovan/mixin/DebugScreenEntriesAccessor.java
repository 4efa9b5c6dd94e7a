/*
 * Makes DebugScreenEntries' register method callable from outside as a static method, so new
 * debug-screen entries can be added under their own ids.
 */
package dev.quanovan.mixin;

import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DebugScreenEntries.class)
public interface DebugScreenEntriesAccessor {
    @Invoker("register")
    static Identifier quanoVan$register(final Identifier id, final DebugScreenEntry entry) {
        // Only reached if the mixin was not applied; otherwise the invoker forwards straight to
        // register.
        throw new AssertionError("mixin not applied");
    }
}
