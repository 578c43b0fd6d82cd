package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.draw.Shapes;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;
import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.Themes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Writes a resource pack that repaints the game's own sprites in the
 * chosen themes, and recolours the game's text and fills to match.
 */
public final class WholeGame {

    public static final ClientKey<Boolean> KEY =
            ClientKey.flag("wholeGame", false, true).askedAs(Feature.WHOLE_GAME, true);

    /** The id of the generated pack. */
    public static final String PACK_ID = "minuit_whole_game";

    /** The pack format written into pack.mcmeta; also part of the key. */
    private static final int GENERATOR = 15;

    private static final String KEY_FILE = "minuit-key.txt";

    private static final String LIST_FILE = "minuit-files.txt";

    /** Vanilla's panel ink, 0x404040. */
    private static final int LABEL_GREY = 0x404040;

    /** Vanilla's tab ground, half-transparent black. */
    private static final int TAB_GROUND = 0x80000000;

    private static volatile Port port;
    private static volatile Object source;

    /** The key for the set last offered, or null for none. */
    private static volatile String offered;

    /** The palettes of the sprites on screen now, indexed by area. */
    private static volatile Palette[] loaded = new Palette[GameArea.values().length];

    /** Whether the inventory theme's frame is smooth, so containers are blended. */
    private static volatile boolean smoothContainers;

    private WholeGame() {}

    public static void install(Port versionPort, Object packSource) {
        // Source is set before port: since both are volatile, a thread that sees the port also
        // sees the source.
        source = packSource;
        port = versionPort;
    }

    public static Object source() {
        return source;
    }

    public static boolean supported() {
        return port != null;
    }

    public static String offer() {
        // Cleared first so that a failed or skipped offer leaves no stale key. The key returned is
        // the one already on disk; nothing is drawn here.
        offered = null;
        return MinuitClient.wholeGame() && anyDrawn() ? writtenKey(dir()) : null;
    }

    public static void offered(String key) {
        offered = key;
    }

    /**
     * Reloads the resources when the pack the current themes need
     * differs from the one last offered.
     */
    public static void refresh() {
        Port p = port;
        if (p == null) return;
        // drawn() writes the pack as a side effect. A null result (option off, nothing drawn, or
        // write failure) still differs from a non-null offered key and reloads.
        String want = MinuitClient.wholeGame() && anyDrawn() ? drawn(p, p.resources()) : null;
        if (!Objects.equals(want, offered)) {
            p.reload();
        }
    }

    /**
     * A reload happened: record the palette each area now draws in,
     * or none with the option off or nothing drawn.
     */
    public static void reloaded(Object resources) {
        Port p = port;
        Palette[] now = new Palette[GameArea.values().length];
        if (p != null && MinuitClient.wholeGame() && anyDrawn()) {
            boolean smooth = false;
            // Palettes are only recorded once a key has been offered. Until then every sprite area
            // stays null, so on() is false there.
            if (offered != null) for (GameArea area : GameArea.values()) {
                Theme t = drawing(area);
                now[area.ordinal()] = t == null ? null : t.palette();
                smooth |= area == GameArea.INVENTORIES
                        && t != null && t.frame().smooth();
            }
            // The array is replaced whole, never filled in place, so readers of loaded see one
            // complete set.
            loaded = now;
            smoothContainers = smooth;
            // Reload again if the written pack no longer matches the offered one.
            String want = drawn(p, resources);
            // A failed write (null) triggers no reload, so a failing disk cannot cause a reload
            // loop.
            if (want != null && !want.equals(offered)) p.reload();
        } else {
            loaded = now;
            smoothContainers = false;
        }
    }

    /**
     * The theme this area draws its sprites from, or {@code null}
     * where it draws none.
     */
    private static Theme drawing(GameArea area) {
        if (!area.drawsSprites()) return null;
        Theme t = area.theme();
        return WholeGameArt.paints(t) ? t : null;
    }

