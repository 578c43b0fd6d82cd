/*
 * Tests the game's mixins by running the standin.Launch program in a separate JVM. Before launch,
 * the test writes a settings file that turns the themed looks on and a probe mod folder. The
 * script feeds the launcher one command per line. The launcher echoes each command as "> command"
 * and then prints what that step produced, and step() cuts that output apart by command name and
 * occurrence. The render index passed to step counts render lines in script order, so inserting or
 * removing a render shifts every later index.
 */
package dev.jalvatia.minuit.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mixin-borne jobs from the mod's start: the stand-in launcher runs in its own JVM, where it
 * applies the loader's mixin configs to the game's classes, with a player's saved settings that
 * turn the themed looks on and {@link MixinProbe} as another mod. One check per mixin class.
 */
class MixinJobsTest {
    /** Saved settings: theme tab, themed tooltips (light cream), toasts, whole game with a menu look, Bedrock hotbar, held-item card, player list. */
    private static final String SETTINGS = """
            {"version": 3, "mods": {}, "containerTab": {"shown": true}, "itemTips": "themed",
             "areaTooltips": {"family": "orbit", "chroma": "cream", "variant": "light"},
             "gameToasts": "themed", "wholeGame": true, "bedrockHotbar": true, "heldItemCard": true, "playerList": true,
             "menus": {"background": {"image": "minuit:textures/gui/maps/circus.png", "width": 320, "height": 180},
                       "logo": {"image": "minuit:textures/gui/logo.png", "width": 16, "height": 16}, "splash": "hide"}}
            """;
    /** The cream tooltip look's ink (the game's tooltip text is white). */
    private static final String TIP_INK = "#FFF0E6D2";

    /**
     * Holds the probe mod, the game folder, the script and the log for one launch.
     */
    @TempDir Path dir;

