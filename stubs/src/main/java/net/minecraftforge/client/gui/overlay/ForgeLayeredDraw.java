// Stand-in for Forge (loader): the HUD as ordered layers in named stacks; mods add layers beside the game's.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class ForgeLayeredDraw {
    /** One HUD layer: draws into the frame. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphicsExtractor graphics, DeltaTracker delta);
    }

    /** A layer in its stack; the game's own layers have no mod drawing (null). */
    public record Entry(Identifier stack, Identifier id, Layer layer) {}

    public static final Identifier PRE_SLEEP_STACK = Identifier.fromNamespaceAndPath("minecraft", "pre_sleep");
    public static final Identifier POST_SLEEP_STACK = Identifier.fromNamespaceAndPath("minecraft", "post_sleep");
    public static final Identifier HOTBAR_AND_DECOS = Identifier.fromNamespaceAndPath("minecraft", "hotbar_and_decos");
    public static final Identifier SLEEP_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "sleep_overlay");
    public static final Identifier CHAT_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "chat");
    public static final Identifier TAB_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "tab_list");
    public static final Identifier SUBTITLE_OVERLAY = Identifier.fromNamespaceAndPath("minecraft", "subtitles");

    private final List<Entry> entries = new ArrayList<>();

    /** The game's layers, in drawing order. */
    public ForgeLayeredDraw() {
        entries.add(new Entry(PRE_SLEEP_STACK, HOTBAR_AND_DECOS, null));
        entries.add(new Entry(PRE_SLEEP_STACK, SLEEP_OVERLAY, null));
        entries.add(new Entry(POST_SLEEP_STACK, CHAT_OVERLAY, null));
        entries.add(new Entry(POST_SLEEP_STACK, TAB_OVERLAY, null));
        entries.add(new Entry(POST_SLEEP_STACK, SUBTITLE_OVERLAY, null));
    }

    /** Adds a layer in the stack just below (drawn before) another layer. */
    public ForgeLayeredDraw addBelow(Identifier stack, Identifier id, Identifier below, Layer layer) {
        int at = indexOf(below);
        if (at < 0) throw new IllegalArgumentException("no layer " + below);
        entries.add(at, new Entry(stack, id, layer));
        return this;
    }

    /** Adds a layer in the stack just above (drawn after) another layer. */
    public ForgeLayeredDraw addAbove(Identifier stack, Identifier id, Identifier above, Layer layer) {
        int at = indexOf(above);
        if (at < 0) throw new IllegalArgumentException("no layer " + above);
        entries.add(at + 1, new Entry(stack, id, layer));
        return this;
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(id)) return i;
        return -1;
    }

    public List<Entry> entries() {
        return List.copyOf(entries);
    }

    /** Draws the mods' layers in order (the game draws its own). */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (Entry entry : entries) if (entry.layer() != null) entry.layer().render(graphics, delta);
    }
}
