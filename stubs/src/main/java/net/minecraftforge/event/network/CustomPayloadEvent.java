// Stand-in for Forge (loader): a custom payload arrived on a channel: its bytes and where it came from.
package net.minecraftforge.event.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    /** Where a payload came from and how it is handled. */
    public static final class Context {
        private final ServerPlayer sender;
        private boolean handled;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent it (server side), null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the task on the receiving side's main thread: the client's at its next task run, the server's through its executor. */
        public void enqueueWork(Runnable task) {
            if (sender == null) Minecraft.getInstance().execute(task);
            else sender.getServer().execute(task);
        }

        public void setPacketHandled(boolean handled) {
            this.handled = handled;
        }

        public boolean getPacketHandled() {
            return handled;
        }
    }

    private final FriendlyByteBuf payload;
    private final Context source;

    public CustomPayloadEvent(FriendlyByteBuf payload, Context source) {
        this.payload = payload;
        this.source = source;
    }

    public FriendlyByteBuf getPayload() {
        return payload;
    }

    public Context getSource() {
        return source;
    }
}
