/*
 * Client side of the designer tool. It keeps the latest State snapshot received over the network
 * and opens or refreshes the menu screen when one arrives. While the player holds the designer
 * item in either hand, it draws particle markers at saved points A and B and a dust outline of the
 * box between them. The packet handler writes the shared static state, the disconnect hook clears
 * it, and the tick renderer reads it.
 */
package jp.evlatec.designer.client;

import jp.evlatec.designer.EvlatecMod;
import jp.evlatec.designer.network.EvlatecPackets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;

public final class EvlatecClient implements ClientModInitializer {
    /**
     * Null until the first packet arrives and again after a disconnect, which makes tick draw
     * nothing.
     */
    static EvlatecPackets.State state;
    /**
     * Counts only ticks where every drawing condition passed, so the 5- and 15-tick cadences pause
     * while the item is put away.
     */
    private static int ticks;

    @Override
    public void onInitializeClient() {
        // Payloads are handed to the client thread through execute, so state and screens are only
        // touched there.
        ClientPlayNetworking.registerGlobalReceiver(EvlatecPackets.State.TYPE, (payload, context) ->
            context.client().execute(() -> receive(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            state = null;
            ticks = 0;
        });
        ParticleProviderRegistry.getInstance().register(
            EvlatecMod.POINT_A,
            MarkerParticle.Provider::new
        );
        ParticleProviderRegistry.getInstance().register(
            EvlatecMod.POINT_B,
            MarkerParticle.Provider::new
        );
        ClientTickEvents.END_CLIENT_TICK.register(EvlatecClient::tick);
    }

    /**
     * An open EvlatecScreen is refreshed in place whatever openMenu says; otherwise a new screen
     * opens only when the snapshot asks for one.
     */
    private static void receive(EvlatecPackets.State next) {
        state = next;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() instanceof EvlatecScreen screen) {
            screen.update(next);
        } else if (next.openMenu()) {
            minecraft.gui.setScreen(new EvlatecScreen(next));
        }
    }

    private static void tick(Minecraft client) {
        // Copied to a local so every check and draw in this tick uses the same snapshot.
        EvlatecPackets.State current = state;
        if (client.level == null || client.player == null || current == null) {
            return;
        }
        boolean holding = client.player.getMainHandItem().is(EvlatecMod.DESIGNER)
            || client.player.getOffhandItem().is(EvlatecMod.DESIGNER);
        if (!holding) {
            return;
        }
        // Points are drawn only in the dimension the snapshot names, compared by identifier
        // string.
        String dimension = client.level.dimension().identifier().toString();
        if (!dimension.equals(current.dimension())) {
            return;
        }
        ticks++;
        // Markers appear every 5 counted ticks and the outline every 15, so at 15, 30, ... both
        // fire; markers sit at block centres, 1.25 above the block's base.
        if (ticks % 5 == 0) {
            if (current.hasA()) {
                marker(client, EvlatecMod.POINT_A, current.ax() + 0.5, current.ay() + 1.25, current.az() + 0.5);
            }
            if (current.hasB()) {
                marker(client, EvlatecMod.POINT_B, current.bx() + 0.5, current.by() + 1.25, current.bz() + 0.5);
            }
        }
        if (ticks % 15 == 0 && current.hasA() && current.hasB()) {
            outline(client, current);
        }
    }

    private static void marker(Minecraft client, SimpleParticleType type,
                               double x, double y, double z) {
        // Squared distances avoid a square root; markers show within 96 blocks and outline dust
        // within 72.
        if (client.player.distanceToSqr(x, y, z) <= 96.0 * 96.0) {
            client.level.addParticle(type, x, y, z, 0, 0, 0);
        }
    }

    /**
     * The +1 on each maximum moves the box to block corners so it encloses both end blocks, e.g.
     * A=(0,64,0), B=(2,64,3) gives x 0..3, y 64..65, z 0..4.
     */
    private static void outline(Minecraft client, EvlatecPackets.State current) {
        int minX = Math.min(current.ax(), current.bx());
        int minY = Math.min(current.ay(), current.by());
        int minZ = Math.min(current.az(), current.bz());
        int maxX = Math.max(current.ax(), current.bx()) + 1;
        int maxY = Math.max(current.ay(), current.by()) + 1;
        int maxZ = Math.max(current.az(), current.bz()) + 1;
        DustParticleOptions dust = new DustParticleOptions(0xffed74, 0.7f);
        // Traces the 12 edges of the selection box, at most 1000 particles per pass.
        int budget = 1000;
        for (int axis = 0; axis < 3 && budget > 0; axis++) {
            for (int sideA = 0; sideA < 2 && budget > 0; sideA++) {
                for (int sideB = 0; sideB < 2 && budget > 0; sideB++) {
                    double start = axis == 0 ? minX : axis == 1 ? minY : minZ;
                    double end = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
                    // Samples about every 0.4 blocks with at least one segment: an edge of length
                    // 3 gives n=ceil(7.5)=8, i.e. 9 points including both ends.
                    int n = Math.max(1, (int) Math.ceil((end - start) / 0.4));
                    // The budget is spent per sampled point, including points the distance check
                    // skips, and running out also stops the outer loops.
                    for (int i = 0; i <= n && budget-- > 0; i++) {
                        double pos = start + (end - start) * i / n;
                        // axis picks the edge direction, and sideA and sideB pick min or max in
                        // the other two coordinates, giving 3x2x2 = 12 edges.
                        double x = axis == 0 ? pos : sideA == 0 ? minX : maxX;
                        double y = axis == 1 ? pos : axis == 0 ? (sideA == 0 ? minY : maxY) : (sideB == 0 ? minY : maxY);
                        double z = axis == 2 ? pos : axis == 0 ? (sideB == 0 ? minZ : maxZ) : (sideB == 0 ? minZ : maxZ);
                        if (client.player.distanceToSqr(x, y, z) <= 72.0 * 72.0) {
                            client.level.addParticle(dust, x, y, z, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }
}
