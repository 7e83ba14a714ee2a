// Stand-in for Fabric Loader, not Fabric itself: the type of a mod's "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
