package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.internal.ItemTipTable;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Item tip rules: each rule resolves a {@link Tip} for stacks matched by item id, by tag or by a
 * predicate. Rules are registered in the game's {@link ItemTipTable}, together with the class that
 * registered them.
 */
@Incubating
public final class ItemTipRules {

    /** How a rule's tip combines with a tip that already answered for the item. */
    public enum Mode { REPLACE, APPEND }

    /** A registered rule. */
    public interface Handle {

        /** Sets this rule's priority. Chainable. */
        Handle priority(int level);

        void remove();
    }

    private ItemTipRules() {}

    /** Tips one stack {@code id} (e.g. {@code modid:item}), replacing other tips. */
    public static Handle item(String id, Function<ItemView, Tip> tip) {
        // The short overloads default to REPLACE.
        return item(id, tip, Mode.REPLACE);
    }

    /** Tips one stack {@code id}, in the given mode. */
    public static Handle item(String id, Function<ItemView, Tip> tip, Mode mode) {
        // Id and tag rules pass no predicate; the registrant's class name is stored with every
        // rule.
        return ItemTipTable.GAME.add(ItemTipTable.Kind.ITEM, id, null, tip, mode, caller());
    }

    /** Tips every stack carrying {@code tag}, replacing other tips. */
    public static Handle tag(String tag, Function<ItemView, Tip> tip) {
        return tag(tag, tip, Mode.REPLACE);
    }

    /** Tips every stack carrying {@code tag}, in the given mode. */
    public static Handle tag(String tag, Function<ItemView, Tip> tip, Mode mode) {
        return ItemTipTable.GAME.add(ItemTipTable.Kind.TAG, tag, null, tip, mode, caller());
    }

    /** Tips every stack matching a predicate — for what neither an id nor a tag can carry. */
    public static Handle when(Predicate<ItemView> test, Function<ItemView, Tip> tip) {
        return when(test, tip, Mode.REPLACE);
    }

    /** Tips every stack matching a predicate, in the given mode. */
    public static Handle when(Predicate<ItemView> test, Function<ItemView, Tip> tip, Mode mode) {
        return ItemTipTable.GAME.add(ItemTipTable.Kind.WHEN, null, test, tip, mode, caller());
    }

    /** The first class on the call stack outside this one, i.e. the rule's registrant. */
    private static String caller() {
        // The first frames belong to this class (caller() and the add methods), so they are
        // skipped.
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            if (!e.getClassName().equals(ItemTipRules.class.getName())) return e.getClassName();
        }
        // "?" is returned when the trace is empty or holds no other class.
        return "?";
    }
}
