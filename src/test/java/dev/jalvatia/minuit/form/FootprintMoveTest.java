/*
 * Opens a form with a 4x4 footprints grid holding one sword and sends piece moves encoded as field
 * changes. A move stands only when the handler writes the new pieces back with session.pieces.
 * Otherwise the server sends a patch that resets the grid to its current pieces. The confirming
 * patch echoes the change's sequence number as its ack.
 */
package dev.jalvatia.minuit.form;

import dev.jalvatia.minuit.wire.FootprintWire;
import dev.jalvatia.minuit.wire.InputMessage;
import dev.jalvatia.minuit.wire.ScreenMessage;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Footprints in a form: a piece moved on a footprints grid, confirmed by the handler or snapped back. */
class FootprintMoveTest {

    /**
     * Size, item, colour and label are fixed, so only col and row vary between the swords built
     * here.
     */
    static FootprintWire.Piece sword(int col, int row) {
        return new FootprintWire.Piece("sword", col, row, 1, 3, false, new Image.Item("minecraft:iron_sword"),
                1, 0, 0xffffffff, Text.lit("Sword"), List.of());
    }

    @Test
    void aMoveTheHandlerAnswersStandsAndOneItIgnoresSnapsBack() {
        List<byte[]> sent = new ArrayList<>();
        FormServer<String> server = new FormServer<>((player, bytes) -> sent.add(bytes));
        Form form = Form.custom("test:bag").footprints("bag", 4, 4, List.of(sword(0, 0))).build();
        // Moves into the first column are allowed; the others are ignored.
        FormHandler handler = new FormHandler() {
            public void moved(FormSession session, String id, FootprintWire.Move move) {
                // Only targets in column 0 are accepted; a move is ignored simply by writing
                // nothing back.
                if (move.col() == 0) {
                    session.pieces(id, List.of(sword(move.col(), move.row())));
                }
            }
        };
        FormSession session = server.open("alex", form, handler);

        // Moves the sword to column 0, row 1, with an empty target grid, unlike the later move to
        // chest.
        byte[] down = FootprintWire.move(new FootprintWire.Move("sword", "", 0, 1, false, FootprintWire.Mode.MOVE));
        server.receive("alex", new InputMessage.Change(session.id(), 1, "bag", down).encode());
        assertEquals(List.of(sword(0, 1)), FootprintWire.readPieces(session.field("bag", FootprintWire.PIECES)));
        // The confirming patch is the second to last frame, so one more frame is sent after it.
        ScreenMessage.Patch confirmed = (ScreenMessage.Patch) ScreenMessage.decode(sent.get(sent.size() - 2));
        // The ack echoes sequence number 1 from the change.
        assertEquals(1, confirmed.ack());
        assertEquals(List.of(sword(0, 1)), FootprintWire.readPieces(confirmed.sets().get(0).value()));

        byte[] right = FootprintWire.move(new FootprintWire.Move("sword", "", 2, 1, false, FootprintWire.Mode.MOVE));
        server.receive("alex", new InputMessage.Change(session.id(), 2, "bag", right).encode());
        // The move to column 2 is ignored, so the last frame resets the pieces to the sword still
        // standing at 0,1.
        ScreenMessage.Patch snapped = (ScreenMessage.Patch) ScreenMessage.decode(sent.get(sent.size() - 1));
        assertEquals(FootprintWire.PIECES, snapped.sets().get(0).tag());
        assertEquals(List.of(sword(0, 1)), FootprintWire.readPieces(snapped.sets().get(0).value()));

        // A move to a grid that is not on the screen snaps back without asking the handler.
        byte[] away = FootprintWire.move(new FootprintWire.Move("sword", "chest", 0, 0, false, FootprintWire.Mode.MOVE));
        int before = sent.size();
        server.receive("alex", new InputMessage.Change(session.id(), 3, "bag", away).encode());
        // Exactly one frame, the snap back, is sent, and the pieces are unchanged.
        assertEquals(before + 1, sent.size());
        assertEquals(List.of(sword(0, 1)), FootprintWire.readPieces(session.field("bag", FootprintWire.PIECES)));
    }
}
