package dev.jalvatia.minuit.internal.compat;

/**
 * Whether the screen being viewed shows add-ons.
 */
@FunctionalInterface
public interface ViewerSurface {

    /**
     * Asked of whatever screen is being viewed at the moment.
     */
    boolean showsAddons();
}
