// Stand-in for Minecraft, not the game: a piece of text: literal, or a translation key with arguments.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    MutableComponent copy();

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args.clone(), null);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(null, new Object[0], text);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
