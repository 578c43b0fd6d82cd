/*
 * String constants naming the capabilities a side can announce in the Hello handshake; they travel
 * as is, so both sides must spell them the same.
 */
package dev.jalvatia.minuit.wire;

/** Capability names exchanged in the handshake. */
public final class Caps {

    public static final String HELLO_1 = "hello/1";

    public static final String FORM_1 = "form/1";

    public static final String FORM_SHOP = "form.shop";

    public static final String FORM_FOOTPRINT = "form.footprint";

    public static final String PLAYERLIST_1 = "playerlist/1";

    private Caps() {}
}