    private static boolean anyDrawn() {
        return drawing(GameArea.MENUS) != null
                || drawing(GameArea.INVENTORIES) != null
                || drawing(GameArea.HUD) != null;
    }

    /** What a supported version layer provides. */
    public interface Port {

        /** The live resource manager this pack registers on. */
        Object resources();

        /**
         * The art below {@code path} against {@code resources}: the
         * source a part is painted from.
         */
        ImageSource.Pixels below(Object resources, String path);

        /** Reloads the game's resources. */
        void reload();
    }

    // ========= what to draw ========================================

    /** How a part is painted. */
    private enum Kind { CONTAINER, ON_PANEL, GROUND, OVERLAY, BAR, LEGACY }

    private record Part(String path, Theme theme, Kind kind, String colour) {}

    private static void take(List<Part> parts, List<String> paths,
                             Theme theme, Kind kind) {
        for (String path : paths) parts.add(new Part(path, theme, kind, null));
    }

    /**
     * Paints every sprite the current themes draw and writes them as
     * the pack, returning its key, or null when the write fails.
     */
    private static String drawn(Port p, Object resources) {
        Theme menus = drawing(GameArea.MENUS);
        Theme inv = drawing(GameArea.INVENTORIES);
        Theme hud = drawing(GameArea.HUD);
        List<WholeGameArt.Sprite> art = new ArrayList<>();
        List<Part> parts = new ArrayList<>();
        if (menus != null) {
            art.addAll(WholeGameArt.widgets(menus));
            take(parts, WholeGameArt.MENU_GROUNDS, menus, Kind.GROUND);
        }
        if (inv != null) {
            take(parts, WholeGameArt.CONTAINERS, inv, Kind.CONTAINER);
            // Whole boards, painted like containers.
            take(parts, List.of("gui/advancements/window.png",
                    "gui/recipe_book.png"), inv, Kind.CONTAINER);
            take(parts, WholeGameArt.PANEL_SPRITES, inv, Kind.ON_PANEL);
            take(parts, WholeGameArt.ADVANCEMENT_SPRITES, inv, Kind.ON_PANEL);
            take(parts, WholeGameArt.BOOK_SPRITES, inv, Kind.ON_PANEL);
            take(parts, WholeGameArt.RECIPE_OVERLAYS, inv, Kind.OVERLAY);
        }
        if (hud != null) {
            art.addAll(WholeGameArt.hud(hud));
            // One part per boss bar colour, read from its progress sprite.
            for (String colour : WholeGameArt.BOSS_BAR_COLOURS) {
                parts.add(new Part(WholeGameArt.bossBarPath(colour, "progress"),
                        hud, Kind.BAR, colour));
            }
        }
        // The legacy widgets atlas serves both the menus and the HUD.
        if (menus != null || hud != null) parts.add(
                new Part("gui/widgets.png", menus, Kind.LEGACY, null));
        // Index-aligned with parts: below.get(i) is the source for parts.get(i).
        List<ImageSource.Pixels> below = new ArrayList<>();
        for (Part part : parts) below.add(p.below(resources, part.path()));

        // The key covers each drawn area's choice, frame and palette.
        StringBuilder looks = new StringBuilder();
        for (GameArea area : GameArea.values()) {
            Theme t = drawing(area);
            if (t == null) continue;
            GameArea.Pick pick = MinuitClient.areaPick(area);
            // With no pick for the area, the choice falls back to the minuit default so the key
            // still names one.
            ThemeChoice choice = pick != null && pick.choice() != null
                    ? pick.choice()
                    : Themes.choices().forMod("minuit");
            looks.append(area).append('|').append(choice)
                    .append('|').append(t.frame().getClass().getName())
                    .append('|').append(t.palette()).append('|');
        }
        String key = key(looks.toString(), sourceHash(below));
        Path dir = dir();
        // When the key on disk matches, the pack is already there and painting is skipped. Every
        // input to the art must therefore reach the key through looks or the source hash, or a
        // change will never be drawn.
        if (key.equals(writtenKey(dir))) return key;

        for (int i = 0; i < parts.size(); i++) {
            ImageSource.Pixels src = below.get(i);
            if (src == null) continue;
            Part part = parts.get(i);
            Theme theme = part.theme();
            String path = part.path();
            if (part.kind() == Kind.BAR) {
                // bar[0] is the background and bar[1] the progress, both sized like the progress
                // source.
                int[][] bar = WholeGameArt.bossBar(theme,
                        src.w(), src.h(), src.argb());
                if (bar != null) {
                    // Background and progress are both painted from the progress source.
                    art.add(new WholeGameArt.Sprite(
                            WholeGameArt.bossBarPath(part.colour(), "background"),
                            src.w(), src.h(), bar[0], null));
                    art.add(new WholeGameArt.Sprite(path,
                            src.w(), src.h(), bar[1], null));
                }
            } else if (part.kind() == Kind.LEGACY) {
                int[] atlas = WholeGameArt.legacyWidgets(menus, hud,
                        src.w(), src.h(), src.argb());
                if (atlas != null) art.add(new WholeGameArt.Sprite(path,
                        src.w(), src.h(), atlas, null));
            } else if (part.kind() == Kind.CONTAINER) {
                WholeGameArt.Sprite bg = WholeGameArt.containerSprite(theme,
                        path, src.w(), src.h(), src.argb());
                if (bg != null) art.add(bg);
            } else {
                // ON_PANEL is the default branch; BAR, LEGACY and CONTAINER never reach this
                // switch.
                int[] pixels = switch (part.kind()) {
                    case GROUND -> WholeGameArt.menuGround(theme,
                            path, src.w(), src.h(), src.argb());
                    case OVERLAY -> WholeGameArt.overlay(theme,
                            path, src.w(), src.h(), src.argb());
                    default -> WholeGameArt.onPanel(theme,
                            path, src.w(), src.h(), src.argb());
                };
                if (pixels != null) {
                    art.add(new WholeGameArt.Sprite(path, src.w(), src.h(),
                            pixels, WholeGameArt.overlayBorder(path, src.w(), src.h())));
                }
            }
        }
        try {
            write(dir, key, art);
            return key;
        } catch (IOException e) {
            return null;
        }
    }

