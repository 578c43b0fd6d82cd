package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.draw.IconArt;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.FeatureAsks;
import dev.jalvatia.minuit.internal.GameLog;
import dev.jalvatia.minuit.internal.HeldCardLines;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ItemTipTable;
import dev.jalvatia.minuit.internal.ItemTips;
import dev.jalvatia.minuit.internal.Redraw;
import dev.jalvatia.minuit.internal.TipLayout;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/// The held-item card. When the player's selected stack changes, a card with the item's lines is
/// shown above the hotbar in place of the game's own item-name line. A mod pins a card per item
/// with [#item] and for items matching a test with [#when]; otherwise the card is built from the
/// game's tooltip lines, with the durability and other mods' appended lines below.
@Incubating
public final class HeldItemCard {

    /// The most lines a card holds, its name included.
    public static final int MAX_LINES = 6;

    /// Body lines kept back for the lines other mods append.
    public static final int APPEND_ROOM = 2;

    /// The width of a card built from the game's lines.
    public static final int WIDTH = 160;

    // How far above the bottom edge the card sits, over the game's own item-name line.
    static final int ACTION_BAR_TOP = 68;

    /**
     * Cards pinned through [#item] and [#when] live here, apart from the game-wide table that
     * [#tip] also consults.
     */
    private static final ItemTipTable CARDS = new ItemTipTable(GameLog::info);

    // The mods that turned the card off. While any still has, the card stands down.
    private static final Set<String> OFF_BY = ConcurrentHashMap.newKeySet();

    // Times how long the current card stays and fades.
    private static final HeldCardClock CLOCK = new HeldCardClock();

    private static Part part;
    private static Object lastStack;
    private static ItemView pending;
    private static boolean changed;
    private static String key;
    private static volatile boolean durability = true;
    private static volatile boolean icon;
    private static volatile boolean appends = true;

    private HeldItemCard() {
    }

    /// Whether the card is on: no mod has turned it off and the client setting allows it.
    public static boolean on() {
        // A null setting reads as off, the same as false.
        return OFF_BY.isEmpty() && Boolean.TRUE.equals(MinuitClient.heldItemCard());
    }

    /// Turns the card off until the same mod calls [#turnOn], and hides a card on screen.
    public static void turnOff(String modId) {
        OFF_BY.add(modId);
        FeatureAsks.drop(modId, Feature.HELD_ITEM_CARD);
        CLOCK.hide();
    }

    /// Hands the card back. Pairs with [#turnOff].
    public static void turnOn(String modId) {
        OFF_BY.remove(modId);
        FeatureAsks.ask(modId, Feature.HELD_ITEM_CARD);
    }

    /// Pins a card to one item id. See [ItemTipRules].
    public static ItemTipRules.Handle item(String id, Function<ItemView, Tip> card) {
        // The registering class is recorded as the card's owner.
        return CARDS.add(ItemTipTable.Kind.ITEM, id, null, card, ItemTipRules.Mode.REPLACE, caller());
    }

    /// Pins a card to every item the test matches. See [ItemTipRules].
    public static ItemTipRules.Handle when(Predicate<ItemView> test, Function<ItemView, Tip> card) {
        return CARDS.add(ItemTipTable.Kind.WHEN, null, test, card, ItemTipRules.Mode.REPLACE, caller());
    }

    /// Reports the player's selected stack; null reads as nothing held. Adds the card's HUD part
    /// on first use and marks the card for rebuilding when the stack changes.
    @Internal
    public static <S> void held(S stack, Function<S, ItemView> view) {
        // While off, nothing is recorded. If the same stack object is still held when the card
        // comes back on, nothing is built until the stack changes.
        if (!on()) return;
        // The part is added lazily, so [#replacesGameLine] stays false until the first report
        // while on.
        if (part == null) part = HudLayer.main().add(new Part());
        // The same stack object means nothing changed.
        if (stack == lastStack) {
            return;
        }
        lastStack = stack;
        if (stack == null) {
            pending = null;
            changed = false;
            // With no key, wanted() offers the clock no card, so nothing new is kept on screen.
            key = null;
            return;
        }
        pending = view.apply(stack);
        changed = true;
    }

