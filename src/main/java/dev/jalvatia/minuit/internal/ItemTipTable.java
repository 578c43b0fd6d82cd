package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.widget.ItemLookup;
import dev.jalvatia.minuit.widget.ItemTipRules;
import dev.jalvatia.minuit.widget.Tip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The registered item tooltip rules, resolved per item. A rule matches by exact id, by tag, or by a predicate,
 * and either replaces the item's tip or appends to it:
 *
 * <ul>
 *   <li><b>replace</b>: the highest-priority matching rule whose function builds a tip wins;
 *   <li><b>append</b>: every matching rule's tip is added under the result.
 * </ul>
 *
 * <p>Ties break by kind, then by registration order. A replacing tie between different owners at the same
 * priority and kind is logged once.
 */
@Internal
public final class ItemTipTable {

    /** What a rule matches on; the order also breaks priority ties. */
    public enum Kind {ITEM, TAG, WHEN}

    /** The result of a rule pass: the replacing tip, if any, and the tips to append. */
    public record Pick(Tip replace, List<Tip> append) {

        /** No rule matched. */
        public static final Pick NONE = new Pick(null, List.of());

        public boolean none() { return replace == null && append.isEmpty(); }

        /** The finished tip: the replacement, or the item's own tip, with the appended tips under it. */
        public Tip whole(ItemView view) {
            // Without a replacement, the item's own tip carries the appended ones.
            return (replace != null ? replace : Tip.item(view)).under(append);
        }
    }

    /**
     * Copy-on-write, so pick walks a fixed snapshot while rules are added or removed. Removal goes
     * by identity.
     */
    private final List<Rule> rules = new CopyOnWriteArrayList<>();
    private final Set<String> warned = Collections.synchronizedSet(new HashSet<>());
    private final Consumer<String> log, hover;
    /**
     * Guarded by this monitor so orders are unique and rising.
     */
    private long next;
    /** The last item id {@link #pick} answered for, so the hover message is sent once per item. */
    private volatile String lastSeen;

    public ItemTipTable(Consumer<String> log) {
        this(log, null);
    }

    /**
     * @param hover receives a message the first time a hovered item is matched by a rule; may be null.
     */
    public ItemTipTable(Consumer<String> log, Consumer<String> hover) {
        this.log = log;
        this.hover = hover;
    }

    /** The game's table, logging to the game log. */
    public static final ItemTipTable GAME = new ItemTipTable(GameLog::info, GameLog::info);

    public ItemTipRules.Handle add(Kind kind, String key, Predicate<ItemView> test,
            Function<ItemView, Tip> tip, ItemTipRules.Mode mode, String owner) {
        // WHEN rules need a test; ITEM and TAG rules need a key.
        if (tip == null || mode == null || (kind == Kind.WHEN ? test == null : key == null))
            throw new IllegalArgumentException("item tip rule needs its key or test, a tip function and a mode");
        Rule rule;
        synchronized (this) {
            rule = new Rule(this, kind, key, test, tip, mode, owner, next++);
        }
        rules.add(rule);
        return rule;
    }

    public boolean isEmpty() { return rules.isEmpty(); }

    /**
     * The rule pass for one item, testing tags through the game's item lookup.
     */
    public Pick pick(ItemView view) {
        return pick(view, (v, tag) -> ItemLookup.game().tagged(v.id(), tag));
    }

    /**
     * The rule pass for one item: the first replacing rule, in priority order, whose function builds a tip, and
     * the tips of every matching appending rule.
     */
    public Pick pick(ItemView view, BiPredicate<ItemView, String> tagged) {
        if (view == null || view.id() == null || rules.isEmpty()) return Pick.NONE;
        List<Rule> replace = new ArrayList<>(), append = new ArrayList<>();
        for (Rule r : rules) if (r.matches(view, tagged)) (r.mode == ItemTipRules.Mode.REPLACE ? replace : append).add(r);
        if (replace.isEmpty() && append.isEmpty()) { lastSeen = view.id(); return Pick.NONE; }
        // Sorted on every pass, so a priority set after registration takes effect on the next
        // pick.
        replace.sort(Rule::compareTo);
        append.sort(Rule::compareTo);
        Tip won = null;
        // A replacing rule whose function returns null falls through to the next one.
        for (int i = 0; i < replace.size() && won == null; i++) {
            Rule w = replace.get(i);
            won = w.tip.apply(view);
            // Only the winner and the rule right after it are checked for a tie.
            if (won != null && i + 1 < replace.size()) warnTie(w, replace.get(i + 1), view);
        }
        List<Tip> under = new ArrayList<>();
        for (Rule r : append) {
            Tip t = r.tip.apply(view);
            if (t != null) under.add(t);
        }
        Pick pick = new Pick(won, List.copyOf(under));
        // Sent once per change of hovered id; hovering the same item again stays silent.
        if (hover != null && !view.id().equals(lastSeen)) {
            lastSeen = view.id();
            if (!pick.none())
                hover.accept("minuit: item tip " + (won != null ? "replace" : "append") + " " + view.id());
        }
        return pick;
    }

    private void warnTie(Rule a, Rule b, ItemView view) {
        if (a.priority != b.priority || a.kind != b.kind || a.owner.equals(b.owner)) return;
        // Keyed by both registration orders, so each pair is logged once.
        if (warned.add(a.order + "/" + b.order))
            log.accept("[minuit] Item tip rules of " + a.owner + " and " + b.owner + " both claim " + view.id()
                + " at priority " + a.priority + "; the first registered, " + a.owner + ", wins.");
    }

    private static final class Rule implements ItemTipRules.Handle, Comparable<Rule> {

        final ItemTipTable table;
        final Kind kind;
        final String key;
        final Predicate<ItemView> test;
        final Function<ItemView, Tip> tip;
        final ItemTipRules.Mode mode;
        final String owner;
        final long order;
        volatile int priority;

        Rule(ItemTipTable table, Kind kind, String key, Predicate<ItemView> test,
                Function<ItemView, Tip> tip, ItemTipRules.Mode mode, String owner, long order) {
            this.table = table;
            this.kind = kind;
            this.key = key;
            this.test = test;
            this.tip = tip;
            this.mode = mode;
            // A null owner becomes "?", so two ownerless rules count as one owner and never warn.
            this.owner = owner == null ? "?" : owner;
            this.order = order;
        }

        boolean matches(ItemView view, BiPredicate<ItemView, String> tagged) {
            return switch (kind) {
                // An id without "@..." also matches the same id with any suffix.
                case ITEM -> key.equals(view.id()) || view.id().startsWith(key + "@");
                // Without a tag test, a TAG rule never matches.
                case TAG -> tagged != null && tagged.test(view, key);
                default -> test.test(view);
            };
        }

        @Override
        public int compareTo(Rule other) {
            // Higher priority first, then ITEM before TAG before WHEN, then earlier registration.
            if (priority != other.priority) return Integer.compare(other.priority, priority);
            if (kind != other.kind) return kind.compareTo(other.kind);
            return Long.compare(order, other.order);
        }

        @Override
        public ItemTipRules.Handle priority(int priority) {
            this.priority = priority;
            return this;
        }

        @Override
        public void remove() {
            table.rules.remove(this);
        }
    }
}
