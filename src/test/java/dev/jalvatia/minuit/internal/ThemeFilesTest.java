/*
 * Tests assembling theme families from resource entries with ThemeFiles.assemble. Each entry
 * carries an id, a namespace, a path under minuit/ and the file text. Shared chromas lie under
 * chromas/ and a family's own chroma files lie beside its family.json in themes/<id>/. A file that
 * fails to read is reported through the log callback, in entry order, and dropped without stopping
 * the rest.
 */
package dev.jalvatia.minuit.internal;

import dev.jalvatia.minuit.theme.ThemeChoice;
import dev.jalvatia.minuit.theme.ThemeFamily;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Theme files become families; a bad file is reported and skipped, the others load. */
class ThemeFilesTest {
    private static ThemeFiles.Entry entry(String namespace, String path, String text) {
        // Builds the id as "namespace:minuit/path", the same form the warnings quote.
        return new ThemeFiles.Entry(namespace + ":minuit/" + path, namespace, path, text);
    }

    @Test
    void familiesAssembleFromEntriesAndBadFilesAreReportedAndSkipped() throws Exception {
        // The built-in teal chroma serves as a known valid chroma file, so the test's own entries
        // need not spell one out.
        String teal = Files.readString(BuiltInThemes.dir().resolve("chromas/teal.json"));
        List<String> log = new ArrayList<>();
        List<ThemeFamily> families = ThemeFiles.assemble(List.of(
                entry("pack", "chromas/teal.json", teal),
                entry("pack", "themes/reef/family.json", "{\"style\": \"slate\", \"order\": 3, \"chromas\": [\"teal\"]}"),
                entry("pack", "themes/reef/coral.json", teal.replace("\"order\": 20", "\"order\": 1")),
                entry("pack", "chromas/broken.json", "{\"variants\": {\"light\": "),
                entry("pack", "themes/odd/family.json", "{\"style\": \"paisley\"}"),
                entry("pack", "chromas/half.json", "{\"variants\": {\"light\": {\"frame\": \"#123456\"}}}")), log::add);

        // The odd family names an unknown style, paisley, so reef is the only family that
        // survives.
        assertEquals(List.of("reef"), families.stream().map(ThemeFamily::id).toList());
        ThemeFamily reef = families.get(0);
        // The recommended shared chroma comes first, then the family's own.
        assertEquals(List.of("teal", "coral"), reef.chromas().stream().map(ThemeFamily.Chroma::id).toList());
        // The shared teal chroma, listed in reef's chromas array, is placed first, ahead of reef's
        // own coral, even though coral's order is set to 1.
        assertNotNull(reef.chroma("teal").palette(ThemeChoice.Variant.DARK));
        // Exactly three warnings, in entry order: the truncated JSON, the unknown style, and the
        // half chroma, whose light variant has a frame but no frameDark.
        assertEquals(3, log.size(), String.join("\n", log));
        assertTrue(log.get(0).contains("chromas/broken.json") && log.get(0).contains("not valid JSON"), log.get(0));
        assertTrue(log.get(1).contains("themes/odd/family.json") && log.get(1).contains("paisley"), log.get(1));
        assertTrue(log.get(2).contains("chromas/half.json") && log.get(2).contains("variants.light.frameDark: missing"), log.get(2));
    }

    @Test
    void familyOverridesAndPrivateFamiliesFollowTheirRules() throws Exception {
        String teal = Files.readString(BuiltInThemes.dir().resolve("chromas/teal.json"));
        List<String> log = new ArrayList<>();
        // The only family built is den, so index 0 is it.
        ThemeFamily family = ThemeFiles.assemble(List.of(
                entry("minuit", "chromas/teal.json", teal),
                entry("pack", "themes/den/family.json", """
                        {"style": "slate", "private": true, "chromas": ["teal", "gone"],
                         "override": {"dark": {"surface": "#80", "text": "#010203"}}}
                        """)), log::add).get(0);

        // Only the pack that shipped a private family may use it.
        assertEquals("pack", family.owner());
        // Owner is the namespace of the entry that shipped the private family. The missing
        // recommended chroma "gone" is logged and skipped; the family still loads with teal.
        assertEquals(List.of("minuit theme family den: recommended chroma gone not found"), log);
        var plain = ThemeFiles.chroma(teal).dark();
        var dark = family.chroma("teal").palette(ThemeChoice.Variant.DARK);
        // "#AA" swaps the alpha alone; a full colour replaces the role.
        assertEquals(0x80000000 | plain.surface() & 0xFFFFFF, dark.surface());
        // A full six-digit colour replaces the role, with full alpha added.
        assertEquals(0xFF010203, dark.text());
        // Roles the override does not name keep the plain chroma's value.
        assertEquals(plain.frame(), dark.frame());
        // A light palette has no dark override laid on it.
        assertEquals(ThemeFiles.chroma(teal).light(), family.chroma("teal").palette(ThemeChoice.Variant.LIGHT));
    }
}
