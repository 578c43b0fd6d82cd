/*
 * Encodes and decodes widget field values. Each public pair turns one value into a standalone byte
 * array and back, and the read side insists through end that no byte is left over. The
 * package-private writeText, readText, writeImage, readImage and count work on a shared reader or
 * writer, so FootprintWire and HudMessage can embed the same encodings inside larger messages.
 * Texts nest through their arguments, with depth counted from 1 so recursion stays bounded, and
 * every count is capped before a list is sized from it.
 */
package dev.jalvatia.minuit.wire;

import dev.jalvatia.minuit.form.Image;
import dev.jalvatia.minuit.form.Role;
import dev.jalvatia.minuit.form.Text;

import java.util.ArrayList;
import java.util.List;

/** Per-kind field tags and their value encodings, written and read here and nowhere else. */
public final class Fields {

    public static final int FALLBACK = 1;
    public static final int CHILDREN = 2;
    public static final int VISIBLE = 3;
    public static final int ENABLED = 4;
    public static final int TOOLTIP = 5;
    public static final int LABEL = 6;

    public static final int WEIGHT = 7;

    /**
     * From 16 up, tags mean different things per widget kind, so several names share a number and
     * the kind decides which one is meant.
     */
    public static final int VALUE = 16;
    public static final int GAP = 16;
    public static final int OPEN = 16;
    public static final int LINES = 16;
    public static final int ROLE = 16;
    public static final int FRACTION = 16;
    public static final int COLUMNS = 16;
    public static final int IMAGE = 17;
    public static final int MIN = 17;
    public static final int MAX = 18;
    public static final int STEP = 19;
    public static final int PLACEHOLDER = 17;
    public static final int MAX_LENGTH = 18;
    public static final int CHARSET = 19;
    public static final int OPTIONS = 17;

    public static final int PRICE = 16;

    public static final int SALE = 18;
    public static final int STOCK = 19;
    public static final int CATEGORY = 20;
    public static final int QUANTITY = 21;

    public static final int PURCHASES = 16;
    public static final int REFUSALS = 17;
    public static final int REASON = 18;

    public static final int AMOUNT = 16;

    /** The field tag that carries the value of a widget of the given kind. */
    public static int valueTag(String kind) {
        // Example: a "product" widget's value travels under QUANTITY (21), a "footprints" widget's
        // under FootprintWire.PIECES (20), and any other kind's under VALUE (16).
        return switch (kind) {
            case "product" -> QUANTITY;
            case "footprints" -> FootprintWire.PIECES;
            default -> VALUE;
        };
    }

    private Fields() {}

    public static byte[] bool(boolean value) { return new ByteWriter().bool(value).toBytes(); }

    /** A field value must be exactly its leaf; trailing bytes are rejected. */
    public static boolean readBool(byte[] value) {
        ByteReader in = new ByteReader(value);
        return end(in, in.bool());
    }

    public static byte[] varint(int value) { return new ByteWriter().varint(value).toBytes(); }
    public static int readVarint(byte[] value) {
        ByteReader in = new ByteReader(value);
        return end(in, in.varint());
    }

    public static byte[] varlong(long value) { return new ByteWriter().varlong(value).toBytes(); }
    public static long readVarlong(byte[] value) {
        ByteReader in = new ByteReader(value);
        return end(in, in.varlong());
    }

    public static byte[] svarint(int value) { return new ByteWriter().svarint(value).toBytes(); }
    public static int readSvarint(byte[] value) {
        ByteReader in = new ByteReader(value);
        return end(in, in.svarint());
    }

    public static byte[] str(String value, int maxChars) { return new ByteWriter().str(value, maxChars).toBytes(); }

    /** Leaf reads reject length prefixes beyond their cap, so a header alone cannot make them allocate. */
    public static String readStr(byte[] value, int maxChars) {
        ByteReader in = new ByteReader(value);
        return end(in, in.str(maxChars));
    }

    public static byte[] role(Role role) { return new ByteWriter().u8(role.wire()).toBytes(); }
    public static Role readRole(byte[] value) {
        ByteReader in = new ByteReader(value);
        // The role travels as one byte, which WireEnums.of maps back among Role.values().
        return end(in, WireEnums.of(Role.values(), in.u8(), "role"));
    }

    public static byte[] text(Text value) {
        ByteWriter out = new ByteWriter();
        writeText(out, value, 1);
        return out.toBytes();
    }

    public static Text readText(byte[] value) {
        ByteReader in = new ByteReader(value);
        return end(in, readText(in, 1));
    }

    public static byte[] options(List<Text> options) {
        if (options.size() > Limits.OPTIONS) {
            throw new WireException(options.size() + " options, cap 128");
        }
        // A count prefix followed by that many texts, each starting at depth 1.
        ByteWriter out = new ByteWriter().varint(options.size());
        for (Text option : options) {
            writeText(out, option, 1);
        }
        return out.toBytes();
    }

