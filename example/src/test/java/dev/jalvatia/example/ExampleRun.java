/*
 * Writes the script into the game dir and relaunches the launcher through MixinBoot, with every
 * print captured in one buffer. It then restores the streams and the context loader and returns
 * the text. main is where the relaunch comes back in, by this class's name.
 */
package dev.jalvatia.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Launch;
import standin.mixin.MixinBoot;

/**
 * Runs the stand-in launcher in this JVM as its {@code main} does (through {@link MixinBoot}, so the
 * mods' mixins apply), with {@code --loader L --game-dir D --script F}, and gives back everything it
 * printed: the launcher's lines, the mods' logs, the viewers' lines.
 */
public final class ExampleRun {
    private ExampleRun() {}

    static String launch(String loader, Path gameDir, String script) throws Exception {
        // Always named script.txt, so a restart in the same dir overwrites the earlier script.
        Path file = Files.writeString(gameDir.resolve("script.txt"), script);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
        System.setOut(out);
        // Errors share the buffer, so they land among the launcher's lines in the returned text.
        System.setErr(out);
        try {
            MixinBoot.relaunch(new String[] {"--loader", loader, "--game-dir", gameDir.toString(), "--script", file.toString()},
                    ExampleRun.class.getName());
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            // A second launch (a restart with the same game dir) starts again outside the first one's loader.
            Thread.currentThread().setContextClassLoader(oldLoader);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // Echoed to the real output afterwards so the test log still shows the run.
        oldOut.print(text);
        return text;
    }

    /** Inside the mixin class loader: the launcher's run, without its exit. */
    public static void main(String[] args) throws Exception {
        Launch.run(args, System.in, System.out);
    }
}