    /** The bytes beneath, as a cheap identity for a source change. */
    static long sourceHash(List<ImageSource.Pixels> below) {
        long h = 1L;
        for (ImageSource.Pixels src : below) {
            // A missing source adds -1 so that absent and present art hash differently. Order
            // matters: the list is index-aligned with parts.
            h = 31L * h + (src == null ? -1L
                    : 31L * (31L * src.w() + src.h()) + Arrays.hashCode(src.argb()));
        }
        return h;
    }

    public static Path dir() {
        return Platform.gameDir().resolve("minuit").resolve("whole-game");
    }

    /** The key for a theme against the given source hash. */
    public static String key(ThemeChoice choice, Theme theme, long sourceHash) {
        return key(choice + "|" + theme.frame().getClass().getName()
                + "|" + theme.palette(), sourceHash);
    }

    static String key(String looks, long sourceHash) {
        String all = GENERATOR + "|" + looks + "|" + Long.toHexString(sourceHash);
        // The hex hash with the hex length appended and no separator. For example, hash 0x1a2b
        // over 50 chars gives "1a2b32". Changing GENERATOR changes every key and forces a rewrite.
        return Integer.toHexString(all.hashCode()) + Integer.toHexString(all.length());
    }

    /**
     * The key written where {@code dir} points, or null when it or the
     * pack is missing.
     */
    public static String writtenKey(Path dir) {
        try {
            Path key = dir.resolve(KEY_FILE);
            // A key counts only while pack.mcmeta also exists. Surrounding whitespace is dropped.
            return Files.isRegularFile(key)
                    && Files.isRegularFile(dir.resolve("pack.mcmeta"))
                            ? Files.readString(key, StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the pack, its art first and its key last. Files a previous
     * set listed that this one does not keep are removed.
     */
    public static void write(Path dir, String key, List<WholeGameArt.Sprite> art)
            throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("pack.mcmeta", ThemePackExport.mcmeta(
                "minuit: the game in your theme", GENERATOR)
                .getBytes(StandardCharsets.UTF_8));
        for (WholeGameArt.Sprite s : art) {
            String path = "assets/minecraft/textures/" + s.path();
            files.put(path, PngWriter.encode(s.texW(), s.texH(), s.argb()));
            String meta = s.mcmeta();
            if (meta != null) {
                files.put(path + ".mcmeta",
                        meta.getBytes(StandardCharsets.UTF_8));
            }
        }

        Files.createDirectories(dir);
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            put(dir.resolve(f.getKey()), f.getValue());
        }
        // Remove what the previous set listed and this one does not write.
        Path list = dir.resolve(LIST_FILE);
        if (Files.isRegularFile(list)) {
            for (String old : Files.readAllLines(list, StandardCharsets.UTF_8)) {
                // Blank lines, names this set writes, and any name holding ".." are never deleted.
                if (!old.isBlank() && !files.containsKey(old) && !old.contains("..")) {
                    Files.deleteIfExists(dir.resolve(old));
                }
            }
        }
        // The list is written before the key, so a key on disk always has a list for its set.
        put(list, String.join("\n", new ArrayList<>(files.keySet()))
                .getBytes(StandardCharsets.UTF_8));
        // The key last: a crash between files leaves no key for a
        // half-written set to be believed under.
        put(dir.resolve(KEY_FILE), key.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        // Written to a ".tmp" sibling first and then moved over the target. Where atomic moves
        // work, a reader sees either the old file or the new one whole.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fall back to a plain replace where atomic moves are unsupported.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ========= the painters ========================================

    /**
     * The palette drawn in {@code area}: the loaded one for areas that
     * draw sprites, otherwise the area's own.
     */
    public static Palette palette(GameArea area) {
        // Sprite areas report only what the last reload recorded, which may be null; other areas
        // report their own palette.
        return area.drawsSprites() ? loaded[area.ordinal()] : area.palette();
    }

    /** Whether a container texture is drawn blended. */
    public static boolean blendsContainer(String texture) {
        return smoothContainers
                && texture.startsWith("minecraft:textures/gui/container/")
                && WholeGameArt.CONTAINERS.contains(
                        texture.substring("minecraft:textures/".length()));
    }

    public static boolean on(GameArea area) {
        return palette(area) != null;
    }

    /** Recolours vanilla's panel ink to the inventory theme's text. */
    public static int panelText(int original) {
        Palette p = palette(GameArea.INVENTORIES);
        // Only RGB is compared, so the ink matches at any alpha, and the original alpha is kept.
        return p != null && (original & 0xFFFFFF) == LABEL_GREY
                ? (original & 0xFF000000) | (p.text() & 0xFFFFFF) : original;
    }

    /** The tab band's ground and its cells' fill. */
    public static int tabFill(int original) {
        Palette p = palette(GameArea.PLAYER_LIST);
        if (p == null) return original;
        // Only the exact half-transparent ground becomes the surface at alpha 0xE0. Any other fill
        // is taken as a cell and painted opaque in the well colour.
        return original == TAB_GROUND
                ? 0xE0000000 | (p.surface() & 0xFFFFFF)
                : 0xFF000000 | (p.well() & 0xFFFFFF);
    }

    /** Recolours white tab text to read on its ground. */
    public static int tabText(int original, boolean onCell) {
        Palette p = palette(GameArea.PLAYER_LIST);
        // Only pure white RGB is recoloured; other text colours pass through.
        if (p == null || (original & 0xFFFFFF) != 0xFFFFFF) return original;
        int ink = onCell
                ? Shapes.textFor(p, p.text(), p.well())
                : Shapes.textFor(p, p.text(), p.surface());
        return (original & 0xFF000000) | (ink & 0xFFFFFF);
    }

    /** The chat's two black grounds: the scrollback line and the field. */
    public static int chatFill(int original, boolean field) {
        Palette p = palette(GameArea.CHAT);
        // Only black grounds are replaced; the original alpha is kept on the result.
        if (p == null || (original & 0xFFFFFF) != 0) return original;
        int c = field ? p.well() : p.surface();
        int alpha = original >>> 24;
        // The last fill is cached per slot, keyed on colour and alpha.
        long key = (long) (c & 0xFFFFFF) << 8 | alpha;
        long[] slot = field ? FIELD_FILL : LINE_FILL;
        long hit = slot[0];
        int fill;
        // The slot holds one entry: the key in the high 32 bits and the fill in the low 32, with
        // -1 meaning empty. For example, surface 0x123456 at alpha 0x80 gives key 0x12345680, so
        // any change of colour or alpha recomputes the fill.
        if (hit != -1 && hit >>> 32 == key) {
            fill = (int) hit;
        } else {
            fill = field ? fieldGround(c, alpha) : underWhite(c, alpha);
            slot[0] = key << 32 | fill & 0xFFFFFFFFL;
        }
        return (original & 0xFF000000) | (fill & 0xFFFFFF);
    }

    /** The chat field's ground: the line's ground, darkened further. */
    static int fieldGround(int well, int alpha) {
        int ground = underWhite(well, alpha);
        // Mixed 35% further toward black, so the field always sits darker than a line of the same
        // colour.
        return Shapes.mix(ground, 0xFF000000, 0.35f);
    }

    private static final long[] LINE_FILL = {-1};
    private static final long[] FIELD_FILL = {-1};

    /** The light world assumed behind chat when checking contrast. */
    static final int LIGHT_WORLD = 0xFFA0A0A0;

    /** The luminance above which ink keeps its shadow when no theme is drawn. */
    private static final double DARK_INK_LUMINANCE = 0.179;

    /**
     * Darkens {@code c} until white text reads at 4.5:1 on it, blended
     * over the light world at {@code alpha}; black if it never does.
     */
    static int underWhite(int c, int alpha) {
        int out = 0xFF000000 | c;
        // At most 30 steps, each moving 15% toward black, leaving about 0.85^30, under 1%, of the
        // start. If white still fails 4.5:1 after that, the result is plain black.
        for (int i = 0; i < 30; i++) {
            // The candidate is judged as it shows, blended at alpha/255 over the light world.
            // White is -1, that is 0xFFFFFFFF.
            if (Shapes.contrast(-1,
                    Shapes.mix(LIGHT_WORLD, out, alpha / 255f)) >= 4.5) return out;
            out = Shapes.mix(out, 0xFF000000, 0.15f);
        }
        return 0xFF000000;
    }

    /** Whether a menu label keeps its shadow: only ink lighter than its face. */
    public static boolean labelShadow(int ink, boolean shadow) {
        if (!shadow) return false;
        Palette p = palette(GameArea.MENUS);
        // With no menu palette, a fixed luminance threshold decides.
        if (p == null) return Shapes.luminance(ink) > DARK_INK_LUMINANCE;
        // Disabled ink is judged against the disabled face, and any other ink against the raised
        // face.
        int face = (ink & 0xFFFFFF) == (p.disabledText() & 0xFFFFFF)
                ? p.disabled() : p.raised();
        return Shapes.luminance(ink) > Shapes.luminance(face);
    }

    /** Recolours a button's label for its state. */
    public static int buttonText(int original, boolean active) {
        Palette p = palette(GameArea.MENUS);
        if (p == null) return original;
        int ink = active
                ? Shapes.textFor(p, p.raisedText(), p.raised())
                : p.disabledText();
        return (original & 0xFF000000) | (ink & 0xFFFFFF);
    }
}
