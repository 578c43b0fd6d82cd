/*
 * Runs every ExampleJobs check with the loader named forge.
 */
package dev.jalvatia.example;

/** The example's jobs on Forge. */
class ForgeExampleTest extends ExampleJobs {
    @Override
    String loader() {
        return "forge";
    }
}
