/*
 * Encodes the footprints widget: a list of grid pieces, and Move answers that describe a piece
 * being moved. Pieces are written field by field in a fixed order and read back in the same order.
 * On read, every count, side, position and rarity is range-checked, and the text and image
 * encodings come from Fields. listed turns a piece list into a single Text of at most MAX_LORE
 * lines for display.
 */
package dev.jalvatia.minuit.wire;

import dev.jalvatia.minuit.form.Image;
import dev.jalvatia.minuit.form.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The footprints-screen dialect: the pieces on a grid and the moves made on them. */
public final class FootprintWire {

    /**
     * Field tags for this kind. They overlap the per-kind tags in Fields, and the widget kind
     * selects which meaning applies.
     */
    public static final int COLS = 16;
    public static final int ROWS = 17;
    public static final int BLOCKED = 18;
    public static final int TURNING = 19;

    public static final int PIECES = 20;

    public static final int MAX_CELLS = 1024;
    public static final int MAX_PIECES = 1024;
    /**
     * A piece spans 1 to MAX_SIDE cells each way, enforced on read by side.
     */
    public static final int MAX_SIDE = 8;
    public static final int MAX_LORE = 8;

    /** One grid piece as placed, with its size, look, count and tooltip text. */
    public record Piece(String id, int col, int row, int w, int h, boolean turned, Image image, long count, int rarity,
            int argb, Text name, List<Text> lore) {
        public Piece {
            // List.copyOf makes the lore immutable and rejects null lines.
            lore = List.copyOf(lore);
        }
    }

    /** How a move was made; sent as its ordinal. */
    public enum Mode { MOVE, QUICK_MOVE, THROW }

    /** A move answer: the piece by id, the grid and cell it goes to, and whether it is turned. */
    public record Move(String pieceId, String targetGrid, int col, int row, boolean turned, Mode mode) {}

    private FootprintWire() {}

    public static byte[] pieces(List<Piece> pieces) {
        if (pieces.size() > MAX_PIECES) {
            throw new WireException(pieces.size() + " pieces, cap " + MAX_PIECES);
        }
        ByteWriter out = new ByteWriter().varint(pieces.size());
        for (Piece p : pieces) {
            if (p.lore().size() > MAX_LORE) {
                throw new WireException(p.lore().size() + " lore lines, cap " + MAX_LORE);
            }
            // Id capped at 32 characters, then column, row, width and height as plain varints,
            // then the turned flag.
            out.str(p.id(), 32).varint(p.col()).varint(p.row()).varint(p.w()).varint(p.h()).bool(p.turned());
            Fields.writeImage(out, p.image());
            // The count is a varlong, so ByteWriter refuses a negative count. The rarity goes as a
            // single byte.
            out.varlong(p.count()).u8(p.rarity());
            // The colour as four bytes, alpha first, high to low; u8 masks each to eight bits.
            out.u8(p.argb() >>> 24).u8(p.argb() >>> 16 & 0xff).u8(p.argb() >>> 8 & 0xff).u8(p.argb() & 0xff);
            Fields.writeText(out, p.name(), 1);
            out.varint(p.lore().size());
            for (Text line : p.lore()) {
                Fields.writeText(out, line, 1);
            }
        }
        return out.toBytes();
    }

    /** Every count a byte can make large is capped before anything is sized from it. */
    public static List<Piece> readPieces(byte[] value) {
        ByteReader in = new ByteReader(value);
        int count = Fields.count(in, MAX_PIECES, "pieces");
        List<Piece> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String id = in.str(32);
            // Columns and rows above 1024 are refused on read.
            int col = Fields.count(in, 1024, "col");
            int row = Fields.count(in, 1024, "row");
            int w = side(in);
            int h = side(in);
            boolean turned = in.bool();
            Image image = Fields.readImage(in);
            long n = in.varlong();
            int rarity = in.u8();
            // Rarity must be 0 to 4.
            if (rarity > 4) {
                throw new WireException("rarity " + rarity);
            }
            // Java evaluates the operands left to right, so the four bytes are consumed in the
            // order written. A top byte of 0x80 or more gives a negative int, matching the signed
            // value that was written.
            int argb = in.u8() << 24 | in.u8() << 16 | in.u8() << 8 | in.u8();
            Text name = Fields.readText(in, 1);
            int lines = Fields.count(in, MAX_LORE, "lore");
            List<Text> lore = new ArrayList<>(lines);
            for (int l = 0; l < lines; l++) {
                lore.add(Fields.readText(in, 1));
            }
            out.add(new Piece(id, col, row, w, h, turned, image, n, rarity, argb, name, lore));
        }
        return Fields.end(in, out);
    }

    /** The pieces as text lines of name, count and size; past eight, the last line counts the rest. */
    public static Text listed(List<Piece> pieces) {
        // With up to eight pieces all are shown. Beyond that seven are shown and an eighth line
        // counts the rest, so ten pieces give seven lines and "3 more".
        int shown = pieces.size() <= MAX_LORE ? pieces.size() : MAX_LORE - 1;
        List<Text> lines = new ArrayList<>(MAX_LORE);
        for (int i = 0; i < shown; i++) {
            Piece p = pieces.get(i);
            lines.add(Text.tr("minuit.footprint.piece", "%s x%s, %sx%s", p.name(),
                    Text.lit(Long.toString(p.count())), Text.lit(Integer.toString(p.w())),
                    Text.lit(Integer.toString(p.h()))));
        }
        if (shown < pieces.size()) {
            lines.add(Text.tr("minuit.footprint.more", "%s more", Text.lit(Integer.toString(pieces.size() - shown))));
        }
        // An empty key whose fallback is one "%s" per line joined by newlines, with the lines as
        // arguments, so the result never holds more than MAX_LORE arguments.
        return new Text.Tr("", String.join("\n", Collections.nCopies(lines.size(), "%s")), lines,
                Text.Style.PLAIN);
    }

    private static int side(ByteReader in) {
        int v = in.varint();
        if (v < 1 || v > MAX_SIDE) {
            throw new WireException("piece side " + v);
        }
        return v;
    }

    public static byte[] move(Move m) {
        // Layout: piece id and target grid (each at most 32 characters), column, row, turned flag,
        // then the mode's ordinal. Reordering Mode changes what each ordinal means on the wire.
        return new ByteWriter().str(m.pieceId(), 32).str(m.targetGrid(), 32).varint(m.col()).varint(m.row())
                .bool(m.turned()).u8(m.mode().ordinal()).toBytes();
    }

    public static Move readMove(byte[] value) {
        ByteReader in = new ByteReader(value);
        String id = in.str(32);
        String target = in.str(32);
        // Same 1024 cap as piece positions. The mode byte must index Mode.values().
        int col = Fields.count(in, 1024, "col");
        int row = Fields.count(in, 1024, "row");
        boolean turned = in.bool();
        Mode mode = WireEnums.of(Mode.values(), in.u8(), "move mode");
        return Fields.end(in, new Move(id, target, col, row, turned, mode));
    }
}
