// Part of the Fabric-loader stand-in: the Java agent that boots sponge-mixin and MixinExtras and applies the mods' mixins as classes load.
package net.fabricmc.loader.impl.launch;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final Logger LOGGER = LoggerFactory.getLogger("MixinAgent");

    /** Classes never handed to mixin: the JDK, the libraries mixin itself runs on, and this agent. */
    private static final List<String> SKIPPED = List.of("java/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "com/llamalad7/",
            "com/google/", "org/slf4j/", "org/objectweb/", "net/fabricmc/loader/impl/launch/");

    /** Whether premain ran, so the host can warn when it was started without the agent. */
    static volatile boolean started;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        // The transformer must exist before MixinExtras starts: it registers its extensions with it.
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        for (ModMetadata mod : ModMetadata.all()) {
            for (String config : mod.mixinConfigs()) {
                Mixins.addConfiguration(config);
                LOGGER.info("Applying mixin config {} of mod {}", config, mod.id());
            }
        }
        // Mixin's phases are normally advanced by the platform's launcher; here the agent does it.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != ClassLoader.getSystemClassLoader() || name == null || redefined != null) return null;
                for (String prefix : SKIPPED) {
                    if (name.startsWith(prefix)) return null;
                }
                String className = name.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(className, className, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM would drop this silently and load the class without its mixins.
                    LOGGER.error("Mixins could not be applied to {}", className, t);
                    return null;
                }
            }
        });
        started = true;
    }
}
