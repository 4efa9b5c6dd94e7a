// Stand-in for the Fabric loader's mixin launch: a Java agent that applies every mod's mixins as classes load.
package net.fabricmc.loader.impl.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import net.fabricmc.loader.impl.ModFile;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.util.Constants;

/**
 * Started with {@code -javaagent:<stubs jar>[=client|server]} (client when left out): boots
 * sponge-mixin and MixinExtras with the mixin configs of every fabric.mod.json on the class path,
 * then hands each class that loads to the mixin transformer.
 */
public final class MixinAgent implements ClassFileTransformer {

    /** The JDK, the mixin machinery and the libraries it runs on: never mixin targets. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "com/llamalad7/mixinextras/",
        "org/objectweb/asm/", "com/google/", "net/fabricmc/loader/"
    };

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        String side = "server".equalsIgnoreCase(args) ? "server" : "client";
        MixinServiceStandIn.side = side.equals("server") ? Constants.SIDE_SERVER : Constants.SIDE_CLIENT;
        MixinBootstrap.init();
        // MixinExtras registers its extensions with the transformer, so that comes first.
        IMixinTransformer transformer = MixinServiceStandIn.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        for (ModFile mod : ModFile.onClassPath()) {
            for (String config : mod.mixinConfigs(side)) {
                Mixins.addConfiguration(config);
            }
        }
        // The game is about to start: mixins apply from the default phase on.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
            byte[] bytes) {
        if (loader == null || className == null || redefined != null) {
            return null;
        }
        for (String prefix : SKIPPED) {
            if (className.startsWith(prefix)) {
                return null;
            }
        }
        String name = className.replace('/', '.');
        MixinServiceStandIn.loaded.add(name);
        try {
            byte[] transformed = transformer.transformClassBytes(name, name, bytes);
            return transformed == bytes ? null : transformed;
        } catch (Throwable error) {
            // The JVM would drop this silently and load the class as it is; a broken mixin must show.
            System.err.println("Mixin transformation of " + name + " failed");
            error.printStackTrace();
            return null;
        }
    }
}
