// Stand-in for NeoForge (loader): the modifier key a key mapping is held with.
package net.neoforged.neoforge.client.settings;

/**
 * Constants only; NeoForge's modifiers also have methods such as isActive.
 */
public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