    public static List<Text> readOptions(byte[] value) {
        ByteReader in = new ByteReader(value);
        int count = count(in, Limits.OPTIONS, "options");
        List<Text> options = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            options.add(readText(in, 1));
        }
        return end(in, options);
    }

    public static byte[] image(Image value) {
        ByteWriter out = new ByteWriter();
        writeImage(out, value);
        return out.toBytes();
    }

    static void writeImage(ByteWriter out, Image value) {
        // An item is tag byte 0 then its resource id. A sprite is tag 1 then its id, width and
        // height. Any image that is not an Item is cast to Sprite.
        if (value instanceof Image.Item item) {
            out.u8(0).str(item.id(), Limits.RESOURCE_ID);
        } else {
            Image.Sprite sprite = (Image.Sprite) value;
            out.u8(1).str(sprite.id(), Limits.RESOURCE_ID).varint(sprite.w()).varint(sprite.h());
        }
    }

    public static Image readImage(byte[] value) {
        ByteReader in = new ByteReader(value);
        return end(in, readImage(in));
    }

    static Image readImage(ByteReader in) {
        int tag = in.u8();
        return switch (tag) {
            case 0 -> new Image.Item(in.str(Limits.RESOURCE_ID));
            // Width and height are capped by Limits.SPRITE_SIZE on read, and negative values are
            // refused.
            case 1 -> new Image.Sprite(in.str(Limits.RESOURCE_ID), count(in, Limits.SPRITE_SIZE, "sprite width"),
                    count(in, Limits.SPRITE_SIZE, "sprite height"));
            default -> throw new WireException("image tag " + tag);
        };
    }

    /** Text with its screen style. */
    static void writeText(ByteWriter out, Text text, int depth) {
        writeText(out, text, depth, false);
    }

    /** With {@code hud} the style's HUD wire value is written, otherwise its screen one. */
    static void writeText(ByteWriter out, Text text, int depth, boolean hud) {
        // Depth is 1 for a top-level text and rises by one per argument level, so nesting past
        // Limits.TEXT_DEPTH is refused on both sides.
        if (depth > Limits.TEXT_DEPTH) {
            throw new WireException("text deeper than 4");
        }
        if (text instanceof Text.Lit lit) {
            // Tag 0 is a literal string.
            out.u8(0).str(lit.text(), Limits.TEXT_CHARS);
        } else {
            Text.Tr tr = (Text.Tr) text;
            // Tag 1 is a translated text in the plain style with no style byte, and tag 2 carries
            // a style byte. The chosen value, the HUD wire value or the screen one, is what gets
            // compared with PLAIN's wire value.
            int style = hud ? tr.style().wire() : tr.style().screenWire();
            if (style == Text.Style.PLAIN.wire()) {
                out.u8(1);
            } else {
                out.u8(2).u8(style);
            }
            out.str(tr.key(), Limits.TEXT_CHARS).str(tr.fallback(), Limits.TEXT_CHARS);
            if (tr.args().size() > Limits.TEXT_ARGS) {
                throw new WireException(tr.args().size() + " text arguments, cap 8");
            }
            // Argument count, then each argument written recursively with the same hud choice.
            out.varint(tr.args().size());
            for (Text arg : tr.args()) {
                writeText(out, arg, depth + 1, hud);
            }
        }
    }

    static Text readText(ByteReader in, int depth) {
        if (depth > Limits.TEXT_DEPTH) {
            throw new WireException("text deeper than 4");
        }
        // The reader takes whatever style byte it finds, not knowing whether it came from the
        // screen or the HUD mapping. Tag 1 always decodes as PLAIN.
        int tag = in.u8();
        if (tag == 0) {
            return new Text.Lit(in.str(Limits.TEXT_CHARS));
        }
        if (tag != 1 && tag != 2) {
            throw new WireException("text tag " + tag);
        }
        Text.Style style = tag == 1 ? Text.Style.PLAIN : WireEnums.of(Text.Style.values(), in.u8(), "style");
        String key = in.str(Limits.TEXT_CHARS);
        String fallback = in.str(Limits.TEXT_CHARS);
        // The count is capped before the argument list is sized.
        int count = count(in, Limits.TEXT_ARGS, "text arguments");
        List<Text> args = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            args.add(readText(in, depth + 1));
        }
        return new Text.Tr(key, fallback, args, style);
    }

    /** A varint count checked against its cap before a list is sized from it. */
    static int count(ByteReader in, int cap, String what) {
        int count = in.varint();
        // A negative count, which a five-byte varint can yield, is refused along with anything
        // over the cap.
        if (count < 0 || count > cap) {
            throw new WireException(count + " " + what + ", cap " + cap);
        }
        return count;
    }

    /** A standalone value must use every byte it was given. */
    static <T> T end(ByteReader in, T value) {
        // Example: readBool on the two bytes 01 00 reads true, then finds one byte left and
        // throws.
        if (in.remaining() != 0) {
            throw new WireException(in.remaining() + " bytes after the value");
        }
        return value;
    }
}
