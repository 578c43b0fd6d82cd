// Stand-in for NeoForge (loader): the physical side the game runs as.
package net.neoforged.api.distmarker;

/**
 * Lacks the isClient and isDedicatedServer methods that NeoForge's enum has.
 */
public enum Dist { CLIENT, DEDICATED_SERVER }
