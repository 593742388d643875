/*
 * Stand-in for Fabric Loader's ClientModInitializer (plain stand-in of the mod loader, see README).
 */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
