// Stand-in for Minecraft, not the game: a value that writes itself into a buffer.
package net.minecraft.network.codec;

public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
