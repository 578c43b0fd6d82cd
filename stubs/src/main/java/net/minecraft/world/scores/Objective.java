// Stand-in for the game (Minecraft): a named scoreboard objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private ObjectiveCriteria.RenderType renderType;
    private boolean displayAutoUpdate;
    private NumberFormat numberFormat;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
                     ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
        this.displayAutoUpdate = displayAutoUpdate;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public ObjectiveCriteria getCriteria() { return criteria; }
    public Component getDisplayName() { return displayName; }
    public ObjectiveCriteria.RenderType getRenderType() { return renderType; }
    public boolean displayAutoUpdate() { return displayAutoUpdate; }

    /** The objective's own number format; null for none. */
    public NumberFormat numberFormat() { return numberFormat; }

    public NumberFormat numberFormatOrDefault(NumberFormat fallback) { return numberFormat != null ? numberFormat : fallback; }

    public void setDisplayName(Component name) {
        displayName = name;
        scoreboard.onObjectiveChanged(this);
    }

    public void setRenderType(ObjectiveCriteria.RenderType type) {
        renderType = type;
        scoreboard.onObjectiveChanged(this);
    }

    public void setDisplayAutoUpdate(boolean auto) {
        displayAutoUpdate = auto;
        scoreboard.onObjectiveChanged(this);
    }

    public void setNumberFormat(NumberFormat format) {
        numberFormat = format;
        scoreboard.onObjectiveChanged(this);
    }
}
