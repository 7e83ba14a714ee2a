// Stand-in for Minecraft, not the game: the client's connection to the server.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
