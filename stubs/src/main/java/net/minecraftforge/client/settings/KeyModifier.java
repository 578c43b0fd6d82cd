// Stand-in for Forge (loader): the modifier key a key mapping is held with.
package net.minecraftforge.client.settings;

public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
