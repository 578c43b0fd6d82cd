// Stand-in for NeoForge's loader SPI: how a mod file was found; {@code parent} is the mod file it was nested in (jar-in-jar), else null.
package net.neoforged.neoforgespi.locating;

/**
 * Only parent here; NeoForge's record also names the reader and locator.
 */
public record ModFileDiscoveryAttributes(IModFile parent) {}
