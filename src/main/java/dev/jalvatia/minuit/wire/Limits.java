package dev.jalvatia.minuit.wire;

/**
 * Size limits of the wire protocol.
 */
public final class Limits {

    /**
     * Every limit is a compile-time constant and is inlined into the classes that use it, so
     * changing one means recompiling them. SCREEN_BYTES and INPUT_BYTES are checked on both encode
     * and decode, so one change moves both sides.
     */
    private Limits() {} // a bag of numbers

    /** Bytes in one screen message, payload included. */
    public static final int SCREEN_BYTES = 262_144;
    /** Bytes in one input message. */
    public static final int INPUT_BYTES = 4_096;

    /** Nodes in one screen record. */
    public static final int NODES = 512;
    /** Levels of node nesting. */
    public static final int DEPTH = 8;
    /** Tabs in one {@code tabs} row. */
    public static final int TABS = 12;

    /** Characters in one text component. */
    public static final int TEXT_CHARS = 1024;
    /** Arguments to one component. */
    public static final int TEXT_ARGS = 8;
    /** Nesting in one component. */
    public static final int TEXT_DEPTH = 4;

    /** Options on one node. */
    public static final int OPTIONS = 128;
    /** Bytes in one field's value. */
    public static final int FIELD_LENGTH = 256;

    /** Bytes in a screen id. */
    public static final int SCREEN_ID = 64;
    /** Bytes in a node id. */
    public static final int NODE_ID = 32;
    /** Bytes in a node kind – {@code slot}, {@code grid}, {@code scroll}, … */
    public static final int NODE_KIND = 32;

    /** Field sets in one patch. */
    public static final int PATCH_SETS = 512;

    /** Bytes in a resource id. */
    public static final int RESOURCE_ID = 256;
    /** Width and height on a sprite field, in pixels. */
    public static final int SPRITE_SIZE = 1024;

    /** Bytes in a search category. */
    public static final int CATEGORY = 64;
    /** The largest quantity: three digits. */
    public static final int QUANTITY = 999;

    /** A HUD record, payload included. */
    public static final int HUD_BYTES = 65_536;
    /** Lines in one HUD record. */
    public static final int HUD_LINES = 16;
    /** Parts on one line. */
    public static final int LINE_PARTS = 16;
    /** Columns in one {@code columnTable}. */
    public static final int HUD_COLUMNS = 8;
    /** Bytes in a column id. */
    public static final int COLUMN_ID = 32;
    /** Values in one HUD record. */
    public static final int HUD_VALUES = 1024;
}
