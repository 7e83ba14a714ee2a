// Stand-in for Minecraft, not the game: a growing byte buffer, written and read in order.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writer;
    private int reader;

    /** Keeps the low eight bits. */
    public RegistryFriendlyByteBuf writeByte(int value) {
        if (writer == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writer++] = (byte) value;
        return this;
    }

    public short readUnsignedByte() {
        if (reader >= writer) {
            throw new IndexOutOfBoundsException("Read past the end of the buffer");
        }
        return (short) (bytes[reader++] & 0xff);
    }

    public RegistryFriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readUnsignedByte() != 0;
    }

    public RegistryFriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte(value >>> shift);
        }
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | readUnsignedByte();
        }
        return value;
    }

    /** A length, then the UTF-8 bytes; a string longer than maxLength fails. */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        byte[] utf = value.getBytes(StandardCharsets.UTF_8);
        if (value.length() > maxLength || utf.length > maxLength * 3) {
            // Minecraft throws Netty's EncoderException here instead.
            throw new IllegalArgumentException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        // The length goes as a fixed four-byte int, where Minecraft writes a VarInt.
        writeInt(utf.length);
        for (byte b : utf) {
            writeByte(b);
        }
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readInt();
        if (length < 0 || length > maxLength * 3 || length > readableBytes()) {
            // Minecraft throws Netty's DecoderException here instead.
            throw new IllegalArgumentException("Invalid string length " + length);
        }
        String value = new String(bytes, reader, length, StandardCharsets.UTF_8);
        reader += length;
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too long (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public int readableBytes() {
        return writer - reader;
    }
}
