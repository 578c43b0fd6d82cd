// Stand-in for NeoForge's FML (loader): marks a mod's entry class; the loader constructs it on the given sides.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id, as in META-INF/neoforge.mods.toml. */
    String value();

    /** The sides this class is constructed on. */
    Dist[] dist() default { Dist.CLIENT, Dist.DEDICATED_SERVER };
}
