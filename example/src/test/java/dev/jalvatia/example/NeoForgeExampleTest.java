/*
 * Runs every ExampleJobs check with the loader named neoforge.
 */
package dev.jalvatia.example;

/** The example's jobs on NeoForge. */
class NeoForgeExampleTest extends ExampleJobs {
    @Override
    String loader() {
        return "neoforge";
    }
}
