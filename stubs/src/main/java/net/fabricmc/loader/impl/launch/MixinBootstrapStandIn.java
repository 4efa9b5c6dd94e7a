// Stand-in for the Fabric loader's mixin bootstrap service: names the service sponge-mixin should use.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Nothing to prepare: the agent has set the service up before sponge-mixin asks. */
public final class MixinBootstrapStandIn implements IMixinServiceBootstrap {

    @Override
    public String getName() {
        return "Loader stand-in";
    }

    @Override
    public String getServiceClassName() {
        return MixinServiceStandIn.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
