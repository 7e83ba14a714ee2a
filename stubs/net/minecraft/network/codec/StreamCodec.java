// Stand-in for Minecraft, not the game: writes a value into a buffer and reads it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V> {
    void encode(B buf, V value);

    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(value, buf);
            }
        };
    }
}
