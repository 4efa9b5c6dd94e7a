package dev.quanovan.agent.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** MixinExtras' injector through the loader's agent. */
@Pseudo
@Mixin(targets = "dev.quanovan.agent.AgentTarget")
abstract class AgentTargetMixin {
    @ModifyReturnValue(method = "name", at = @At("RETURN"))
    private String mixed(String name) {
        return name + "+mixin";
    }
}
