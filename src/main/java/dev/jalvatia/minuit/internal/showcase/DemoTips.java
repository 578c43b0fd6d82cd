package dev.jalvatia.minuit.internal.showcase;

import dev.jalvatia.minuit.Box;
import dev.jalvatia.minuit.draw.ItemView;
import dev.jalvatia.minuit.widget.ItemTipRules;
import dev.jalvatia.minuit.widget.RecipeComponent;
import dev.jalvatia.minuit.widget.Tip;

/** Overlays for the {@link ItemTipRules} demo cell; registered once, idempotent. */
public final class DemoTips {

    /**
     * Only read and written inside the synchronized install().
     */
    private static boolean installed;

    private DemoTips() {}

    /** Install every overlay exactly once. {@code planksTag} is the tag to overlay. */
    public static synchronized void install(String planksTag) {
        if (installed) return;
        // Set before registering, so a call that fails part way is never retried.
        installed = true;

        // Replace: this tip is submitted in place of the game's own.
        ItemTipRules.item("minecraft:golden_sword",
                item -> Tip.card().title("Ruby edge").line("A demo tip in place of the game's.").build());

        // Append: every planks item gains a note under whatever it already has.
        ItemTipRules.tag(planksTag,
                item -> Tip.of("Craft fuel"),
                ItemTipRules.Mode.APPEND);

        // Append a recipe card under the furnace's own tip.
        Tip furnace = Tip.card().component(furnaceRecipe()).build();
        // One Tip instance is built here and returned for every furnace.
        ItemTipRules.item("minecraft:furnace", item -> furnace, ItemTipRules.Mode.APPEND);
    }

    /** The furnace recipe: a ring of cobblestone around an empty centre. */
    static RecipeComponent furnaceRecipe() {
        // A single ItemView is shared by all eight ring slots; the null fifth slot is the empty
        // centre.
        ItemView c = ItemView.of("minecraft:cobblestone");
        return new RecipeComponent(new Box("furnace", 0, 0, 0, 0))
                .ingredients(c, c, c,   c, null, c,   c, c, c)
                .result(ItemView.of("minecraft:furnace"));
    }
}
