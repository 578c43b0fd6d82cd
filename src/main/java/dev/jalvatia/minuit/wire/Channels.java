/*
 * String constants naming the channels of this protocol under its namespace; the values are sent
 * as is, so both sides must agree on them.
 */
package dev.jalvatia.minuit.wire;

/** Channel names under the {@link #NAMESPACE} namespace. */
public final class Channels {

    public static final String NAMESPACE = "minuit";
    public static final String HELLO = "hello";
    public static final String SCREEN = "screen";
    public static final String INPUT = "input";

    public static final String HUD = "hud";

    private Channels() {}
}
