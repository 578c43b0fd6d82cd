package dev.jalvatia.minuit.forge;

import dev.jalvatia.minuit.internal.Bundling;
import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.game.ServerForms;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Entry for both sides. Client-only code lives in MinuitForgeClient, which is only
 * initialised on the client dist.
 */
@Mod("minuit")
public final class MinuitForge {

    public MinuitForge(FMLJavaModLoadingContext context) {
        // The bundling report and mod metadata are read before the channels and client hooks are
        // set up.
        bundling();

        // Versions and mod metadata.
        ForgeAsks.read();

        // A missing Minuit on either side never marks a server incompatible.
        context.registerDisplayTest("SERVER_ONLY", (remote, absent) -> true);

        ForgeChannels.listen();
        ForgeMods.onLogout(left -> {
            // Form state is cleared only for server players, but the handshake is dropped for
            // every player by UUID.
            if (left instanceof ServerPlayer player) ServerForms.left(player);
            Handshakes.left(left.getUUID());
        });

        // This check keeps the client classes from loading on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) MinuitForgeClient.init(context);
    }

    /** Reports which mod bundles Minuit as a jar-in-jar, if any. */
    private static void bundling() {
        var self = ForgeMods.fileById("minuit");
        // A file on the default file system is a plain jar, not nested inside another, so there is
        // nothing to report.
        if (self == null || self.getFile().getFilePath().getFileSystem() == FileSystems.getDefault()) return;
        var files = ForgeMods.files();
        var metadata = new ArrayList<Path>();
        for (var file : files) {
            // Minuit's own entry is null so it cannot be its own parent. The list indexes match
            // files.
            metadata.add(file == self ? null
                    : file.getFile().findResource("META-INF/jarjar/metadata.json"));
        }
        int parent = Bundling.jarJarParent(self.getFile().getFileName(), metadata);
        // The first mod of the parent file is named, e.g. "Name (id)". The result is null when
        // there is no parent or the parent has no mods.
        Bundling.found(parent >= 0 && !files.get(parent).getMods().isEmpty()
                ? files.get(parent).getMods().get(0).getDisplayName() + " (" + files.get(parent).getMods().get(0).getModId() + ")"
                : null);
    }

}
