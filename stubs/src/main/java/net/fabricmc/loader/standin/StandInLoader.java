// Stand-in for Fabric Loader's launch: a Java agent that registers each mod's mixin configs with the real
// Mixin library, runs every class that loads through Mixin's transformer, and calls the mods' client entrypoints.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class StandInLoader {
    private static final String[] UNTRANSFORMED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/", "org/objectweb/asm/",
            "com/google/", "net/fabricmc/loader/standin/"
    };

    private StandInLoader() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        List<JsonObject> mods = readModFiles();
        for (JsonObject mod : mods) {
            if (mod.has("mixins")) {
                // Each mixins entry is read as a plain string; Fabric Loader also accepts an
                // object entry naming a config and an environment, which getAsString would reject
                // here.
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        StandInMixinService service = (StandInMixinService) MixinService.getService();
        service.enterPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = service.createTransformer();
        instrumentation.addTransformer(new MixinClassFileTransformer(transformer));

        // Only client entrypoints run; Fabric Loader also runs the main entrypoints, which this
        // loader skips entirely.
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                Class<?> type = Class.forName(entrypoint.getAsString(), true, ClassLoader.getSystemClassLoader());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    private static List<JsonObject> readModFiles() throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        Enumeration<URL> files = ClassLoader.getSystemResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    private static final class MixinClassFileTransformer implements ClassFileTransformer {
        private final IMixinTransformer transformer;

        MixinClassFileTransformer(IMixinTransformer transformer) {
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                                ProtectionDomain domain, byte[] bytes) {
            if (internalName == null || redefined != null || loader == null) {
                return null;
            }
            for (String prefix : UNTRANSFORMED) {
                if (internalName.startsWith(prefix)) {
                    return null;
                }
            }
            String name = internalName.replace('/', '.');
            try {
                return transformer.transformClassBytes(name, name, bytes);
            } catch (Throwable failure) {
                // The JVM would load the class untransformed; a mixin that can't apply stops the game instead.
                failure.printStackTrace();
                Runtime.getRuntime().halt(1);
                return null;
            }
        }
    }
}
