/*
 * Encodes HUD messages for a player list card: Set sends a whole card, Values sends per-player
 * cell values keyed by column id, and Clear removes the card. Every message starts with its op as
 * a varint. decode dispatches on the op, reads that op's payload, then requires that no bytes
 * remain. Both directions keep a message within Limits.HUD_BYTES: decode refuses larger input
 * before parsing, and encode goes through checked. Texts are written with their HUD style values.
 */
package dev.jalvatia.minuit.wire;

import dev.jalvatia.minuit.form.Text;
import dev.jalvatia.minuit.hud.PlayerList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** One HUD instruction, set a card, refresh values, remove a card, each op on its varint before its payload. */
public sealed interface HudMessage permits HudMessage.Set, HudMessage.Values, HudMessage.Clear {

    /**
     * Op numbers, each the first varint of an encoded message.
     */
    int SET = 0;
    int VALUES = 1;
    int CLEAR = 2;

    byte[] encode();

    /** Partial reads are malformed: the op's payload names every byte it owns. */
    static HudMessage decode(byte[] bytes) {
        // Oversized input is refused before any parsing starts.
        if (bytes.length > Limits.HUD_BYTES) {
            throw new WireException(bytes.length + " bytes, cap 65536");
        }
        ByteReader in = new ByteReader(bytes);
        int op = in.varint();
        try {
            HudMessage message = switch (op) {
                case SET -> {
                    // Set layout: the replace flag, header lines, columns, then footer lines,
                    // matching Set.encode.
                    boolean replace = in.bool();
                    List<PlayerList.Line> header = readLines(in);
                    int count = Fields.count(in, Limits.HUD_COLUMNS, "columns");
                    List<PlayerList.Column> columns = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        String id = in.str(Limits.COLUMN_ID);
                        // Each column is its id, a style byte, and a flag telling whether an image
                        // follows; without one, the column's image is null.
                        Text.Style style = WireEnums.of(Text.Style.values(), in.u8(), "style");
                        columns.add(new PlayerList.Column(id, style, in.bool() ? Fields.readImage(in) : null));
                    }
                    yield new Set(new PlayerList(replace, header, columns, readLines(in)));
                }
                case VALUES -> {
                    int count = Fields.count(in, Limits.HUD_VALUES, "values");
                    List<PlayerList.Value> values = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        UUID player = in.uuid();
                        String column = in.str(Limits.COLUMN_ID);
                        // Each value is a player UUID, a column id and a tag: 0 for a signed
                        // number as a zigzag varint, 1 for a text.
                        int tag = in.u8();
                        values.add(switch (tag) {
                            case 0 -> new PlayerList.Number(player, column, in.svarint());
                            case 1 -> new PlayerList.Said(player, column, Fields.readText(in, 1));
                            default -> throw new WireException("value tag " + tag);
                        });
                    }
                    yield new Values(values);
                }
                // Clear has no payload, so its whole encoding is the single op byte.
                case CLEAR -> new Clear();
                default -> throw new WireException("hud op " + op);
            };
            return Fields.end(in, message);
        } catch (IllegalArgumentException e) {
            throw new WireException(e.getMessage());
        }
    }

    public record Set(PlayerList card) implements HudMessage {
        @Override
        public byte[] encode() {
            ByteWriter out = new ByteWriter().varint(SET).bool(card.replace());
            writeLines(out, card.header());
            out.varint(card.columns().size());
            for (PlayerList.Column column : card.columns()) {
                // The style goes as its HUD wire value, and a presence flag precedes the optional
                // image.
                out.str(column.id(), Limits.COLUMN_ID).u8(column.style().wire()).bool(column.image() != null);
                if (column.image() != null) {
                    Fields.writeImage(out, column.image());
                }
            }
            writeLines(out, card.footer());
            // checked keeps the encoded card within the size decode accepts.
            return checked(out.toBytes());
        }
    }

    public record Values(List<PlayerList.Value> values) implements HudMessage {
        public Values {
            // Copied and capped at construction, so encode never meets more than Limits.HUD_VALUES
            // values.
            values = List.copyOf(values);
            if (values.size() > Limits.HUD_VALUES) {
                throw new WireException(values.size() + " values, cap 1024");
            }
        }

        @Override
        public byte[] encode() {
            ByteWriter out = new ByteWriter().varint(VALUES).varint(values.size());
            for (PlayerList.Value value : values) {
                out.uuid(value.player()).str(value.column(), Limits.COLUMN_ID);
                if (value instanceof PlayerList.Number number) {
                    out.u8(0).svarint(number.value());
                } else {
                    // Any value that is not a Number is written as Said, under tag 1.
                    out.u8(1);
                    Fields.writeText(out, ((PlayerList.Said) value).text(), 1, true);
                }
            }
            return checked(out.toBytes());
        }
    }

    public record Clear() implements HudMessage {
        @Override
        public byte[] encode() {
            return new ByteWriter().varint(CLEAR).toBytes();
        }
    }

    private static void writeLines(ByteWriter out, List<PlayerList.Line> lines) {
        // Lines layout: a line count, then for each line a part count and its parts, tagged 0 for
        // text and 1 for an image.
        out.varint(lines.size());
        for (PlayerList.Line line : lines) {
            out.varint(line.parts().size());
            for (PlayerList.Part part : line.parts()) {
                if (part instanceof PlayerList.Words words) {
                    out.u8(0);
                    Fields.writeText(out, words.text(), 1, true);
                } else {
                    out.u8(1);
                    Fields.writeImage(out, ((PlayerList.Icon) part).image());
                }
            }
        }
    }

    private static List<PlayerList.Line> readLines(ByteReader in) {
        // Line and part counts are capped on read before lists are sized from them.
        int count = Fields.count(in, Limits.HUD_LINES, "lines");
        List<PlayerList.Line> lines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int parts = Fields.count(in, Limits.LINE_PARTS, "line parts");
            List<PlayerList.Part> line = new ArrayList<>(parts);
            for (int j = 0; j < parts; j++) {
                int tag = in.u8();
                line.add(switch (tag) {
                    case 0 -> new PlayerList.Words(Fields.readText(in, 1));
                    case 1 -> new PlayerList.Icon(Fields.readImage(in));
                    default -> throw new WireException("line part tag " + tag);
                });
            }
            lines.add(new PlayerList.Line(line));
        }
        return lines;
    }

    private static byte[] checked(byte[] bytes) {
        if (bytes.length > Limits.HUD_BYTES) {
            throw new WireException(bytes.length + " bytes, cap 65536");
        }
        return bytes;
    }
}