    /// Reports the selected stack along with how the host judges it empty. Returns whether the
    /// card stands in for the game's line.
    @Internal
    public static <S> boolean held(S stack, Predicate<S> empty, Function<S, ItemView> view) {
        // Every stack the host calls empty becomes null. Switching between two empty stacks is
        // then no change and builds nothing.
        held(empty.test(stack) ? null : stack, view);
        return replacesGameLine();
    }

    /// Whether the card stands in for the game's own name line: true once the card's part exists
    /// and the card is switched on.
    @Internal
    public static boolean replacesGameLine() {
        return part != null && on();
    }

    /// Whether the card adds a durability line for items that wear. On by default.
    public static void showDurability(boolean show) {
        durability = show;
    }

    /// Shows the held item's own icon on the card when the card declares none. Off by default.
    public static void showIcon(boolean show) {
        icon = show;
    }

    /// Sets whether lines other mods append to the item's tooltip show on the card. On by default.
    public static void showAppends(boolean show) {
        appends = show;
    }

    // The card for one item: this class's own pinned card first, else a declared game-wide card,
    // else the game's tooltip lines, with the durability and appended lines below.
    static Tip tip(Draw d, ItemView item) {
        ItemTipTable.Pick own = CARDS.pick(item);
        ItemTipTable.Pick game = ItemTipTable.GAME.pick(item);
        // A card pinned here wins over a game-wide declared card.
        Tip declared = own.replace() != null ? own.replace() : game.replace();
        // A card pinned here replaces everything, appends included.
        List<Tip> more = own.replace() != null ? List.of() : game.append();
        // The game's tooltip lines are fetched only when no card was declared.
        return card(declared, declared != null ? null : d.itemTip(item), item, ItemLookup.game().wear(item), more);
    }

    /// The card a mod declared, cut to the card's line budget.
    @Internal
    public static Tip compact(Tip declared) {
        return card(declared, null, null, null, List.of());
    }

    /// The card built from the game's tooltip lines for an item id.
    @Internal
    public static Tip fromLines(List<List<Span>> game, String itemId) {
        return card(null, game, ItemView.of(itemId), null, List.of());
    }

