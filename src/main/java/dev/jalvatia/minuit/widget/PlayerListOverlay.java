package dev.jalvatia.minuit.widget;

import dev.jalvatia.minuit.Feature;
import dev.jalvatia.minuit.Incubating;
import dev.jalvatia.minuit.Internal;
import dev.jalvatia.minuit.client.ClientPlayers;
import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.internal.GameArea;
import dev.jalvatia.minuit.internal.GameLog;
import dev.jalvatia.minuit.internal.HostState;
import dev.jalvatia.minuit.internal.ServerPlayerList;
import dev.jalvatia.minuit.internal.TipLayout;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.theme.Theme;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

/// The player list: a server card when the server sends one, else a client mod's card, else the game's own
/// list redrawn as a card; left to the game when the feature is off or nothing can be drawn.
@Incubating
public final class PlayerListOverlay {
    private record Card(String modId, Supplier<Tip> tip) {}
    /**
     * Volatile because drawInPlace reads it without the lock, while writes go through the
     * synchronized content method.
     */
    private static volatile Card content;

    private PlayerListOverlay() {}

    /// The top offset of the list.
    static final int TOP = 10;

    /// The game's list, in its three shapes: plain, with scores, with hearts.
    private static final PlayerListPart GAME_ROWS = new PlayerListPart(ClientPlayers::listed).ping();
    private static final PlayerListPart GAME_SCORES = new PlayerListPart(ClientPlayers::listed)
            .score(p -> Platform.players().listScore(p)).ping();
    private static final PlayerListPart GAME_HEARTS = new PlayerListPart(ClientPlayers::listed)
            .hearts(p -> Platform.players().listValue(p)).ping();

    /// The last mode logged: a log line on each change only, not each frame.
    private static String lastDrawn;

    /// Sets the client mod's card, drawn in place of the game's list unless the server sends a card. A null
    /// card unsets it when it is this mod's own; a card of another mod is replaced, with a note.
    ///
    /// @param modId The mod setting the card.
    /// @param card  The card, null to unset.
    public static synchronized void content(String modId, Supplier<Tip> card) {
        Objects.requireNonNull(modId);
        var now = content;
        if (card == null) {
            // Only the owning mod can unset its card. A null from another mod leaves the card in
            // place.
            if (now != null && now.modId().equals(modId)) content = null;
            return;
        }
        if (now != null && !now.modId().equals(modId))
            Platform.note("[minuit] Player list card of " + modId + " replaces the one of " + now.modId());
        content = new Card(modId, card);
    }

    /// Draws the player list in place of the game's and reports whether it did: the caller lets the game
    /// draw otherwise.
    ///
    /// @param d        The draw.
    /// @param guiWidth The screen width in logical pixels.
    /// @param header   The game's header lines.
    /// @param footer   The game's footer lines.
    /// @return Whether the list was drawn.
    @Internal
    public static boolean drawInPlace(Draw d, int guiWidth, Supplier<List<List<Span>>> header, Supplier<List<List<Span>>> footer) {
        if (!MinuitClient.on(Feature.PLAYER_LIST)) {
            noteDrawn("by the game");
            return false;
        }
        var server = ServerPlayerList.tip();
        // A server card overrides any client card, and the client card is then ignored, theme
        // included.
        var card = server == null ? content : null;
        var tip = server != null ? server
                : card == null ? gameList(header.get(), footer.get()) : card.tip().get();
        var themes = HostState.hudThemes();
        // A mod card takes its mod's HUD theme. The server card and the game list use the
        // player-list area look.
        var theme = themes == null ? null
                : card == null ? GameArea.PLAYER_LIST.look() : themes.apply(card.modId());
        // An empty list or a missing theme hands drawing back to the game.
        if (tip == null || tip.isEmpty() || theme == null) {
            noteDrawn("by the game");
            return false;
        }
        noteDrawn(server == null && card == null ? "as game list" : "as card");
        var layout = TipLayout.of(d, tip, theme);
        int pad = 5;
        // Centred horizontally with 5 pixels of padding on each side. For example, guiWidth 320
        // and w 100 give x = 105.
        layout.draw(d, (guiWidth - layout.w - 2 * pad) / 2, 9, pad - 4);
        return true;
    }

    /// Logs how the list is drawn, on each change only.
    private static void noteDrawn(String how) {
        // Logs once per change of mode, so steady frames add no log lines.
        if (!how.equals(lastDrawn)) {
            lastDrawn = how;
            GameLog.info("minuit: player list drawn " + how);
        }
    }

    private static Tip gameList(List<List<Span>> header, List<List<Span>> footer) {
        var card = Tip.card().center();
        // Header lines come first, then the player rows, then the footer lines.
        for (var line : header) card.line(line.toArray(new Span[0]));
        int objective = Platform.players().listObjective();
        // 2: hearts, 1: scores, else plain rows
        card.part(objective == 2 ? GAME_HEARTS
                : objective == 1 ? GAME_SCORES : GAME_ROWS);
        for (var line : footer) card.line(line.toArray(new Span[0]));
        return card.build();
    }
}
