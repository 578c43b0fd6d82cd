/*
 * Runs two scripts through the launch helper against one temporary game dir, once for the whole
 * class, and keeps what each run printed. The tests then only look for expected lines in slices of
 * that text. The second script starts on the dir the first one left behind, so it sees whatever
 * was saved there. The per-class lifecycle keeps the fields that play fills alive for every test.
 * Each concrete subclass only names the loader, and a few checks branch on that name.
 */
package dev.jalvatia.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs Minuit does for another mod, from the start: the stand-in launcher
 * loads Minuit and the example on one loader and plays {@code example-jobs.txt} (the same script the
 * README starts by hand); each test reads its job's part of what came out.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ExampleJobs {

    /**
     * Everything the first script printed. after() searches only this, while the restart checks
     * slice the second run's text by hand.
     */
    private String out;
    /** What a second start with the same game dir printed ({@code example-restart.txt}). */
    private String restart;
    /**
     * Kept so that the second play call reuses the directory the first one wrote to.
     */
    private Path gameDir;

    abstract String loader();

    /**
     * The order matters: the restart script must run after the first one, on the same dir.
     */
    @BeforeAll
    void play(@TempDir Path gameDir) throws Exception {
        this.gameDir = gameDir;
        out = play("/example-jobs.txt");
        restart = play("/example-restart.txt");
    }

    private String play(String script) throws Exception {
        // A script missing from the test resources leaves in null, and the run fails there.
        try (InputStream in = ExampleJobs.class.getResourceAsStream(script)) {
            return ExampleRun.launch(loader(), gameDir, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** What came out after the first line containing {@code from}. */
    private String after(String from) {
        // The slice runs from the first occurrence to the end of the output, so an expected line
        // anywhere later still counts. A missing marker fails with a message, rather than
        // substring throwing on -1.
        int at = out.indexOf(from);
        assertTrue(at >= 0, "no \"" + from + "\" in the output");
        return out.substring(at);
    }

    /**
     * Lines may appear in any order within part; the first missing one fails the test with its
     * text.
     */
    private void shows(String part, String... lines) {
        for (String line : lines) {
            assertTrue(part.contains(line), "missing \"" + line + "\"");
        }
    }

    @Test
    void formDrawnAnsweredAndClosedByThePlayer() {
        // Searching from Alex's greeting means the form, each change, the press and the close must
        // all come after it.
        shows(after("greeting Alex (minuit "), "\"Welcome, Alex\"", "\"Music\"", "\"Say hello\"",
                "Alex changed music to Bool[value=false]", "Alex changed volume to Num[value=70]",
                "Alex changed nick to Str[value=Alex]", "Alex changed colour to Num[value=2]", "Alex pressed hello",
                "\"Hello, Alex!\"", "Alex closed the form: PLAYER");
    }

    @Test
    void shopPaysThenRefusesPastTheBalance() {
        // The checkout shows the balance node's coins; the shop refreshes them after the purchase, and the cart is
        // then refused on the client.
        shows(after("\"Buy these?\""), "\"Balance\"", "\"100\"", "Alex paid 60 for [1 apple]");
        // Starting this search at the payment makes sure the shortfall shows after the purchase,
        // not before it.
        shows(after("Alex paid 60 for [1 apple]"), "\"10 coins missing\"");
    }

    @Test
    void formClosedByTheServer() {
        // Steve's close is read from the first run and Alex's from the restart. There the slice
        // ends at the next key command, so only the close's own output is checked.
        shows(after("Steve pressed close"), "dialog for Steve cleared", "Steve closed the form: SERVER");
        // Alex's form screen goes when the server closes it.
        shows(restart.substring(restart.indexOf("Alex pressed close"), restart.indexOf("> key j")), "Alex closed the form: SERVER",
                "screen: none");
    }

    @Test
    void footprintPieceMovedAndConfirmed() {
        shows(after("Alex moved gem to 3,2: PLACE"), "item 126,119 minecraft:emerald");
    }

    @Test
    void playerWithoutMinuitGetsTheFormAsADialog() {
        shows(after("greeting Steve (no minuit hello)"), "dialog for Steve: {", "\"title\":{\"text\":\"Welcome, Steve\"}",
                "\"minuit_session\":", "\"minuit_checkout\":\"cart\"");
    }

    @Test
    void dialogAnswerComesBackAsAChangeAndAPress() {
        shows(after("> answer Steve minuit:form"), "Steve changed music to Bool[value=false]", "Steve pressed hello",
                "dialog for Steve: {", "{\"text\":\"Hello, Steve!\"}");
    }

    @Test
    void bagMenuMergesTurnsAndPlacesPieces() {
        shows(after("screen: dev.jalvatia.example.ExampleBagScreen \"Example bag\""), "item 133,64 minecraft:iron_sword",
                "item 169,55 minecraft:emerald", "item 187,91 minecraft:emerald");
        // The two emeralds are one stack of 2; the sword lies turned across two cells of the bottom row.
        shows(after("> key key.minuit.turn"), "item 169,55 minecraft:emerald", "\"2\"", "item 142,91 minecraft:iron_sword");
    }

    @Test
    void playerListCardReachesBothClients() {
        shows(after("greeting Steve (no minuit hello)"), "header=Minuit example, footer=Spend your coins in the welcome form",
                "owner=Steve, objectiveName=minuit_list, score=100");
        shows(after("> key tab down"), "\"Minuit\"", "\"example\"", "\"Alex\"", "minecraft:gold_nugget", "\"40\"");
    }

    @Test
    void pickerListsTheExampleUnderModsAskingForFeatures() {
        shows(after("> key key.minuit.themes"), "\"Minuit Example\"", "\"Asks for: Themed player list,\"", "\"Chat bubbles\"");
    }

    @Test
    void recipeViewersKeepOffTheKitsExtraArea() {
        // Searched in the whole first output, since these lines carry no marker to start from.
        shows(out, "jei: plugin minuit:viewers", "rei: client plugin dev.jalvatia.minuit.client.MinuitReiPlugin");
        shows(after("> open chest"), "Example chest", "jei: extra area ", "rei: exclusion zone ");
    }

    @Test
    void chestKitDrawsCarriesAndQuickMovesItems() {
        // Each step is sought from its own script line, so the apple's position is checked after
        // the give, then after the click, then after the shift key line.
        shows(after("> give minecraft:apple 3"), "item 133,179 minecraft:apple");
        shows(after("> click 141 62"), "item 133,54 minecraft:apple");
        shows(after("> key shift up"), "item 277,179 minecraft:apple");
    }

    @Test
    void exampleKeyReboundInItsRowIsBackAfterARestart() {
        shows(after("> key key.minuit_example.keys"), "screen: dev.jalvatia.example.ExampleKeyScreen");
        // Forge and NeoForge keep the Ctrl the row took, and the row names it: J alone opens nothing there.
        String bare = restart.substring(restart.indexOf("> key j"), restart.indexOf("> key control+j"));
        // On fabric, bare J must open the screen, and on the other loaders it must not; one
        // assertEquals covers both cases.
        assertEquals(loader().equals("fabric"), bare.contains("screen: dev.jalvatia.example.ExampleKeyScreen"));
        shows(restart.substring(restart.indexOf("> key control+j")), "screen: dev.jalvatia.example.ExampleKeyScreen",
                "\"Open this screen\"", loader().equals("fabric") ? "\"J\"" : "\"Ctrl + J\"");
    }

    @Test
    void worldTagsAimedTakeAttackUseAndScroll() {
        shows(after("> spawn Bob"), "level: text \"Count: 0\"", "\"Bob\"", "\"Scroll to count\"", "counter tag attacked",
                "counter tag used", "counter tag scrolled to 1", "level: text \"Count: 1\"", "\"Attack or use\"",
                "tag over Bob attacked", "tag over Bob used");
    }
}
