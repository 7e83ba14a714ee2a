/*
 * Sets up the mod by registering the designer item, two particle types and the packet types. It
 * connects server events to the controller singleton. Each Action packet is queued as a server
 * task that calls handle. A disconnect drops that player's session, and the end of every server
 * tick drives the controller. Server start loads the journal and analyzer, and server stopping
 * shuts them down. The item is also added to the tools and utilities creative tab.
 */
package jp.evlatec.designer;

import jp.evlatec.designer.network.EvlatecPackets;
import jp.evlatec.designer.network.EvlatecPackets.Action;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the tool item, point particles, packets and the server hooks that drive
 * EvlatecController.
 */
public final class EvlatecMod implements ModInitializer {
	public static final String MOD_ID = "evlatec";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static final ResourceKey<Item> DESIGNER_KEY = ResourceKey.create(Registries.ITEM, id("designer"));
	/**
	 * The item is registered when the class initializes, because DESIGNER is a static field. It
	 * stacks to one and is fire resistant.
	 */
	public static final Item DESIGNER = Registry.register(BuiltInRegistries.ITEM, DESIGNER_KEY,
		new DesignerItem(new Item.Properties().setId(DESIGNER_KEY).stacksTo(1).fireResistant()));
	/**
	 * Both particle types are created here and registered in onInitialize under point_a and
	 * point_b.
	 */
	public static final SimpleParticleType POINT_A = FabricParticleTypes.simple();
	public static final SimpleParticleType POINT_B = FabricParticleTypes.simple();

	public static Identifier id(String path) { return Identifier.fromNamespaceAndPath(MOD_ID, path); }

	@Override
	public void onInitialize() {
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, id("point_a"), POINT_A);
		Registry.register(BuiltInRegistries.PARTICLE_TYPE, id("point_b"), POINT_B);
		EvlatecPackets.registerTypes();
		ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (Action payload, ServerPlayNetworking.Context context) ->
			context.server().execute(() -> EvlatecController.INSTANCE.handle(context.player(), payload)));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> EvlatecController.INSTANCE.disconnect(handler.player.getUUID()));
		ServerTickEvents.END_SERVER_TICK.register(EvlatecController.INSTANCE::tick);
		ServerLifecycleEvents.SERVER_STARTED.register(EvlatecController.INSTANCE::load);
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> EvlatecController.INSTANCE.shutdown());
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
			.register((FabricCreativeModeTabOutput entries) -> entries.accept(DESIGNER));
		LOGGER.info("Automatic Evlatec Designer initialized");
	}
}
