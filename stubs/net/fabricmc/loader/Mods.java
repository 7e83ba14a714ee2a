// Stand-in for Fabric Loader, not Fabric itself: finds the mods' fabric.mod.json files on the
// classpath and runs their entrypoints once, every "main" one, then every "client" one.
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

public final class Mods {
    private static List<JsonObject> mods;
    private static boolean started;

    private Mods() {
    }

    /** The fabric.mod.json of every mod on the classpath. */
    public static synchronized List<JsonObject> all() {
        if (mods == null) {
            List<JsonObject> found = new ArrayList<>();
            try {
                for (URL url : Collections.list(Mods.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        found.add(JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            mods = List.copyOf(found);
        }
        return mods;
    }

    /** Runs the entrypoints as the loader does at game start; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (String name : entrypoints("main")) {
            ((ModInitializer) create(name)).onInitialize();
        }
        for (String name : entrypoints("client")) {
            ((ClientModInitializer) create(name)).onInitializeClient();
        }
    }

    private static List<String> entrypoints(String kind) {
        List<String> names = new ArrayList<>();
        for (JsonObject mod : all()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(kind)) {
                for (JsonElement entry : entrypoints.getAsJsonArray(kind)) {
                    // Only an object entry's value is read, and it is loaded as a plain class
                    // name; the real loader also honours an entry's adapter and values written as
                    // Class::member, on which create here fails.
                    names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                }
            }
        }
        return names;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start entrypoint " + className, e);
        }
    }
}
