/*
 * A Forge mod whose constructor only registers MixinProbe's world tag.
 */
package dev.jalvatia.minuit.mixin;

import net.minecraftforge.fml.common.Mod;

/** The Forge side of {@link MixinProbe}: only its world tag, for Forge's world-surface mixin. */
@Mod("mixin_probe")
public final class MixinProbeForge {
    public MixinProbeForge() {
        MixinProbe.sign();
    }
}
