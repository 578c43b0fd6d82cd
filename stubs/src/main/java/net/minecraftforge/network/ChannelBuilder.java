// Stand-in for Forge (loader): builds a named network channel.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;
    private int protocolVersion;
    private boolean optional;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        protocolVersion = version;
        return this;
    }

    /** A peer without this channel may still connect. */
    public ChannelBuilder optional() {
        optional = true;
        return this;
    }

    public EventNetworkChannel eventNetworkChannel() {
        return EventNetworkChannel.register(name, protocolVersion, optional);
    }
}