    @Test
    void fabricGameRunsMinuitMixins() throws Exception {
        // The probe's fabric.mod.json names MixinProbe as a client entrypoint, so its tag, tip and
        // kit hooks run inside the launched game.
        Path probe = Files.createDirectories(dir.resolve("probe"));
        Files.writeString(probe.resolve("fabric.mod.json"), """
                {"schemaVersion": 1, "id": "mixin_probe", "version": "1.0.0",
                 "entrypoints": {"client": ["dev.jalvatia.minuit.mixin.MixinProbe"]}}
                """);
        // Renders, in order: title screen (0), the world after three ticks (1), player list held
        // (2), pause menu after the advancement (3), the chest with the apple hovered (4), the
        // inventory (5), and the world after leaving and joining again (6).
        String out = launch("fabric", probe, """
                render
                reload
                join
                spawn Alex
                tick 3
                render
                key key.playerlist down
                render
                key key.playerlist up
                scroll 213 120 1
                key key.attack
                advancement Diamonds!
                key escape
                render
                key escape
                open chest
                hover 141 187
                render
                click 140 29
                release 140 29
                key escape
                key escape
                open large_chest
                key escape
                open inventory
                hover 190 22
                render
                key escape
                leave
                join
                tick 1
                render
                quit
                """);
        // Render 2 is not taken here; the player-list check reads the whole output instead.
        String title = step(out, "render", 0), hud = step(out, "render", 1), pause = step(out, "render", 3),
                tooltip = step(out, "render", 4), kit = step(out, "render", 5), rejoined = step(out, "render", 6);
        // TitleScreenLookMixin: the look's logo, no splash. MenuLookScreenMixin: its picture replaces the panorama (title) and the blur (pause).
        assertTrue(title.contains("minuit:textures/gui/logo.png") && !title.contains("Stand-in edition!"), title);
        // The absence of "panorama=" and "blur=" shows the picture replaced those backgrounds
        // rather than being drawn over them.
        assertTrue(title.contains("minuit:textures/gui/maps/circus.png") && !title.contains("panorama="), title);
        assertTrue(pause.contains("minuit:textures/gui/maps/circus.png") && !pause.contains("blur="), pause);
        // WidgetLabelMixin through WidgetTextInkMixin's LabelInk: button labels take the theme's ink, not the game's white.
        assertTrue(title.contains("\"menu.singleplayer\"") && !title.contains("#FFFFFFFF \"menu.singleplayer\""), title);
        // WholeGamePackSourceMixin: the reload offers the Whole Game pack.
        assertTrue(step(out, "reload", 0).contains("minuit_whole_game"), out);
        // HudBedrockHotbarMixin: the hotbar sits 6 px above the game's 218, with the selection's missing row below it.
        assertTrue(hud.contains("sprite 122,212 182x22 minecraft:hud/hotbar\n"), hud);
        // The hotbar is 22 pixels tall from y 212, so its bottom edge is at 234, where the
        // one-pixel selection row is drawn.
        assertTrue(hud.contains("sprite 121,234 24x1 minecraft:hud/hotbar_selection"), hud);
        // HudHeldItemNameMixin: no "Apple" name line over the hotbar while the held-item card stands in for it.
        assertFalse(hud.contains("\"Apple\""), hud);
        // PlayerTabOverlayMixin: Minuit draws the player list in place of the game's.
        assertTrue(out.contains("minuit: player list drawn"), out);
        // WorldTagScrollMixin and MinecraftWorldTagMixin: the wheel and the attack key reach the aimed world tag.
        assertTrue(step(out, "scroll 213 120 1", 0).contains("probe: tag scrolled"), out);
        // Each command's own section is checked, so the message must follow that exact scroll or
        // key press.
        assertTrue(step(out, "key key.attack", 0).contains("probe: tag clicked"), out);
        // AdvancementToastMixin: the toast is drawn themed, with its icon read through AdvancementToastIconAccessor.
        assertTrue(out.contains("minuit: themed advancement toast"), out);
        // The pause render shows the advancement toast with its book icon, and the title is not in
        // the game's white.
        assertTrue(pause.contains("minecraft:book") && !pause.contains("#FFFFFFFF \"Diamonds!\""), pause);
        // AbstractContainerScreenMixin: the theme tab on the vanilla chest; a click opens the theme page, Escape comes back.
        assertTrue(tooltip.contains("\"minuit\""), tooltip);
        // Escape occurrence 2 is the one after the tab click; occurrences 0 and 1 opened and
        // closed the pause menu.
        assertTrue(step(out, "release 140 29", 0).contains("screen: dev.jalvatia.minuit.client.ThemeScreen"), out);
        assertTrue(step(out, "key escape", 2).contains("screen: net.minecraft.client.gui.screens.inventory.ContainerScreen"), out);
        // AbstractContainerScreenItemTipMixin + ItemTipLinesMixin: the apple's tip line joins its tooltip.
        // TooltipLookMixin + ClientTextTooltipMixin: both lines in the themed look's ink.
        assertTrue(tooltip.contains(TIP_INK + " \"Apple\""), tooltip);
        // Both the apple's name and the probe's extra line carry the cream look's ink, so both
        // lines went through the themed tooltip.
        assertTrue(tooltip.contains(TIP_INK + " \"Probe tip: crisp\""), tooltip);
        // MenuScreenSwapMixin: the registered kit wears the vanilla large chest.
        assertTrue(step(out, "open large_chest", 0).contains("MixinProbe$Kit"), out);
        // ContainerGhostMixin: the kit draws the armour slots' ghosts itself, faint in the theme's text colour.
        assertTrue(kit.contains("minecraft:container/slot/helmet #66"), kit);
        // GuiGraphicsExtractorInvoker: a Minuit tip holding an item (the kit's note) is queued as the game's item tooltip;
        // TooltipLookMixin finds the kit's theme through its minted style (TipStyles.theme), not the tooltip area's cream.
        assertTrue(kit.contains("\"Apple\"") && !kit.contains(TIP_INK + " \"Apple\""), kit);
        // MinecraftWorldTagMixin: leaving the world ends its tags.
        assertTrue(hud.contains("minuit:baked/worldtag"), hud);
        // The world tag appears in the first world's render but not after leaving and joining
        // again.
        assertFalse(rejoined.contains("minuit:baked/worldtag"), rejoined);
    }

