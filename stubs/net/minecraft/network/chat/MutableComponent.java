// Stand-in for Minecraft, not the game: a component with appended siblings. A key resolves from assets/<mod id>/lang/en_us.json of
// the mods on the classpath; a missing key shows as itself, and text whose arguments don't fit
// shows raw.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.Mods;

public final class MutableComponent implements Component {
    private static Map<String, String> language;
    private final String key;
    private final Object[] args;
    private final String literal;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String key, Object[] args, String literal) {
        this.key = key;
        this.args = args;
        this.literal = literal;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(key, args, literal);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(key == null ? literal : translate());
        for (Component sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    private String translate() {
        // Patterns go through String.format, so specifiers beyond %s and %n$s work here, unlike
        // Minecraft, whose translation formatter accepts only those and %%.
        String pattern = language().getOrDefault(key, key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(pattern, shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /**
     * Built once on first use from en_us files only and never reloaded, unlike Minecraft, which
     * reloads with resource packs and the chosen language.
     */
    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> entries = new HashMap<>();
            for (var mod : Mods.all()) {
                String file = "assets/" + mod.get("id").getAsString() + "/lang/en_us.json";
                try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream(file)) {
                    if (in != null) {
                        for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                            entries.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            language = entries;
        }
        return language;
    }
}
