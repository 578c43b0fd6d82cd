/*
 * Exposes the API version and one shared Features object; on asks MinuitClient whether a feature
 * is on, and turnOn forwards the mod id and feature to FeatureAsks.
 */
package dev.jalvatia.minuit;

import dev.jalvatia.minuit.client.MinuitClient;
import dev.jalvatia.minuit.internal.FeatureAsks;

public final class Minuit {
    public static final String API = String.valueOf("2.1");

    private Minuit() {}

    private static final Features FEATURES = new Features();

    public static Features features() { return FEATURES; }

    /** Which optional features are on, and requests to turn them on. */
    @Incubating
    public static final class Features {
        /**
         * Private, so FEATURES stays the only instance.
         */
        private Features() {}
        @Incubating
        public boolean on(Feature feature) {
            return MinuitClient.on(feature);
        }
        @Incubating
        public void turnOn(String modId, Feature feature) {
            FeatureAsks.ask(modId, feature);
        }
    }
}
