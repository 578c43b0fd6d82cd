// Stand-in for the game (Minecraft): fills the built-in registries with the game's entries.
package net.minecraft.server;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    /**
     * Only six holders load here; the game's bootstrap fills every built-in registry.
     */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Touching each holder class registers its entries.
        Fluids.bootstrap();
        Items.bootstrap();
        EntityType.bootstrap();
        SoundEvents.bootstrap();
        MobEffects.bootstrap();
        MenuType.bootstrap();
    }
}
