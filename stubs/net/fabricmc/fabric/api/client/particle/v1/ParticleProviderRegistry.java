// Stand-in for Fabric API, not Fabric itself: particle providers per type, each made on first use
// with the sprites that assets/<ns>/particles/<path>.json lists for the type's registered id.
package net.fabricmc.fabric.api.client.particle.v1;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();
    private final Map<ParticleType<?>, PendingParticleProvider<?>> pending = new ConcurrentHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new ConcurrentHashMap<>();

    private ParticleProviderRegistry() {
    }

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleProvider<T> constructor) {
        pending.put(type, constructor);
    }

    /** Host side: the provider for a type, or null where none is registered. */
    public ParticleProvider<?> provider(ParticleType<?> type) {
        PendingParticleProvider<?> constructor = pending.get(type);
        // Each provider is built on the first call for its type and then cached, with sprites read
        // from the classpath at that moment; the game builds providers when its particle engine
        // loads resources, so here a missing or bad particles file shows up only when the type is
        // first asked for.
        return constructor == null ? null : providers.computeIfAbsent(type, t -> constructor.create(sprites(BuiltInRegistries.PARTICLE_TYPE.getKey(t))));
    }

    private static FabricSpriteSet sprites(Identifier type) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        String file = "assets/" + type.namespace() + "/particles/" + type.path() + ".json";
        try (InputStream in = ParticleProviderRegistry.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement texture : json.getAsJsonArray("textures")) {
                    String[] id = texture.getAsString().split(":", 2);
                    sprites.add(new TextureAtlasSprite(id.length == 2 ? Identifier.fromNamespaceAndPath(id[0], id[1]) : Identifier.fromNamespaceAndPath("minecraft", id[0])));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An empty set fails on first(), as the game's does.
        return () -> sprites.get(0);
    }

    public interface PendingParticleProvider<T extends ParticleOptions> {
        ParticleProvider<T> create(FabricSpriteSet sprites);
    }
}
