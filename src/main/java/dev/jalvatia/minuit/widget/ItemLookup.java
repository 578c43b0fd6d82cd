package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.draw.ItemView;

import java.util.List;

public interface ItemLookup {

    /** Every item id. */
    List<String> items();

    /** Every block (holder) id. */
    List<String> blocks();

    /** The display name for an id. */
    String name(String id);

    /** Tells whether an item carries a tag. */
    default boolean tagged(String id, String tag) { return false; }

    /** Resolves an item's wear, null when it is not damageable. */
    default Wear wear(ItemView item) { return null; }

    /** Wear as current damage against its maximum. */
    record Wear(int damage, int max) {}

    /** The inert lookup, names everything by id. */
    ItemLookup NONE = new ItemLookup() {
        @Override public List<String> items() { return List.of(); }
        @Override public List<String> blocks() { return List.of(); }
        @Override public String name(String id) { return id; }
    };

    /** The lookup adapter code reads. */
    static ItemLookup game() { return Holder.game; }

    /** Plugs the lookup adapter code reads in. */
    static void plugIn(ItemLookup lookup) { Holder.game = lookup == null ? NONE : lookup; }

    /** The plugged-in lookup. */
    final class Holder {

        /** One plug point. */
        private static volatile ItemLookup game = ItemLookup.NONE;

        /** Don't construct. */
        private Holder() {}
    }
}
