/*
 * Finds the folder the built-in theme files ship in by resolving one known resource to a path, so
 * tests can read those files straight from disk or load them as a theme source.
 */
package dev.jalvatia.minuit.internal;

import java.net.URISyntaxException;
import java.nio.file.Path;

/** Where minuit's own theme files lie on the test class path. */
final class BuiltInThemes {
    private BuiltInThemes() {
    }

    /** The {@code assets/minuit/minuit} folder the built-in theme files ship in. */
    static Path dir() {
        try {
            // The bedrock family file lies in themes/bedrock, so three getParent calls climb from
            // the file to bedrock, then themes, then the folder that holds them; Path.of needs a
            // file URI, so the resources must be plain files on disk.
            return Path.of(BuiltInThemes.class.getResource("/assets/minuit/minuit/themes/bedrock/family.json").toURI())
                    .getParent().getParent().getParent();
        } catch (URISyntaxException e) {
            // A resource URL that is not a valid URI becomes an unchecked failure, so the calling
            // test stops at once.
            throw new IllegalStateException(e);
        }
    }
}
