/*
 * Launches standin.Launch with the fabric loader in a separate JVM, feeding it a script file of
 * commands and returning its combined output, which callers search for expected lines.
 */
package dev.jalvatia.minuit.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in launcher ({@code standin.Launch --loader fabric}) in its own JVM, the way the
 * README starts it: every start is a fresh game, as a player restarting the game.
 */
final class Launcher {
    private Launcher() {}

    /**
     * Runs the script in the game dir and returns what the launcher printed; fails when it exits
     * with an error. {@code mods} are extra class-path roots holding other mods' fabric.mod.json
     * (folders under the test resources' {@code standin-fabric/}).
     */
    static String run(Path gameDir, String script, String... mods) throws Exception {
        Files.createDirectories(gameDir);
        // The script file is created beside the game dir, not inside it, so it never shows up
        // among the game's files; this needs gameDir to have a parent.
        Path file = Files.createTempFile(gameDir.getParent(), "script", ".txt");
        Files.writeString(file, script, StandardCharsets.UTF_8);
        List<String> classPath = new ArrayList<>();
        for (String mod : mods) {
            // Each mod name is resolved to its fabric.mod.json resource, and the folder holding it
            // becomes a class-path root; a name with no such folder makes getResource return null
            // and this line throw.
            classPath.add(Path.of(Launcher.class.getResource("/standin-fabric/" + mod + "/fabric.mod.json").toURI()).getParent().toString());
        }
        // The test class path goes last, after the extra mod roots; the surefire property is used
        // when set, otherwise the JVM's own class path.
        classPath.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, classPath),
                "standin.Launch", "--loader", "fabric", "--game-dir", gameDir.toString(), "--script", file.toString())
                .redirectErrorStream(true)
                .start();
        // Reading to the end of the stream blocks until the child closes its output, so the wait
        // below mostly confirms that it has exited.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the assertion message, so a timeout or a non-zero exit shows what the game
        // printed.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), out);
        assertEquals(0, process.exitValue(), out);
        return out;
    }
}
