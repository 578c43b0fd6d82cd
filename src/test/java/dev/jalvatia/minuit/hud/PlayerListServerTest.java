/*
 * Checks PlayerListServer both ways. A modded client gets frames, here passed straight to
 * ClientForms on the hud channel. A vanilla client gets a header, a footer and a score table
 * through the Vanilla callbacks. The first test installs a Platform that lists Alex, so the
 * received card and values can be drawn through a Page that only keeps text.
 */
package dev.jalvatia.minuit.hud;

import dev.jalvatia.minuit.draw.Draw;
import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.internal.ServerPlayerList;
import dev.jalvatia.minuit.internal.formui.ClientForms;
import dev.jalvatia.minuit.internal.port.GamePlatform;
import dev.jalvatia.minuit.internal.port.Platform;
import dev.jalvatia.minuit.internal.port.PlayerBridge;
import dev.jalvatia.minuit.theme.Palette;
import dev.jalvatia.minuit.widget.PlayerEntry;
import dev.jalvatia.minuit.widget.PlayerListPart;
import dev.jalvatia.minuit.widget.Tip;
import dev.jalvatia.minuit.widget.TipInk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The server's player list card and values, received by a modded client's overlay. */
class PlayerListServerTest {

    /**
     * Random per run; the tests only compare it with itself.
     */
    static final UUID ALEX = UUID.randomUUID();

    /** Keeps the strings drawn. */
    static final class Page extends Draw {
        /**
         * Every string drawn, in order.
         */
        final List<String> texts = new ArrayList<>();

        @Override protected void rect(int x0, int y0, int x1, int y1, int argb) { }
        @Override protected void string(String text, int x, int y, int argb) { texts.add(text); }
        /**
         * Each character is 6 wide; cut uses the same rule and keeps maxWidth / 6 characters, so a
         * width of 200 keeps 33.
         */
        @Override public int width(String text) { return text.length() * 6; }
        @Override public String cut(String text, int maxWidth) { return text.substring(0, Math.min(text.length(), maxWidth / 6)); }
        @Override public void blit(String t, int x, int y, int u, int v, int tw, int th, int sw, int sh, float a) { }
        @Override protected void pushPose(float x, float y, float scale) { }
        @Override protected void popPose() { }
        @Override public void scissor(int x0, int y0, int x1, int y1) { }
        @Override public void endScissor() { }
        @Override public void tooltip(List<String> lines, int x, int y) { }
    }

    @Test
    void theCardAndItsValuesReachTheClientsPlayerList(@TempDir Path game) {
        // The client lists one player, Alex.
        Platform.install(new GamePlatform() {
            // The platform gives the temporary game dir and a player list of Alex alone; self() is
            // null.
            public Path gameDir() { return game; }
            public PlayerBridge players() {
                return new PlayerBridge() {
                    public List<PlayerEntry> listed() { return List.of(PlayerEntry.of(ALEX, "Alex", null)); }
                    public PlayerEntry self() { return null; }
                };
            }
        });
        // The frames go down the minuit:hud channel, as the loader hands them on.
        PlayerListServer<String> server = new PlayerListServer<>((player, bytes) -> ClientForms.receive("hud", bytes),
                new Vanilla(true));
        server.show("alex", PlayerList.replacing()
                .header(PlayerList.Line.of(Text.lit("Arena")))
                .column(new PlayerList.Column("kills", Text.Style.PLAIN, null))
                .column(new PlayerList.Column("team", Text.Style.MUTED, null))
                .build());
        // Values tie Alex to the card's columns: a number for kills and text for team.
        server.values("alex", List.of(new PlayerList.Number(ALEX, "kills", 7),
                new PlayerList.Said(ALEX, "team", Text.lit("Red"))));

        // After show, ServerPlayerList reports that it asks, and its tip holds the card.
        assertTrue(ServerPlayerList.asks());
        Tip tip = ServerPlayerList.tip();
        // Picks the tip part that wraps a PlayerListPart, the part that draws the rows.
        PlayerListPart rows = tip.parts().stream().filter(p -> p instanceof Tip.Custom c && c.part() instanceof PlayerListPart)
                .map(p -> (PlayerListPart) ((Tip.Custom) p).part()).findFirst().orElseThrow();
        Page page = new Page();
        // Drawn at 0,0 in a width of 200, with white ink for every role.
        rows.draw(page, 0, 0, 200, new TipInk() {
            public int get(Palette.Role role) { return 0xffffffff; }
            public boolean themed() { return false; }
        });
        // Alex's name and both of his values were drawn.
        assertTrue(page.texts.containsAll(List.of("Alex", "7", "Red")), page.texts.toString());

        server.clear("alex");
        // Clearing removes the card, so tip() is null.
        assertNull(ServerPlayerList.tip());
    }

    /** What a vanilla client is shown, recorded. */
    record Vanilla(boolean modded, List<String> shown) implements PlayerListServer.Vanilla<String> {
        /**
         * Each instance gets its own list to collect what is shown.
         */
        Vanilla(boolean modded) { this(modded, new ArrayList<>()); }

        /**
         * Returns the fixed flag, which decides between frames and vanilla output.
         */
        public boolean hasPlayerList(String player) { return modded; }
        public void headerFooter(String player, String header, String footer) { shown.add(header + "|" + footer); }
        /**
         * Appends the column name followed by the map's toString, for example kills{<uuid>=7}.
         */
        public void scores(String player, String column, Map<UUID, Integer> scores) { shown.add(column + scores); }
    }

    @Test
    void aVanillaClientGetsTheHeaderAndTheFirstColumnAsScores() {
        Vanilla vanilla = new Vanilla(false);
        // Any frame fails the test, so only vanilla output is allowed.
        PlayerListServer<String> server = new PlayerListServer<>((player, bytes) -> fail("sent a frame"), vanilla);
        server.show("sam", PlayerList.card()
                .header(PlayerList.Line.of(Text.lit("Arena")))
                .column(new PlayerList.Column("kills", Text.Style.PLAIN, null))
                .footer(PlayerList.Line.of(Text.tr("x.footer", "Good luck")))
                .build());
        // Only the Number value becomes a score; the Said text for the same column adds no entry.
        server.values("sam", List.of(new PlayerList.Number(ALEX, "kills", 7),
                new PlayerList.Said(ALEX, "kills", Text.lit("seven"))));
        // The footer's translated text is shown as its given string, Good luck, and only the first
        // column, kills, is sent as scores.
        assertEquals(List.of("Arena|Good luck", "kills{" + ALEX + "=7}"), vanilla.shown());
    }

    @Test
    void aVanillaClientGetsScoresSentBeforeTheCard() {
        Vanilla vanilla = new Vanilla(false);
        PlayerListServer<String> server = new PlayerListServer<>((player, bytes) -> fail("sent a frame"), vanilla);
        // Values sent before any card are kept and sent out once the card arrives.
        server.values("sam", List.of(new PlayerList.Number(ALEX, "kills", 7)));
        server.show("sam", PlayerList.card().column(new PlayerList.Column("kills", Text.Style.PLAIN, null)).build());
        // A card with no header or footer gives empty strings on both sides of the separator, then
        // the held score.
        assertEquals(List.of("|", "kills{" + ALEX + "=7}"), vanilla.shown());
    }
}
