/*
 * Round-trips the designer's Action and State payloads through their stream codecs, checking that
 * each decodes equal to what was written and leaves no byte unread, and that an int field sent as
 * one byte keeps only its low eight bits.
 */
package jp.evlatec.designer.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jp.evlatec.designer.network.EvlatecPackets.Action;
import jp.evlatec.designer.network.EvlatecPackets.State;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class PacketsTest {
    static <T> T cross(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, value);
        T back = codec.decode(buf);
        // A leftover byte means encode wrote more than decode read, so the two would drift apart
        // on the wire.
        assertEquals(0, buf.readableBytes());
        return back;
    }

    @Test
    void actionAndStateCrossTheirCodecsWithAndWithoutPoints() {
        Action action = new Action(3, 1, 2, 40);
        assertEquals(action, cross(Action.CODEC, action));
        for (State state : new State[] {
            new State(0, 1, 70, false, 0, 0, 0, false, 0, 0, 0, "minecraft:overworld", false, false, true, ""),
            new State(1, 2, 35, true, -5, -60, 30_000_000, false, 0, 0, 0, "minecraft:the_nether", true, true, false, "status.placing"),
            new State(0, 0, 100, true, 1, 2, 3, true, -4, 319, -6, "minecraft:overworld", true, false, false, "status.undoing")}) {
            assertEquals(state, cross(State.CODEC, state));
        }
    }

    @Test
    void aByteFieldPast255ArrivesAsItsLowEightBits() {
        // 300 is 0x12C, so its low byte is 0x2C = 44; -1 keeps 0xFF = 255, 256 gives 0 and 257
        // gives 1.
        assertEquals(new Action(44, 255, 0, 1), cross(Action.CODEC, new Action(300, -1, 256, 257)));
        assertEquals(44, cross(State.CODEC, new State(0, 1, 300, false, 0, 0, 0, false, 0, 0, 0, "x", false, false, false, "")).seaPercent());
    }
}
