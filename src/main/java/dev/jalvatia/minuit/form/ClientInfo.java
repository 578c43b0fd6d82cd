/*
 * An immutable handshake record whose caps list is copied into an unmodifiable list, so has()
 * always sees the caps as constructed.
 */
package dev.jalvatia.minuit.form;

import java.util.List;

/** What a player's client declared in its handshake: protocol, version and capabilities. */
public record ClientInfo(int protocol, String version, List<String> caps) {

    public ClientInfo {
        caps = List.copyOf(caps);
    }

    /** Whether the client declared the capability, such as {@code form/1}. */
    public boolean has(String cap) {
        return caps.contains(cap);
    }
}
