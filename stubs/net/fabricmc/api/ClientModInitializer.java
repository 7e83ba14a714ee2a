// Stand-in for Fabric Loader, not Fabric itself: the type of a mod's "client" entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
