package dev.jalvatia.example;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** The example's Forge mod class, named in its META-INF/mods.toml. */
@Mod(ExampleMod.ID)
public final class ExampleForge {
    public ExampleForge(FMLJavaModLoadingContext context) {
        ExampleMod.start();
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) ExampleMod.joined(player);
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) ExampleMod.left(player);
        });
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> ExampleMod.tick());
        if (FMLEnvironment.dist == Dist.CLIENT) ExampleChest.start();
    }
}