    @Test
    void forgeDrawsWorldSurfacesThroughItsMixin() throws Exception {
        // Forge reads mods.toml from META-INF, so the mod root is probe, the parent of this
        // folder.
        Path probe = Files.createDirectories(dir.resolve("probe/META-INF"));
        Files.writeString(probe.resolve("mods.toml"), """
                modLoader = "javafml"
                loaderVersion = "[0,)"
                license = "test"
                [[mods]]
                modId = "mixin_probe"
                version = "1.0.0"
                """);
        // Forge finds a mod's @Mod class inside its own mod file.
        Path type = Files.createDirectories(dir.resolve("probe/dev/jalvatia/minuit/mixin")).resolve("MixinProbeForge.class");
        // Copies the compiled MixinProbeForge class from the test class path into the probe folder
        // under its package path, so it lies in the mod file.
        try (var in = MixinProbeForge.class.getResourceAsStream("MixinProbeForge.class")) {
            Files.copy(in, type);
        }
        // Passes the mod root, not the META-INF folder.
        String out = launch("forge", probe.getParent(), "join\ntick 2\nrender\nquit\n");
        // forge/mixin/LevelSurfacesMixin: the world tag is drawn flat on its block face in the level pass.
        assertTrue(step(out, "render", 0).contains("level: geometry text_polygon_offset minuit:baked/worldtag"), out);
    }

    /** Runs the launcher with the settings, the probe mod's root and the script; what it printed. */
    private String launch(String loader, Path probe, String script) throws Exception {
        // game is the config folder; its parent is the game folder given to the launcher.
        Path game = Files.createDirectories(dir.resolve("game/config"));
        Files.writeString(game.resolve("minuit-client.json"), SETTINGS);
        Path file = Files.writeString(dir.resolve("script.txt"), script);
        // The probe root comes first, then surefire's test class path when set, otherwise this
        // JVM's class path, so the launcher sees the probe, the mod and the test classes.
        String classPath = probe + File.pathSeparator
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Path log = dir.resolve(loader + ".log");
        // Runs the same Java as the test. Output goes to a log file rather than a pipe, so a
        // chatty launcher cannot block on a full buffer.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.Launch", "--loader", loader,
                "--game-dir", game.getParent().toString(), "--script", file.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = process.waitFor(2, TimeUnit.MINUTES);
        // A launch that hangs is killed after two minutes, and the log is read before asserting,
        // so any failure message carries everything the launcher printed.
        if (!ended) process.destroyForcibly();
        String out = Files.readString(log, StandardCharsets.UTF_8);
        assertTrue(ended, out);
        // A nonzero exit fails with the full log.
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    /** What the launcher printed for the n-th (from 0) run of a script command. */
    private static String step(String out, String command, int n) {
        // Starting at -1 makes the first search begin at index 0.
        int at = -1;
        for (int i = 0; i <= n; i++) {
            // The pattern needs a newline before "> ", so a command echoed on the very first line
            // of output would not be found.
            at = out.indexOf("\n> " + command + "\n", at + 1);
            assertTrue(at >= 0, "no step " + n + " of " + command + " in\n" + out);
        }
        // Skips the four characters around the name, "\n> " before and "\n" after, so the result
        // starts with what the command printed.
        int start = at + command.length() + 4;
        int end = out.indexOf("\n> ", start);
        // The last command's section runs to the end of the output, since no prompt follows it.
        return out.substring(start, end < 0 ? out.length() : end);
    }
}
