/*
 * Feeds Handshakes hello bytes keyed by player UUID, then checks what MinuitServer, ServerForms
 * and Handshakes report. Handshakes is used only through static calls, so each test makes fresh
 * random UUIDs that no earlier record can match. The checks cover a join, a malformed hello, a
 * leave, an older client and a client that never sent a hello.
 */
package dev.jalvatia.minuit.server;

import com.mojang.authlib.GameProfile;
import dev.jalvatia.minuit.internal.Handshakes;
import dev.jalvatia.minuit.internal.game.ServerForms;
import dev.jalvatia.minuit.wire.Hello;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The client's hello recorded on join, its caps answered, forgotten on leave. */
class HandshakeTest {

    /**
     * Each call builds its own server and level, and the profile gets a random UUID.
     */
    static ServerPlayer player(String name) {
        MinecraftServer server = new MinecraftServer();
        return new ServerPlayer(server, new ServerLevel(server), new GameProfile(UUID.randomUUID(), name));
    }

    @Test
    void theHelloIsRecordedAnsweredAndForgotten() {
        ServerPlayer alex = player("Alex");
        List<String> warnings = new ArrayList<>();
        // Before any hello there is no client record.
        assertTrue(MinuitServer.client(alex).isEmpty());

        // The client's own hello carries every cap, so forms, shop and player list all turn on.
        Handshakes.received(alex.getUUID(), Handshakes.clientHello(), warnings::add);
        assertTrue(MinuitServer.client(alex).orElseThrow().has("form.footprint"));
        assertTrue(ServerForms.hasForms(alex));
        assertTrue(Handshakes.hasShop(alex.getUUID()));
        assertTrue(Handshakes.hasPlayerList(alex.getUUID()));

        // A broken hello is reported and the earlier one kept.
        Handshakes.received(alex.getUUID(), new byte[] {1, 100}, warnings::add);
        // The malformed two-byte hello adds exactly one warning and does not touch the stored
        // record.
        assertEquals(1, warnings.size());
        assertTrue(ServerForms.hasForms(alex));

        // A leave drops the record, so every query goes back to empty or false.
        Handshakes.left(alex.getUUID());
        assertTrue(MinuitServer.client(alex).isEmpty());
        assertFalse(ServerForms.hasForms(alex));
    }

    @Test
    void onlyAClientWithFormsButNoShopLacksTheShop() {
        UUID old = UUID.randomUUID();
        UUID none = UUID.randomUUID();
        // Only hello/1 and form/1 are declared. Passing fail as the warning sink makes any warning
        // fail the test.
        Handshakes.received(old, new Hello(1, "0.9", List.of("hello/1", "form/1")).encode(), warning -> fail(warning));
        assertTrue(Handshakes.hasForms(old));
        assertFalse(Handshakes.hasShop(old));
        assertFalse(Handshakes.hasPlayerList(old));
        // A vanilla client (no hello) has no forms, so it is never served a downgraded shop.
        assertFalse(Handshakes.hasForms(none));
        // A UUID with no record reports a shop but no forms.
        assertTrue(Handshakes.hasShop(none));
    }
}