    /// The card from its parts: a declared card, or else the game's lines, fills the body; the
    /// durability line and the appended cards follow until [#MAX_LINES] runs out, the last kept
    /// line turning into "..." when some are cut. Null when the game's lines pick nothing.
    @Internal
    public static Tip card(Tip declared, List<List<Span>> game, ItemView item, ItemLookup.Wear wear,
                           List<Tip> more) {
        Tip base = declared != null ? declared.form(false) : null;
        List<Tip.Part> own = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        if (base != null) {
            for (Tip.Part p : base.parts()) {
                // Hints are never shown on the card.
                if (!(p instanceof Tip.Hint)) {
                    own.add(p);
                    // The plain texts collected here let durabilityLine skip numbers the lines
                    // already show.
                    seen.add(plain(p));
                }
            }
        } else if (game != null) {
            for (List<Span> line : game) seen.add(plain(new Tip.Line(line, false)));
        }
        Tip.Part dura = durability ? durabilityLine(wear, seen) : null;
        List<Tip.Part> extra = new ArrayList<>();
        if (appends && more != null) {
            for (Tip appended : more) {
                // An appended card's title becomes a line of its own and counts against the
                // budget.
                if (appended.title() != null) extra.add(new Tip.Text(appended.title(), true));
                for (Tip.Part p : appended.parts()) {
                    if (!(p instanceof Tip.Hint)) extra.add(p);
                }
            }
        }
        // Body lines left after the name, durability and up to APPEND_ROOM appended lines. With
        // durability and three appended lines: 6 - 1 - 1 - 2 = 2. The floor of 1 keeps a body line
        // if the constants change.
        int body = Math.max(1, MAX_LINES - 1 - (dura != null ? 1 : 0) - Math.min(extra.size(), APPEND_ROOM));
        List<Tip.Part> parts = new ArrayList<>();
        int name;
        Tip head;
        if (base != null) {
            name = base.title() != null ? 1 : 0;
            // The title, when there is one, takes one of the body's lines.
            parts.addAll(base.withBody(base.icon(), own).firstParts(body + 1 - name, more()).parts());
            // A declared icon wins. The held item's icon is used only with icons on and an item
            // given, so [#compact] never adds one.
            IconArt picture = base.icon() == null && icon && item != null ? item : base.icon();
            head = base.withBody(picture, List.of());
        } else {
            // The game's lines carry the name first, so one line more than the body is asked for.
            HeldCardLines.Picked picked = HeldCardLines.pick(game, item == null ? "" : item.id(), 1 + body);
            // Callers get no card at all when the game's lines give nothing.
            if (picked.lines().isEmpty()) return null;
            // With icons on, the held item's icon leads the first line.
            for (int i = 0; i < picked.lines().size(); i++) {
                List<Span> line = picked.lines().get(i);
                if (i == 0 && icon && item != null) {
                    List<Span> named = new ArrayList<>(line.size() + 1);
                    named.add(Span.icon(item));
                    named.addAll(line);
                    line = named;
                }
                parts.add(new Tip.Line(List.copyOf(line), true));
            }
            // The name is already among the parts, so it takes no separate slot.
            name = 0;
            head = Tip.card().center().width(WIDTH).build();
        }
        if (dura != null) parts.add(dura);
        // Lines left for appended cards. A titled card with two body parts and durability leaves 6
        // - 1 - 3 = 2.
        int room = MAX_LINES - name - parts.size();
        if (extra.size() > room) {
            // Appended lines past the budget are cut; the last one kept becomes the ellipsis.
            extra = new ArrayList<>(extra.subList(0, Math.max(0, room)));
            if (!extra.isEmpty()) extra.set(extra.size() - 1, more());
        }
        parts.addAll(extra);
        return head.withBody(head.icon(), parts);
    }

    // The durability line for an item that wears: the label in soft text, then the remaining and
    // total uses, coloured good, warning or bad as the share left drops. Null where the item does
    // not wear or the lines already show the same numbers.
    static Tip.Part durabilityLine(ItemLookup.Wear wear, List<String> lines) {
        // A max of zero or less means the item does not wear.
        if (wear == null || wear.max() <= 0) return null;
        // Damage past the maximum reads as 0 left, never negative.
        int left = Math.max(0, wear.max() - wear.damage());
        String numbers = left + " / " + wear.max();
        // For example, "12 / 250" already in any line means no durability line is added.
        for (String l : lines) if (l.contains(numbers)) return null;
        // 100 of 250 left gives 0.4, which is WARN. Exactly 0.5 is WARN, and exactly 0.2 is BAD.
        float share = (float) left / wear.max();
        Palette.Role ink = share > 0.5f ? Palette.Role.GOOD : share > 0.2f ? Palette.Role.WARN : Palette.Role.BAD;
        String label = BaseComponent.text(null, Platform.words(), "minuit.held_item_card.durability", "Durability:");
        return new Tip.Line(List.of(Span.of(label + " ", Palette.Role.TEXT_SOFT), Span.of(numbers, ink)), true);
    }

