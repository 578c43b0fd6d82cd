// Stand-in for the game (Minecraft): what an objective counts (dummy: whatever is set) and how it is drawn.
package net.minecraft.world.scores.criteria;

import java.util.Locale;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy", false, RenderType.INTEGER);
    public static final ObjectiveCriteria HEALTH = new ObjectiveCriteria("health", true, RenderType.HEARTS);

    private final String name;
    private final boolean readOnly;
    private final RenderType renderType;

    /**
     * Only stores the three values, unlike the game, whose constructor also records each new
     * criteria by name.
     */
    public ObjectiveCriteria(String name, boolean readOnly, RenderType renderType) {
        this.name = name;
        this.readOnly = readOnly;
        this.renderType = renderType;
    }

    public String getName() { return name; }
    public boolean isReadOnly() { return readOnly; }
    public RenderType getDefaultRenderType() { return renderType; }

    public enum RenderType {
        INTEGER, HEARTS;

        public String getId() { return name().toLowerCase(Locale.ROOT); }
    }
}
