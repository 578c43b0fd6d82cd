package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.draw.AsyncImage;
import dev.jalvatia.minuit.theme.Palette;

import java.util.UUID;

/**
 * One player row.
 *
 * @param id          the player's profile id
 * @param name        the login name
 * @param displayName what the row shows; defaults to {@code name} in text ink
 * @param skin        the player's skin image
 * @param latency     the latency, or {@code -1} when unknown
 * @param spectator   whether the player is a spectator
 * @param team        the team, empty for none
 * @param listOrder   the list ordering value
 */
@Incubating
public record PlayerEntry(
        UUID id,
        String name,
        Span displayName,
        AsyncImage skin,
        int latency,
        boolean spectator,
        String team,
        int listOrder
) {

    public PlayerEntry {
        // Only id and name are required. A null display name falls back to the name in text ink,
        // and a null team becomes empty.
        if (id == null || name == null) throw new IllegalArgumentException("id and name");
        if (displayName == null) displayName = Span.of(name, Palette.Role.TEXT);
        if (team == null) team = "";
    }

    /** A minimal row: no team, no latency reading, no spectator mark. */
    public static PlayerEntry of(UUID id, String name, AsyncImage skin) {
        // The list order is 0, and the display name defaults to the name.
        return new PlayerEntry(id, name, null, skin, -1, false, "", 0);
    }
}