    /**
     * Joins the visible text of a part; icon spans and other part kinds add nothing.
     */
    private static String plain(Tip.Part p) {
        StringBuilder b = new StringBuilder();
        if (p instanceof Tip.Text t) {
            b.append(t.text());
        } else if (p instanceof Tip.Line l) {
            for (Span s : l.spans()) if (s.text() != null) b.append(s.text());
        } else if (p instanceof Tip.Row r) {
            if (r.left() != null && r.left().text() != null) b.append(r.left().text());
            for (Span s : r.right()) if (s.text() != null) b.append(s.text());
        }
        return b.toString();
    }

    // An ellipsis line in the soft text colour, marking lines that were cut.
    private static Tip.Part more() {
        return new Tip.Line(List.of(Span.of("...", Palette.Role.TEXT_SOFT)), true);
    }

    // The first class on the stack outside this one, recorded as the owner of a registered card.
    private static String caller() {
        // The first frame is caller() itself, which lies in this class, so it is always skipped.
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(HeldItemCard.class.getName())) return e.getClassName();
        }
        // Reached only when every frame lies in this class.
        return "?";
    }

    // The HUD part that lays out and draws the card over the game's item-name line.
    static final class Part extends HudPart {
        private TipLayout layout;
        private Tip tip;
        private boolean themed;

        Part() {
            super("minuit", "held_item_card", HudAnchor.BOTTOM_CENTER, 0, 0);
            // Negative y lifts the part ACTION_BAR_TOP above the bottom edge.
            at(HudAnchor.BOTTOM_CENTER, 0, -ACTION_BAR_TOP);
            showIn(HudMode.FULL, HudMode.MINIMAL, HudMode.IMMERSIVE);
            slides = false;
            visibleWhen(this::wanted);
        }

        // Shown while a new stack waits to be built, or while the clock still keeps the card.
        private boolean wanted() {
            if (!on()) return false;
            // A stack waiting to be built keeps the part wanted, whatever the clock says.
            if (changed) return true;
            long now = Redraw.quietClock();
            // The current key is offered on every check, so the clock always times the card that
            // is built.
            CLOCK.offer(HeldItemCard.key, now);
            return CLOCK.alive(now, BaseComponent.reducedMotion());
        }

        @Override
        protected void update(Draw d, float partial) {
            long now = Redraw.quietClock();
            if (changed) {
                // Cleared first, so each change builds exactly once.
                changed = false;
                ItemView item = pending;
                tip = item == null ? null : HeldItemCard.tip(d, item);
                // The id and hash together make the same item with a different card count as a new
                // card.
                HeldItemCard.key = tip == null ? null : item.id() + "\n" + tip.hashCode();
                // Forces a fresh layout for the new tip.
                layout = null;
                CLOCK.offer(HeldItemCard.key, now);
                if (CLOCK.alive(now, BaseComponent.reducedMotion())) {
                    wake();
                }
            }
            // Read on every update, so a change to the tooltip setting applies without a new
            // stack.
            themed = HostState.itemTips() == ItemTips.THEMED;
            if (tip != null && (layout == null || fontChanged())) {
                layout = TipLayout.of(d, tip, themed ? theme : null);
            }
            if (layout != null) {
                // The part is 8 pixels wider and taller than the laid-out card.
                size(layout.w + 8, layout.h + 8);
            }
        }

        @Override
        protected void draw(Draw d, Theme theme, int x, int y, float partial) {
            float alpha = CLOCK.alpha(Redraw.quietClock(), BaseComponent.reducedMotion());
            if (tip == null || alpha <= 0.0f) return;
            Theme wear = themed ? theme : null;
            // The layout is rebuilt whenever the tip, theme or pixel scale it was made for no
            // longer match.
            if (layout == null || !layout.matches(tip, wear, d.pixelScale())) {
                layout = TipLayout.of(d, tip, wear);
                size(layout.w + 8, layout.h + 8);
            }
            d.pushAlpha(alpha);
            layout.draw(d, x, y);
            d.popAlpha();
            // The alpha is read from the clock on each draw, so another frame is asked for while
            // the card shows.
            Redraw.ask();
        }
    }
}
