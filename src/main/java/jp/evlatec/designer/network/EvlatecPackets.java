/*
 * Defines the two custom network payloads that pass between client and server, and registers their
 * codecs. Action goes from client to server as four byte-sized values. State goes from server to
 * client with a preset, two optional points, a dimension name, three flags and a status text. Each
 * record's write and read must handle fields in exactly the same order, because the buffer carries
 * no field names. registerTypes has to run before either payload is sent or received, so that each
 * type id maps to its codec.
 */
package jp.evlatec.designer.network;

import jp.evlatec.designer.EvlatecMod;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class EvlatecPackets {
    private EvlatecPackets() {
    }

    public static void registerTypes() {
        // Action is registered only for the serverbound direction and State only for the
        // clientbound one.
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);
    }

    /**
     * Each field travels as one byte, so only values from 0 to 255 survive the round trip
     * unchanged.
     */
    public record Action(int action, int preset, int floorAmount, int seaPercent) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(EvlatecMod.id("action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.ofMember(Action::write, Action::read);

        private void write(RegistryFriendlyByteBuf buf) {
            // writeByte keeps only the low 8 bits and read uses readUnsignedByte, so 300 arrives
            // as 44 and -1 arrives as 255.
            buf.writeByte(action);
            buf.writeByte(preset);
            buf.writeByte(floorAmount);
            buf.writeByte(seaPercent);
        }

        private static Action read(RegistryFriendlyByteBuf buf) {
            return new Action(
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte(),
                    buf.readUnsignedByte()
            );
        }

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /**
     * The coordinates of a point mean something only when its has flag is true; otherwise the
     * reader fills them with zero.
     */
    public record State(
            int preset,
            int floorAmount,
            int seaPercent,
            boolean hasA,
            int ax,
            int ay,
            int az,
            boolean hasB,
            int bx,
            int by,
            int bz,
            String dimension,
            boolean running,
            boolean canStop,
            boolean openMenu,
            String status) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(EvlatecMod.id("state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.ofMember(State::write, State::read);

        private void write(RegistryFriendlyByteBuf b) {
            b.writeByte(preset);
            b.writeByte(floorAmount);
            b.writeByte(seaPercent);
            // Coordinates are only sent when the corresponding point is set
            b.writeBoolean(hasA);
            if (hasA) {
                b.writeInt(ax);
                b.writeInt(ay);
                b.writeInt(az);
            }
            b.writeBoolean(hasB);
            if (hasB) {
                b.writeInt(bx);
                b.writeInt(by);
                b.writeInt(bz);
            }
            // read applies the same 128 and 256 character limits to the two strings.
            b.writeUtf(dimension, 128);
            b.writeBoolean(running);
            b.writeBoolean(canStop);
            b.writeBoolean(openMenu);
            b.writeUtf(status, 256);
        }

        private static State read(RegistryFriendlyByteBuf b) {
            int preset = b.readUnsignedByte();
            int amount = b.readUnsignedByte();
            int sea = b.readUnsignedByte();
            boolean hasA = b.readBoolean();
            int ax = 0;
            int ay = 0;
            int az = 0;
            // The three ints are read only when the flag was written as true, mirroring write;
            // reading them every time would shift every later field.
            if (hasA) {
                ax = b.readInt();
                ay = b.readInt();
                az = b.readInt();
            }
            boolean hasB = b.readBoolean();
            int bx = 0;
            int by = 0;
            int bz = 0;
            if (hasB) {
                bx = b.readInt();
                by = b.readInt();
                bz = b.readInt();
            }
            // Java evaluates constructor arguments left to right, so the trailing reads consume
            // dimension, running, canStop, openMenu and status in the order write produced them.
            return new State(
                    preset,
                    amount,
                    sea,
                    hasA,
                    ax,
                    ay,
                    az,
                    hasB,
                    bx,
                    by,
                    bz,
                    b.readUtf(128),
                    b.readBoolean(),
                    b.readBoolean(),
                    b.readBoolean(),
                    b.readUtf(256)
            );
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }
}
