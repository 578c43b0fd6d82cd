/*
 * Holds constant strings identifying one key category; its language key is built from the
 * namespace and path.
 */
package dev.jalvatia.minuit.internal;

/** The Minuit key category's identity. */
public final class KeyCategory {

    public static final String NAMESPACE = "minuit";
    public static final String PATH = NAMESPACE;
    /**
     * PATH equals NAMESPACE, so this evaluates to "key.category.minuit.minuit".
     */
    public static final String LANG_KEY = "key.category." + NAMESPACE + "." + PATH;

    private KeyCategory() {}
}
