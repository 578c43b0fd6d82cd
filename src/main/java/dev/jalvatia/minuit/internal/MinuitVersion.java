/*
 * Holds two string constants, the version and a licence notice, in a class with no instances.
 */
package dev.jalvatia.minuit.internal;

/**
 * The version of minuit.
 */
public final class MinuitVersion
{
    public static final String VERSION = "3.0.1";

    public static final String FAIR_USE =
            "minuit is under the PolyForm Shield License 1.0.0 and made to be integrated in mods. " +
            "Its author asks that it is not copied, decompiled or reimplemented to compete with it or " +
            "to drop its attribution: see FAIR_USE.md in this jar.";

    /**
     * Private and empty, so the class is never instantiated.
     */
    private MinuitVersion() {}
}
