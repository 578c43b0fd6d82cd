/*
 * Runs every ExampleJobs check with the loader named fabric.
 */
package dev.jalvatia.example;

/** The example's jobs on Fabric. */
class FabricExampleTest extends ExampleJobs {
    @Override
    String loader() {
        return "fabric";
    }
}
